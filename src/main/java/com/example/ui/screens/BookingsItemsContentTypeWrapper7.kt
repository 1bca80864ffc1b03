package com.example.ui.screens

/**
 * Maps an index to the content type of the item there; out-of-range indexes throw.
 */
private class BookingsItemsContentTypeWrapper7(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
