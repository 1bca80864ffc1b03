package com.example.ui.screens

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must index into items; a null content type passes through unchanged.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
