package com.example.ui.screens

import com.example.model.CallRecord
import kotlin.jvm.internal.Lambda

class CallHistoryItemKey(private val key: (CallRecord) -> Any, private val items: List<CallRecord>): Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
          // The index must be within items, or the List lookup throws.
          return key(items[index]);
    }
}
