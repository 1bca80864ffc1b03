package com.example.ui.screens

import com.example.model.CallCategory
import kotlin.jvm.internal.Lambda

class CategoryChipKey(private val key: (kotlin.Pair<CallCategory, String>) -> Any, private val items: List<Pair<CallCategory, String>>): Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must be within items; the key lambda receives the whole pair.
        return key(items[index]);
    }

}
