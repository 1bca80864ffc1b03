package com.example.ui.screens

class HomeScreenGroupItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Resolves an index to its pair's key; indexes outside items throw.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
