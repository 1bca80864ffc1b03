package com.example.ui.v2

/**
 * Always returns null, whatever item is passed in.
 */
internal object ThreadNullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
