package com.example.ui.screens

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must index into items, else IndexOutOfBoundsException; null keys pass through.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
