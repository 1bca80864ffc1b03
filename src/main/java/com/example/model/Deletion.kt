/*
 * Models the server's replies about deleting the account: the current status, a scheduled
 * deletion, a cancellation, or a refusal with its reason and message.
 */
package com.example.model

/** What the server says of the account's deletion. */
data class DeletionStatus(val armed: Boolean, val requested: Boolean, val deleteAfter: String?)

enum class DeletionRefusal { WRONG_CONFIRM, SIGNED_OUT, DEMO_OR_NOT_OWNER, LIVE_PLAN, TOO_MANY, SERVER }

sealed class DeletionReply {
    data class Status(val status: DeletionStatus) : DeletionReply()
    data class Scheduled(val message: String, val deleteAfter: String?) : DeletionReply()
    object Cancelled : DeletionReply()
    data class Refused(val reason: DeletionRefusal, val message: String) : DeletionReply()
}
