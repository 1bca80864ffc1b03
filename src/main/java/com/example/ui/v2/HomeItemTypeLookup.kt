package com.example.ui.v2

/**
 * Turns a lazy-list index into the content type of items[index].
 */
private class HomeItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
