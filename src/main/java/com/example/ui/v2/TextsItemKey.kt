package com.example.ui.v2

internal class TextsItemKey(
    private val key: Function1<*, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Unchecked cast: key must accept the element type of items; a bad index throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = (key as Function1<Any?, Any>)(items[index])
}
