/*
 * Language choice limited to the two constants EN and FR.
 */
package com.example.onboarding

enum class Lang { EN, FR }
