package com.example.ui.screens

/**
 * Resolves a lazy-list index to its record's key; indexes outside items throw.
 */
class HomeScreenItemKey(
    private val key: (com.example.model.CallRecord) -> Any,
    private val items: List<com.example.model.CallRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
