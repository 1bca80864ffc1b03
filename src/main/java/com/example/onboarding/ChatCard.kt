/*
 * Sealed hierarchy of six card payloads a chat line can carry, so a when over ChatCard can cover
 * every case without an else branch.
 */
package com.example.onboarding

sealed class ChatCard {
    data class Starter(val text: String) : ChatCard()

    data class Declaration(val text: String, val confirmed: Boolean) : ChatCard()

    data class Number(val number: String, val live: Boolean, val areaCode: String, val notice: String) : ChatCard()

    data class Script(val greeting: String, val script: String) : ChatCard()

    data class Services(val text: String) : ChatCard()

    data class Refused(val kind: String, val message: String) : ChatCard()
}
