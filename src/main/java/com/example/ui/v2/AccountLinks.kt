/*
 * Holds support and legal contact strings as compile-time constants, plus a list of them in link
 * form.
 */
package com.example.ui.v2

/** Canonical legal/support links. */
object AccountLinks {
    const val PRIVACY = "https://support.example/receptionist/privacy"
    const val TERMS = "https://support.example/receptionist/terms"
    const val SMS_TERMS = "https://support.example/receptionist/sms-terms"
    const val SUPPORT_EMAIL = "info@support.example"
    const val SUPPORT_PHONE_LABEL = "(555) 010-0199"
    const val SUPPORT_PHONE_TEL = "tel:+15550100199"

    /**
     * Phone, then mailto email, then the three legal pages; the display-only phone label is left
     * out.
     */
    val ALL = listOf(SUPPORT_PHONE_TEL, "mailto:$SUPPORT_EMAIL", PRIVACY, TERMS, SMS_TERMS)
}
