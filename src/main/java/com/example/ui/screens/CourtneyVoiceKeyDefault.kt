package com.example.ui.screens

/**
 * Returns null for every item, whatever is passed in.
 */
object CourtneyVoiceKeyDefault : (Any?) -> Nothing? {
  override fun invoke(o: Any?): Nothing? = null
}
