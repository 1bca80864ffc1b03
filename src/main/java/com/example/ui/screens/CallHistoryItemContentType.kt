package com.example.ui.screens

import com.example.model.CallRecord
import kotlin.jvm.internal.Lambda

class CallHistoryItemContentType(private val contentType: (CallRecord) -> Any?, private val items: List<CallRecord>): Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must be within items; a null result is passed through unchanged.
        return contentType(items[index]);
    }
}
