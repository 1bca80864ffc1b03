package com.example.onboarding

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OnboardingController(
    internal val api: OnboardingApi,
    private val scope: CoroutineScope,
    startLang: Lang = Lang.EN,
    private val deviceZone: String = "America/Toronto",
    val isIos: Boolean = false,
) {
    private val _state = MutableStateFlow(OnbState(lang = startLang))
    val state: StateFlow<OnbState> = _state.asStateFlow()

    private var chatJob: Job? = null
    private var pending: CompletableDeferred<Ans>? = null
    private var declared: CompletableDeferred<Unit>? = null
    var session: OnbSession? = null
        private set
    private var trialCfg: TrialTerms? = null

    private var nextId = 1

    val answers = LinkedHashMap<String, String>()

    private val lang: Lang get() = _state.value.lang
    private val config: AppConfig get() = AppConfigHolder.current

    private fun tx(key: String, vararg vars: Pair<String, String>) = OnbText.t(lang, key, vars.toMap())

    // ── Screen actions ──────────────────────────────────────────────────

    fun setLang(l: Lang) = _state.update { it.copy(lang = l) }
    fun openCreateAccount() = _state.update { it.copy(screen = OnbScreen.CREATE_ACCOUNT, accountError = null) }
    fun backToWelcome() = _state.update { it.copy(screen = OnbScreen.WELCOME, accountError = null) }
    fun toForwarding() = _state.update { it.copy(screen = OnbScreen.FORWARDING) }
    fun finish() = _state.update { it.copy(screen = OnbScreen.DONE) }

    /** Trial terms from the API, falling back to the app config. Cached. */
    private suspend fun trialTerms(): TrialTerms {
        // Only the first call hits the API; a null reply falls back to config.trial. Either way
        // the result is cached, so nocard is pushed into state once.
        trialCfg?.let { return it }
        val t = api.trialConfig() ?: config.trial
        trialCfg = t
        _state.update { it.copy(nocard = t.nocard) }
        return t
    }

    fun createAccount(name: String, email: String, pw: String, pw2: String, terms: Boolean, sms: Boolean) {
        // Ignores repeat submits while a sign-up is in flight. Every result branch below clears
        // accountBusy, so the form unlocks again.
        if (_state.value.accountBusy) return
        val err = accountProblem(name, email, pw, pw2, terms)
        if (err != null) { _state.update { it.copy(accountError = tx(err)) }; return }
        _state.update { it.copy(accountBusy = true, accountError = null) }
        scope.launch {
            val t = trialTerms()
            val nocard = t.nocard
            when (val r = api.signUp(email, pw, name)) {
                is SignUpResult.Failed ->
                    _state.update { it.copy(accountBusy = false, accountError = r.message) }
                is SignUpResult.ConfirmEmail -> {
                    // No session yet, so terms aren't recorded here.
                    api.welcomeEmail(r.email, lang, nocard)
                    _state.update {
                        it.copy(
                            accountBusy = false, screen = OnbScreen.CHECK_EMAIL,
                            email = r.email, emailSent = r.email,
                        )
                    }
                }
                is SignUpResult.SignedIn -> {
                    // Only this branch has an access token, so terms are recorded here and not in
                    // the ConfirmEmail branch.
                    api.recordTerms(r.session.accessToken, sms)
                    api.welcomeEmail(r.session.email, lang, nocard)
                    _state.update {
                        it.copy(
                            accountBusy = false,
                            email = r.session.email,
                        )
                    }
                    // Left out of the update above because startChat moves the screen to CHAT
                    // itself.
                    startChat(r.session)
                }
            }
        }
    }

    fun startChat(s: OnbSession) {
        session = s
        // A blank session email keeps the address already in state.
        _state.update { it.copy(screen = OnbScreen.CHAT, email = s.email.ifBlank { it.email }) }
        // Cancels any earlier conversation so only one chatJob runs when startChat is called
        // again.
        chatJob?.cancel()
        chatJob = scope.launch { conversation() }
    }

    // ── Answers ─────────────────────────────────────────────────────────

    fun choose(value: String) {
        val p = _state.value.prompt ?: return
        if (!p.multi) {
            // Falls back to the raw value when no chip matches.
            val label = p.chips.find { it.value == value }?.label ?: value
            owner(label)
            give(Ans.Picked(value))
        } else if (value == "__done") {
            answerMany(p.selected)
        } else {
            _state.update {
                it.copy(
                    prompt = p.copy(
                        selected = if (p.selected.contains(value)) p.selected - value else p.selected + value,
                    ),
                )
            }
        }
    }

    fun type(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // Typed text counts only when the current prompt accepts input; otherwise it is dropped.
        _state.value.prompt?.takeIf { it.input }?.let { owner(t); give(Ans.Typed(t)) }
    }

    private fun answerMany(values: Set<String>) {
        val p = _state.value.prompt ?: return
        val labels = p.chips.filter { values.contains(it.value) }.map { it.label }
        // An empty selection still submits, shown as "—".
        owner(if (labels.isEmpty()) "—" else labels.joinToString(", "))
        give(Ans.Many(values))
    }
}
