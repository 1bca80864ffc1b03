package com.example.ui.screens

/**
 * Returns null for every item, whatever is passed in.
 */
object CourtneyGroupKeyDefault : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
