package com.example.ui.screens

/**
 * Returns null for every argument, whatever the item is.
 */
private val BookingsItemsNullLambda9: (Any?) -> Nothing? = { null }
