package com.example.ui.dialogs

import kotlin.jvm.internal.Lambda

public class CallDetailItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list position to that item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
