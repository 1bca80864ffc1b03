package com.example.ui.dialogs

/**
 * Key function that gives every item a null key, whatever the item.
 */
object NestedItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(items: Any?): Nothing? = null
}
