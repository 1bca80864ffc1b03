package com.example.ui.v2

/**
 * Turns a lazy-list index into the key of items[index].
 */
private class HomeChipKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
