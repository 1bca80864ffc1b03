package com.example.ui.screens

class CourtneyVoiceKey internal constructor(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
  /**
   * Maps a position to its item's key; an index outside items throws.
   */
  override fun invoke(i: Int): Any? = key.invoke(items[i])


  }
