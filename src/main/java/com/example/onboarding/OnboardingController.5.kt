package com.example.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class OnboardingController private constructor(
    private val api: OnboardingApi,
) {
    private val _state = MutableStateFlow(OnbState())
    val state: StateFlow<OnbState> = _state

    private val answers = LinkedHashMap<String, String>()

    private var session: OnbSession? = null

    private fun refused(kind: String, message: String) {
        val head = tx(when (kind) {
            "mobile_used" -> "refused.mobile_h"
            "already_customer" -> "refused.cust_h"
            else -> "refused.h"
        })
        // A blank message falls back to the generic refusal text.
        muse(head, ChatCard.Refused(kind, message.ifBlank { tx("refused.p") }))
    }

    // ---- number assignment step ----

    /**
     * Assign a number from the trial pool and show it.
     *
     * When the pool answers `waiting`, say so and carry on. A successful
     * assignment is also stored as `assigned_number` on the row.
     */
    private suspend fun numberStep() {
        // Without a session the step is skipped silently.
        val sess = session ?: return
        val area = OnbData.areaCode(row("phone"))
        var res = working(tx("w.number")) { api.trialPoolAssign(sess.accessToken, lang) }

        // On error the user may retry, or skip with nothing assigned.
        while (res.failed) {
            muse(res.message.ifBlank { tx("num.err") }, errorRetry = true)
            if (!retryOrSkip()) return
            res = working(tx("w.number")) { api.trialPoolAssign(sess.accessToken, lang) }
        }

        // Only a literal boolean true counts as waiting, so a missing or string value falls
        // through to the number check.
        if (res.json["waiting"] == true) {
            muse(tx("num.wait"))           // no number yet
        } else {
            val num = str(res.json, "number")
            // A number is stored only when the call succeeded and returned a non-blank number.
            // Otherwise the card shows an empty number with ok false.
            val ok = res.ok && num.isNotBlank()
            if (ok) _state.update { it.copy(row = it.row + ("assigned_number" to num)) }
            muse(if (ok) tx("num.h") else "", card = ChatCard.Number(if (ok) OnbData.prettyPhone(num) else "", ok, area, str(res.json, "notice")))
        }
    }

    // ---- knowledge-base helpers ----

    private fun faqs(): List<OnbData.Faq> = OnbData.splitKnowledge(row("knowledge")).second

    // ---- starter section ----

    private suspend fun starterSection() {
        val script = TypeQuestions.starterScript(
            row("agent_name"), row("business"), row("industry"), row("details"), faqs(),
        )
        val typeLabel = typeLabel()
        muse(if (typeLabel.isEmpty()) tx("starter.h_any") else tx("starter.h", "type" to typeLabel),
            ChatCard.Starter(script))
        suspend fun askStarter() = ask(Prompt(
            listOf(Chip("ok", tx("c.looks_right"), true), Chip("add", tx("c.add"))),
            typedPh = tx("ph.add")))
        var ans = askStarter()
        while (true) {
            val text = (ans as? Ans.Typed)?.text ?: ""
            when {
                ans == Ans.Picked("ok") -> return
                ans == Ans.Picked("add") -> {
                    muse(tx("ph.add"))
                    ans = askStarter()
                }
                else -> {
                    // Blank or non-typed input that matched neither chip ends the section.
                    if (text.isBlank()) return
                    // Typed additions accumulate in "extra", for example "parking" and then "pets"
                    // gives "parking; pets".
                    answers["extra"] = listOfNotNull(answers["extra"], text).filter { it.isNotBlank() }.joinToString("; ")
                    muse(tx("starter.added"))
                    ans = askStarter()
                }
            }
        }
    }

    // ---- type-specific sharper questions (fill only unanswered gaps) ----

    private suspend fun typeQuestionsSection(requiredOnly: Boolean) {
        val type = row("industry")
        val list = TypeQuestions.listFor(type)
        val notes = faqs()
        val st = TypeQuestions.stateOf(type, notes)
        // Questions already answered in the saved FAQs are left out, and with requiredOnly so is
        // every optional one.
        val remaining = list.filter { !st.containsKey(it.id) && (!requiredOnly || it.required) }
        if (remaining.isEmpty()) return
        if (!requiredOnly) {
            val label = typeLabel()
            muse(if (label.isEmpty()) tx("tq.intro_any") else tx("tq.intro", "type" to label))
        }
        for (q in remaining) {
            while (true) {
                muse(TypeQuestions.display(q.q, lang) + if (q.required) " · " + tx("tq.needed") else "")
                val chips = q.opts.map { Chip(it, TypeQuestions.displayOpt(it, lang)) } +
                    (if (q.required) emptyList() else listOf(Chip("__skip", tx("c.skip"))))
                val ph = q.typed.ifBlank { tx("ph.own") }
                suspend fun askQ() = ask(Prompt(chips, typedPh = ph))
                val ans = askQ()
                if (ans == Ans.Picked("__skip")) break
                val answer = when (ans) {
                    is Ans.Picked -> ans.value
                    is Ans.Typed -> ans.text
                    else -> ""
                }.trim()
                // A blank answer, whether typed or a non-chip reply, asks the same question again
                // instead of moving on.
                if (answer.isEmpty()) continue
                // Knowledge is read again for each answer, so answers saved earlier in this loop
                // are merged rather than overwritten.
                val (facts, faqs) = OnbData.splitKnowledge(row("knowledge"))
                val merged = OnbData.joinKnowledge(facts, TypeQuestions.apply(faqs, type, q.id, answer))
                // If saving fails, a required question is asked again and an optional one is
                // dropped without being recorded.
                if (save(mapOf("knowledge" to merged))) {
                    when (q.id) {
                        "urgent" -> answers["emergencies"] = answer
                        "fee" -> answers["fee"] = answer
                        "area" -> answers["area"] = answer
                    }
                    break
                } else if (!q.required) break
            }
        }
    }

}
