package com.example.model

/**
 * ClientFacts — a client's saved business facts. Immutable once built.
 */
data class ClientFacts(
    val loaded: Boolean = false,
    val googleEmail: String = "",
    val googleConnectedAt: String = "",
    val webhookUrl: String = "",
    // The org's private webhook secret.
    val webhookSecret: String = "",
    // The org's private iCal feed key.
    val icalKey: String = "",
    val plan: String = "",
    val business: String = "",
    val phone: String = "",
    // The warm-transfer target.
    val transferNumber: String = "",
    val assignedNumber: String = "",
    // Kept apart from assignedNumber so the two are never blended.
    val provisionedNumber: String = "",
    val address: String = "",
    // The org's contact email.
    val orgEmail: String = "",
    // The AI's spoken name.
    val agentName: String = "",
    // The operator's call-recording choice.
    val recordCalls: Boolean = false,
    // The org's outbound-call target + script.
    val outboundContact: String = "",
    val outboundScript: String = "",
    // The outbound-call feature flag.
    val outboundEnabled: Boolean = false,
    // The review-request follow-up flag.
    val followupEnabled: Boolean = false,
    // The org's review link.
    val reviewLink: String = "",
    // Hours after a booking to ask for a review; null when unset.
    val reviewDelayH: Int? = null,
    // The org's billing status and the two subscription dates.
    val subscriptionStatus: String = "",
    val trialEndsAt: String = "",
    val currentPeriodEnd: String = "",
    // The two caller-alert toggles: default on when unsaved.
    val notifySms: Boolean = true,
    val rememberCallers: Boolean = true,
    // The own-phone alert target.
    val notifyPhone: String = ""
)
