package com.example.model

/**
 * One thing waiting on the client: either a call or a text thread, held in
 * one list.
 */
sealed class NeedsYouItem {
    /**
     * Each kind wraps its record unchanged, so one list can carry calls and texts together.
     */
    data class Call(val call: CallRecord) : NeedsYouItem()
    data class Text(val thread: TextThread) : NeedsYouItem()
}
