package com.example.ui.dialogs

import kotlin.jvm.internal.Lambda

// Default item lambda of the transcript list; yields null for every item.
public object CallDetailItemsDefaultKey : Lambda<Void?>(1), (Any?) -> Void? {
    /**
     * Always null whatever the item, so no item gets its own value.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
