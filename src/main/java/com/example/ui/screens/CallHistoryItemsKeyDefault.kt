package com.example.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type for call history items: always null.
object CallHistoryItemsKeyDefault: Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item reports the same null type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
