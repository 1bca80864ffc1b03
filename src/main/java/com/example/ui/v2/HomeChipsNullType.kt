package com.example.ui.v2

/**
 * Gives every chip a null content type, so all chips share one type.
 */
private object HomeChipsNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
