/*
 * One labeled value on a review screen, marked editable or not.
 */
package com.example.onboarding

data class ReviewRow(
    val key: String,
    val label: String,
    val value: String,
    val editable: Boolean
)
