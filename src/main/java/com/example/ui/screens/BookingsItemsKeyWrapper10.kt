package com.example.ui.screens

/**
 * Maps an index to the key of the item there; out-of-range indexes throw.
 */
private class BookingsItemsKeyWrapper10(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
