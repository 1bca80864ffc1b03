/*
 * Monthly or annual cycle; wire holds each constant's lowercase string form.
 */
package com.example.onboarding

enum class Cycle(val wire: String) {
    MONTHLY("monthly"),
    ANNUAL("annual"),
}
