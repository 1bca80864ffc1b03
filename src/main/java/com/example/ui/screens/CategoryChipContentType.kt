package com.example.ui.screens

import com.example.model.CallCategory
import kotlin.jvm.internal.Lambda

class CategoryChipContentType(private val contentType: (kotlin.Pair<CallCategory, String>) -> Any?, private val items: List<Pair<CallCategory, String>>): Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must be within items; a null result is passed through unchanged.
        return contentType(items[index]);
    }
}
