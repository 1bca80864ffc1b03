package com.example.ui.dialogs

import kotlin.jvm.internal.Lambda

public class CallDetailItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list position to that item's key; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
