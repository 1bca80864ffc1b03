package com.example.ui.screens

class HomeScreenItemContentType(
    private val contentType: (com.example.model.CallRecord) -> Any?,
    private val items: List<com.example.model.CallRecord>
) : (Int) -> Any? {
    /**
     * Resolves an index to its record's content type; indexes outside items throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
