package com.example.ui.v2

/**
 * Ignores its argument and always returns null, whatever item it is given.
 */
internal object TextsNullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
