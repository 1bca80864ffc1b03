package com.example.onboarding

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class OnboardingController(private val api: OnboardingApi) {

    private val _state = MutableStateFlow(OnbState())
    val state: StateFlow<OnbState> = _state

    private var session: OnbSession? = null

    private var pending: CompletableDeferred<Ans>? = null
    private var nextId = 0
    private var declared: CompletableDeferred<Unit>? = null

    fun declare() {
        val d = declared ?: return
        _state.update { s ->
            s.copy(
                lines = s.lines.map { l ->
                    if (l.card is ChatCard.Declaration) l.copy(card = l.card.copy(signed = true)) else l
                },
                prompt = null,
            )
        }
        owner(tx("decl.said"))
        // Cleared before completing so a repeated declare() returns early instead of adding
        // another owner line.
        declared = null
        d.complete(Unit)
    }

    private fun give(a: Ans) {
        val p = pending ?: return
        // Cleared before completing so a second tap on the same prompt finds no pending answer and
        // is ignored.
        pending = null
        _state.update { it.copy(prompt = null) }
        p.complete(a)
    }

    private fun owner(t: String) {
        _state.update { it.copy(lines = it.lines + ChatLine(nextId++, From.OWNER, t)) }
    }

    private fun muse(t: String, card: ChatCard? = null, error: Boolean = false) {
        _state.update { it.copy(lines = it.lines + ChatLine(nextId++, From.MUSE, t, card, error)) }
    }

    private fun part(n: Int) {
        _state.update { it.copy(part = n) }
    }

    // Shows the prompt and suspends until give() completes the pending answer.
    private suspend fun ask(p: Prompt): Ans {
        val d = CompletableDeferred<Ans>()
        pending = d
        _state.update { it.copy(prompt = p, busy = false) }
        return d.await()
    }

    private suspend fun <T> working(t: String, block: suspend () -> T): T {
        _state.update { it.copy(busy = true) }
        muse(t)
        // The finally resets busy even when block throws or the coroutine is cancelled.
        return try { block() } finally { _state.update { it.copy(busy = false) } }
    }

    private fun row(k: String) = str(_state.value.row, k)

    private fun typeLabel(): String {
        val key = row("industry")
        // Blank or "Other" industry yields an empty label.
        return if (key.isNotBlank() && key != "Other") OnbData.industryLabel(key, lang).lowercase() else ""
    }

    private suspend fun save(patch: Map<String, Any?>): Boolean {
        val s = session ?: return false
        val id = row("id")
        // Repeats until the save succeeds or the user picks "skip"; any other answer, including
        // "retry", tries again with the same patch.
        while (true) {
            _state.update { it.copy(busy = true) }
            val r = api.saveClient(s.accessToken, id, patch)
            _state.update { it.copy(busy = false) }
            if (r.isSuccess) {
                // Fields returned by the server overwrite matching keys in row, so later row()
                // reads see the saved values.
                _state.update { it.copy(row = it.row + r.getOrThrow()) }
                return true
            }
            muse(tx("save.err", "why" to (r.exceptionOrNull()?.message ?: "")), error = true)
            val answer = ask(
                Prompt(listOf(Chip("retry", tx("c.retry"), primary = true), Chip("skip", tx("c.skip"))), wide = false)
            )
            if (answer == Ans.Picked("skip")) return false
        }
    }

    private suspend fun retryOrSkip(): Boolean = ask(
        Prompt(listOf(Chip("retry", tx("c.retry"), primary = true), Chip("skip", tx("c.skip"))), wide = false)
    ) == Ans.Picked("retry")

}
