package com.example.ui.dialogs

/**
 * Key function that gives every item a null key, whatever the item.
 */
object ItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(items: Any?): Nothing? = null
}
