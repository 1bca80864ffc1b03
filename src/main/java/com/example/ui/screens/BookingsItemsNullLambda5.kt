package com.example.ui.screens

/**
 * Returns null for every argument, whatever the item is.
 */
private val BookingsItemsNullLambda5: (Any?) -> Nothing? = { null }
