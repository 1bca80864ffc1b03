package com.example.ui.screens

/** Default content type: null for every item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(i: Any?): Nothing? = null
}
