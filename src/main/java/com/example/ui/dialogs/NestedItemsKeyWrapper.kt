package com.example.ui.dialogs

class NestedItemsKeyWrapper(

    val key: ((item: Any?) -> Any),

    val items: List<Any?>

) : (Int) -> Any? {

    /**
     * Maps a list index to the key of the item there; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
