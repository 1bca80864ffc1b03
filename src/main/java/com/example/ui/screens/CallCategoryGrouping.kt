package com.example.ui.screens

import com.example.model.CallCategory
import com.example.model.CallRecord

/**
 * Each sourceIterator call restarts over source, so the grouping can be evaluated more than once.
 */
class CallCategoryGrouping(private val source: Iterable<CallRecord>): Grouping<CallRecord, CallCategory> {
    override fun sourceIterator(): Iterator<CallRecord> {
        return source.iterator()
    }

    override fun keyOf(element: CallRecord): CallCategory {
        return element.category;
    }

}
