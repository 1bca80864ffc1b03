/*
 * The two possible senders of a ChatLine, MUSE or OWNER.
 */
package com.example.onboarding

enum class From { MUSE, OWNER }
