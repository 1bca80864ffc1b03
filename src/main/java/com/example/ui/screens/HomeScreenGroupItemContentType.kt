package com.example.ui.screens

class HomeScreenGroupItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Resolves an index to its pair's content type; indexes outside items throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
