package com.example.ui.v2

internal class TextsItemContentType(
    private val contentType: Function1<*, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Unchecked cast: contentType must accept items' element type; a bad index throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = (contentType as Function1<Any?, Any?>)(items[index])
}
