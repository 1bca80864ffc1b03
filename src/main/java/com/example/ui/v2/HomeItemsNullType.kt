package com.example.ui.v2

/**
 * Gives every home item a null content type, so all rows share one type.
 */
private object HomeItemsNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
