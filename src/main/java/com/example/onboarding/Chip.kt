/*
 * Selectable option pairing a value with its label; primary defaults false.
 */
package com.example.onboarding

data class Chip(
    val value: String,
    val label: String,
    val primary: Boolean = false,
)
