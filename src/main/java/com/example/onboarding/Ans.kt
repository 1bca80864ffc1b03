package com.example.onboarding

/** An answer to one step. */
sealed class Ans {
    /** A single picked value. */
    data class Picked(val value: String) : Ans()

    /** A set of picked values. */
    data class Many(val values: Set<String>) : Ans()

    /** A short text answer. */
    data class Typed(val text: String) : Ans()
}
