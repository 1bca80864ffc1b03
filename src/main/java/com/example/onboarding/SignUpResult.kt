/*
 * Three outcomes of a sign-up: a live session, a pending email confirmation, or a failure message.
 */
package com.example.onboarding

sealed class SignUpResult {
    data class SignedIn(val session: OnbSession) : SignUpResult()
    data class ConfirmEmail(val email: String) : SignUpResult()
    data class Failed(val message: String) : SignUpResult()
}
