package com.example.ui.dialogs

class NestedItemsContentTypeWrapper(

    val contentType: ((item: Any?) -> Any?),

    val items: List<Any?>

) : (Int) -> Any? {

    /**
     * Maps a list index to that item's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
