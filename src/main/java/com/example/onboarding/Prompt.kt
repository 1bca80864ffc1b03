/*
 * Input settings for one prompt: chips, text field, multi-select choices and an error.
 */
package com.example.onboarding

data class Prompt(
    val chips: List<Chip> = emptyList(),
    val input: Boolean = true,
    val placeholder: String = "",
    val multi: Boolean = false,
    val selected: Set<String> = emptySet(),
    val error: String? = null,
    val declaration: Boolean = false,
    val keyboard: String = "text"
)
