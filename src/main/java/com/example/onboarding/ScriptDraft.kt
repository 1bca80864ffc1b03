/*
 * Greeting, script text, questions and gaps grouped as one draft.
 */
package com.example.onboarding

data class ScriptDraft(
    val greeting: String,
    val script: String,
    val questions: List<String>,
    val gaps: List<String>
)
