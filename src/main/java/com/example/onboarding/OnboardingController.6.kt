package com.example.onboarding

import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 6 of 8 of the OnboardingController class. This part holds the name,
// script and review steps of the onboarding flow, plus the answers that are sent to the writer.
//
// Members used here, declared in other parts:
//   private val lang: Lang
//   private fun tx(key: String, vararg vars: Pair<String, String>): String
//   private fun muse(s: String, card: ChatCard? = null, error: Boolean = false)
//   private suspend fun ask(p: Prompt): Ans
//   private suspend fun <T> working(text: String, block: suspend () -> T): T
//   private fun row(k: String): String
//   private suspend fun save(patch: Map<String, Any?>): Boolean
//   companion object Companion
class OnboardingController {
    private var session: OnbSession? = null
    internal lateinit var api: OnboardingApi
    internal lateinit var _state: MutableStateFlow<OnbState>
    private lateinit var answers: LinkedHashMap<String, String>

    // ── Your agent ──────────────────────────────────────────────────
    private suspend fun nameSection() {
        // Falls back to "Muse" when no name is saved. This is both the keep chip label and the
        // value used for any non-typed answer.
        val current = row("agent_name").trim().ifEmpty { "Muse" }
        muse(tx("q.agent"))
        var error: String? = null
        while (true) {
            val a = ask(
                Prompt(
                    chips = listOf(Chip("keep", tx("c.keep_name", "name" to current), true)),
                    textHint = tx("ph.agent"),
                    errorText = error
                )
            )
            // A non-typed answer keeps the current name, which still goes through nameOk.
            val name = when (a) {
                is Ans.Typed -> a.text.trim()
                else -> current
            }
            if (!nameOk(name)) {
                error = tx("err.agent")
                muse(tx("err.agent"), error = true)
                continue
            }
            // Skips the save when the name is unchanged. A failed save leaves the section without
            // confirming.
            if (row("agent_name").trim() != name) {
                if (!save(mapOf("agent_name" to name))) return
            }
            muse(tx("agent.ok", "name" to name))
            return
        }
    }

    // ── Script ──────────────────────────────────────────────────────
    fun writerAnswers(): Map<String, String> {
        val description = row("details").trim()
        return buildMap {
            // Merges the saved details with the fee answer, dropping blank parts. For example,
            // details "Cuts and color" with an empty fee answer gives just "Cuts and color".
            put("fee", listOf(description, answers["fee"].orEmpty()).filter { !it.isBlank() }.joinToString("\n"))
            put("never", answers["never"].orEmpty())
            put("area", answers["area"].orEmpty())
            // These optional keys are only sent when non-blank, while fee, never and area are
            // always present, possibly empty.
            listOf("emergencies", "people", "extra").forEach { k -> answers[k]?.takeIf { it.isNotBlank() }?.let { put(k, it) } }
        }
    }

    private suspend fun scriptLoop() {
        val s = session ?: return
        var tweak: String? = null
        var previous: String? = null
        while (true) {
            val result = working(tx("w.script")) {
                // Answers are rebuilt on every round. Tweak and previous are null for the first
                // draft.
                api.scriptDraft(s.accessToken, writerAnswers(), tweak, previous)
            }
            val draft = result.getOrNull()
            if (draft == null) {
                muse(result.exceptionOrNull()?.message ?: "", error = true)
                val retry = ask(
                    Prompt(listOf(Chip("retry", tx("c.retry"), true), Chip("later", tx("c.later"))), false)
                )
                // Anything other than "later", including typed text, retries the draft.
                if (retry == Ans.Picked("later")) {
                    muse(tx("script.skip")); return
                }
                continue // retry
            }
            muse(tx("script.h"), card = ChatCard.Script(draft.greeting, draft.script))
            val a = ask(
                Prompt(
                    chips = listOf(
                        Chip("approve", tx("c.approve"), true),
                        Chip("Make it friendlier", tx("c.friendlier")),
                        Chip("Shorter", tx("c.shorter")),
                        Chip("More formal", tx("c.formal")),
                        Chip("later", tx("c.later"))
                    ),
                    textHint = tx("ph.change")
                )
            )
            if (a == Ans.Picked("approve")) {
                val patch = linkedMapOf<String, Any?>(
                    "script" to draft.script,
                    "greeting" to draft.greeting,
                    "script_approved" to true
                )
                // Approving the script also promotes the agent to testing — unless they already went live.
                if (row("status") != "live") patch["status"] = "testing"
                // Returns whether or not the save succeeded, and only confirms on success.
                if (save(patch)) muse(tx("script.ok"))
                return
            }
            if (a == Ans.Picked("later")) {
                muse(tx("script.skip")); return
            }
            when (a) {
                is Ans.Picked -> {
                    // The chip value itself, such as "Shorter", is sent as the tweak text, so
                    // these chip ids double as the instruction to the writer.
                    tweak = a.value
                    // Passing the shown script lets the next draft revise it rather than start
                    // over.
                    previous = draft.script
                }
                is Ans.Typed -> {
                    tweak = a.text
                    previous = draft.script
                }
                else -> {}
            }
        }
    }

    fun reviewRows(): List<ReviewRow> {
        val r = _state.value.row
        val none = tx("rev.none")
        // Only the number of question and answer pairs is shown.
        val qas = OnbData.splitKnowledge(r.str("knowledge")).second
        fun v(k: String) = r.str(k).ifBlank { none }
        return listOf(
            ReviewRow("business", tx("rev.business"), v("business"), true),
            ReviewRow("industry", tx("rev.type"), r.str("industry").let { if (it.isBlank()) none else OnbData.industryLabel(it, lang) }, true),
            ReviewRow("phone", tx("rev.phone"), v("phone"), true),
            ReviewRow("website", tx("rev.website"), v("website"), true),
            ReviewRow("hours", tx("rev.hours"), v("hours"), true),
            ReviewRow("timezone", tx("rev.tz"), v("timezone"), true),
            ReviewRow("details", tx("rev.services"), v("details"), true),
            ReviewRow("knowledge", tx("rev.answers"), tx("rev.answers_n", "n" to qas.size.toString()), false),
            ReviewRow("languages", tx("rev.languages"), v("languages"), true),
            ReviewRow("agent_name", tx("rev.agent"), v("agent_name"), true),
            ReviewRow("script", tx("rev.script"), if (r["script_approved"] == true) tx("rev.script_ok") else tx("rev.script_none"), false)
        )
    }

}
