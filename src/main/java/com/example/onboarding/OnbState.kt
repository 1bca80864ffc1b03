/*
 * Holds the onboarding UI state as one immutable value covering the chat transcript, account,
 * review, forwarding, trial and plan fields; as a data class it changes through copy(), which
 * yields a new snapshot.
 */
package com.example.onboarding

/**
 * Built with no arguments, it gives the starting state: the WELCOME screen, English, an empty
 * transcript, no prompt and nothing busy.
 */
data class OnbState(
    val screen: OnbScreen = OnbScreen.WELCOME,
    val lang: Lang = Lang.EN,
    val lines: List<ChatLine> = emptyList(),
    val prompt: Prompt? = null,
    val typing: Boolean = false,
    val part: Int = 0,
    val accountBusy: Boolean = false,
    val accountError: String? = null,
    val confirmEmail: String = "",
    val row: Map<String, Any> = emptyMap(),
    val reviewError: String? = null,
    val reviewBusy: Boolean = false,
    val fwd: FwdState = FwdState(),
    val email: String = "",
    val trialOn: Boolean = false,
    /** Whether the trial terms offer a no-card trial. */
    val nocard: Boolean = false,
    val trial: TrialClock? = null,
    val plan: PlanState = PlanState(),
)
