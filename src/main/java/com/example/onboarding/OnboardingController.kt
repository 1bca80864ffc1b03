/*
 * Runs an onboarding flow: account sign-up, a chat that collects business details into a client
 * row, a no-card trial with mobile verification and number assignment, a review screen,
 * call-forwarding steps and plan checkout. All UI state lives in one MutableStateFlow of OnbState.
 * Every action updates it by copy, and the client row inside it is merged with the columns that
 * successful saves return. The chat runs as one coroutine, conversation(), which suspends in ask()
 * on a CompletableDeferred that choose(), type() and answerMany() complete through give();
 * declare() completes a separate deferred for the declaration step. startChat() must set a session
 * before the chat, review-field saves, forwarding scenario or checkout can reach the API, and
 * handleCheckoutReturned with the checkoutReturned extension re-reads the row after checkout.
 */
package com.example.onboarding

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the onboarding state and every API call made here. The default scope is a SupervisorJob
 * scope with no dispatcher, so launched work runs on Dispatchers.Default and one failed child does
 * not cancel the others. Callbacks such as done and open are therefore invoked from that
 * dispatcher, not from the caller's thread.
 */
class OnboardingController(
    internal val api: OnboardingApi = OnboardingApi(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    startLang: Lang = Lang.EN,
    private val deviceZone: String = "America/Toronto",
    val isIos: Boolean = false,
) {
    /**
     * Internal so that the checkoutReturned extension can merge the re-read row into it.
     */
    internal val _state = MutableStateFlow(OnbState(lang = startLang))
    val state: StateFlow<OnbState> = _state.asStateFlow()

    /**
     * The running conversation(); startChat() cancels it before launching another, so a restarted
     * chat replaces the earlier one.
     */
    private var chatJob: Job? = null
    /**
     * The answer ask() is waiting for; it is null whenever no prompt is open, which makes give()
     * do nothing.
     */
    private var pending: CompletableDeferred<Ans>? = null
    /**
     * Set only while the declaration card waits; declare() completes and clears it, and returns
     * early when it is null.
     */
    private var declared: CompletableDeferred<Unit>? = null
    /**
     * Set by startChat(); conversation() may replace it with a copy that carries the userId and
     * email resolved by whoAmI.
     */
    var session: OnbSession? = null
        private set
    /**
     * Filled on the first trialTerms() call and reused afterwards.
     */
    private var trialCfg: TrialTerms? = null

    /**
     * Incremented by owner() and muse(), so each chat line added here gets a distinct id.
     */
    private var nextId = 1

    /**
     * Answers kept in memory rather than on the row and read by writerAnswers(): never, extra, and
     * the fee, area and emergencies type answers.
     */
    val answers = LinkedHashMap<String, String>()

    /**
     * Read from the state on each use, so setLang() changes the language of every later text and
     * API call.
     */
    private val lang: Lang get() = _state.value.lang
    /**
     * Read on each access, so a replaced AppConfigHolder.current is picked up.
     */
    private val config: AppConfig get() = AppConfigHolder.current

    /**
     * Looks up a text for the current language and passes vars as a map, e.g. tx("save.err", "why"
     * to msg).
     */
    private fun tx(key: String, vararg vars: Pair<String, String>) = OnbText.t(lang, key, vars.toMap())

    // ── Screen actions ──────────────────────────────────────────────────

    fun setLang(l: Lang) = _state.update { it.copy(lang = l) }
    /**
     * Clears any old form error when entering the account form; backToWelcome() does the same on
     * the way out.
     */
    fun openCreateAccount() = _state.update { it.copy(screen = OnbScreen.CREATE_ACCOUNT, accountError = null) }
    fun backToWelcome() = _state.update { it.copy(screen = OnbScreen.WELCOME, accountError = null) }
    fun toForwarding() = _state.update { it.copy(screen = OnbScreen.FORWARDING) }
    fun finish() = _state.update { it.copy(screen = OnbScreen.DONE) }

    /** Trial terms from the API, falling back to the app config. Cached. */
    private suspend fun trialTerms(): TrialTerms {
        // A cached value returns without calling the API again.
        trialCfg?.let { return it }
        // A null from trialConfig() falls back to the terms in the app config.
        val t = api.trialConfig() ?: config.trial
        trialCfg = t
        // Exposes nocard in the state as soon as the terms are known.
        _state.update { it.copy(nocard = t.nocard) }
        return t
    }

    /**
     * Validation runs synchronously, so a form error shows without any network call; only a valid
     * form launches the sign-up.
     */
    fun createAccount(name: String, email: String, pw: String, pw2: String, terms: Boolean, sms: Boolean) {
        // Ignores taps while a sign-up is in flight; every SignUpResult branch clears accountBusy
        // again.
        if (_state.value.accountBusy) return
        // E.g. an 8-character pw that differs from pw2 yields "err.pw_match", which is shown
        // through tx().
        val err = accountProblem(name, email, pw, pw2, terms)
        if (err != null) { _state.update { it.copy(accountError = tx(err)) }; return }
        _state.update { it.copy(accountBusy = true, accountError = null) }
        scope.launch {
            // Fetched before sign-up so the nocard flag can go with the welcome email on both
            // success branches.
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
                            email = r.email, confirmEmail = r.email,
                        )
                    }
                }
                is SignUpResult.SignedIn -> {
                    // Only this branch has an access token, so the terms acceptance, with the sms
                    // consent flag, is recorded only here.
                    api.recordTerms(r.session.accessToken, sms)
                    api.welcomeEmail(r.session.email, lang, nocard)
                    _state.update {
                        it.copy(
                            accountBusy = false,
                            email = r.session.email,
                        )
                    }
                    // Goes straight into the chat; the ConfirmEmail branch instead leaves the user
                    // on CHECK_EMAIL with no session.
                    startChat(r.session)
                }
            }
        }
    }

    fun startChat(s: OnbSession) {
        session = s
        _state.update { it.copy(screen = OnbScreen.CHAT, email = s.email.ifBlank { it.email }) }
        // Cancels any earlier conversation so that only one coroutine drives the prompts.
        chatJob?.cancel()
        chatJob = scope.launch { conversation() }
    }

    // ── Answers ─────────────────────────────────────────────────────────

    fun choose(value: String) {
        // Choices are ignored when no prompt is shown.
        val p = _state.value.prompt ?: return
        if (!p.multi) {
            // The chat echoes the chip's label, or the raw value if no chip carries it.
            val label = p.chips.find { it.value == value }?.label ?: value
            owner(label)
            give(Ans.Picked(value))
        } else if (value == "__done") {
            answerMany(p.selected)
        } else {
            // Other values toggle membership without answering: with selected {a}, choosing a
            // gives {} and choosing b gives {a, b}.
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
        // Text is accepted only when the open prompt allows typing; it is echoed trimmed and then
        // resolves the prompt.
        _state.value.prompt?.takeIf { it.input }?.let { owner(t); give(Ans.Typed(t)) }
    }

    private fun answerMany(values: Set<String>) {
        val p = _state.value.prompt ?: return
        val labels = p.chips.filter { values.contains(it.value) }.map { it.label }
        // Labels follow chip order, not the order of selection; an empty set is echoed as a dash.
        owner(if (labels.isEmpty()) "—" else labels.joinToString(", "))
        give(Ans.Many(values))
    }

    /**
     * Marks every declaration card in the chat as confirmed and closes the declaration prompt
     * before conversation() resumes.
     */
    fun declare() {
        val d = declared ?: return
        _state.update { s ->
            s.copy(
                lines = s.lines.map { l ->
                    if (l.card is ChatCard.Declaration) l.copy(card = l.card.copy(confirmed = true)) else l
                },
                prompt = null,
            )
        }
        owner(tx("decl.said"))
        // Cleared before completion, so a second tap finds null and returns early.
        declared = null
        d.complete(Unit)
    }

    private fun give(a: Ans) {
        val p = pending ?: return
        // Clearing pending before complete() means repeated taps on an answered prompt do nothing
        // until the next ask() installs a fresh deferred.
        pending = null
        _state.update { it.copy(prompt = null) }
        // Resumes the coroutine suspended in ask() with this answer.
        p.complete(a)
    }

    private fun owner(t: String) {
        _state.update { it.copy(lines = it.lines + ChatLine(nextId++, From.OWNER, t)) }
    }

    private fun muse(t: String, card: ChatCard? = null, error: Boolean = false) {
        _state.update { it.copy(lines = it.lines + ChatLine(nextId++, From.MUSE, t, card, error)) }
    }

    /**
     * Records which section (1 to 8) conversation() is in.
     */
    private fun part(n: Int) {
        _state.update { it.copy(part = n) }
    }

    // Shows the prompt and suspends until give() completes the pending answer.
    private suspend fun ask(p: Prompt): Ans {
        // pending is set before the prompt is published, so an answer given as soon as the prompt
        // appears reaches this deferred; typing is cleared because the chat now waits on the user.
        val d = CompletableDeferred<Ans>()
        pending = d
        _state.update { it.copy(prompt = p, typing = false) }
        return d.await()
    }

    private suspend fun <T> working(t: String, block: suspend () -> T): T {
        _state.update { it.copy(typing = true) }
        muse(t)
        // The finally clears the typing indicator even when block throws or the coroutine is
        // cancelled.
        return try { block() } finally { _state.update { it.copy(typing = false) } }
    }

    private fun row(k: String) = str(_state.value.row, k)

    private fun typeLabel(): String {
        val key = row("industry")
        // Returns the lowercased industry label, or empty for a blank or "Other" industry so that
        // callers switch to their generic wording.
        return if (key.isNotBlank() && key != "Other") OnbData.industryLabel(key, lang).lowercase() else ""
    }

    /**
     * Returns false at once without a session, and also when the user picks skip after a failure.
     */
    private suspend fun save(patch: Map<String, Any?>): Boolean {
        val s = session ?: return false
        // The row id is read once, so every retry writes to the same row.
        val id = row("id")
        // Loops until the save succeeds or skip is picked; any other answer, retry included, tries
        // again.
        while (true) {
            _state.update { it.copy(typing = true) }
            val r = api.saveClient(s.accessToken, id, patch)
            _state.update { it.copy(typing = false) }
            if (r.isSuccess) {
                // Merges the returned columns into the state row, so later row() reads see the
                // saved values.
                _state.update { it.copy(row = it.row + r.getOrThrow()) }
                return true
            }
            muse(tx("save.err", "why" to (r.exceptionOrNull()?.message ?: "")), error = true)
            val answer = ask(
                Prompt(listOf(Chip("retry", tx("c.retry"), primary = true), Chip("skip", tx("c.skip"))), input = false)
            )
            if (answer == Ans.Picked("skip")) return false
        }
    }

    /**
     * True only for retry; skip or any other answer counts as skipping.
     */
    private suspend fun retryOrSkip(): Boolean = ask(
        Prompt(listOf(Chip("retry", tx("c.retry"), primary = true), Chip("skip", tx("c.skip"))), input = false)
    ) == Ans.Picked("retry")

    /**
     * Walks the sections in order and skips questions whose column is already filled; it returns
     * early only without a session, and otherwise ends by moving to REVIEW.
     */
    private suspend fun conversation() {
        val sess = session ?: return
        var accessToken = sess.accessToken

        muse(tx("hi"))

        // resolve the user id from the access token when the session lacks one
        var userId = sess.userId
        // If whoAmI fails, userId stays blank and the existing-row lookup below is skipped.
        if (userId.isBlank()) {
            api.whoAmI(accessToken).onSuccess { (uid, resolvedEmail) ->
                userId = uid
                session = sess.copy(email = sess.email.ifBlank { resolvedEmail }, userId = uid)
            }
        }

        // load the existing client row, if there is one
        if (userId.isNotBlank()) {
            // A failed or empty lookup leaves the state row as it was.
            api.findClientRow(accessToken, userId).getOrNull()?.let { existing ->
                _state.update { it.copy(row = existing) }
            }
        }

        // Fetched here so that nocard is known before part 2.
        val terms = trialTerms()

        part(1)
        var bizName = row("business")
        var industry = row("industry")
        var phone = row("phone")
        var site = row("website")
        // A row with an id is an existing client: the website question is skipped and only filled
        // or changed fields are written back.
        val isEdit = row("id").isNotBlank()

        if (bizName.isBlank()) {
            muse(tx("q.name"))
            val a = ask(Prompt(placeholder = tx("ph.name")))
            // Any other answer kind leaves the name empty.
            bizName = when (a) { is Ans.Typed -> a.text; is Ans.Picked -> a.value; else -> "" }
        }

        if (industry.isBlank()) {
            muse(tx("q.type"))
            val chips = OnbData.COMMON_INDUSTRIES.map { k -> Chip(k, OnbData.industryLabel(k, lang)) } +
                Chip("Other", tx("c.other"))
            // A typed answer goes through typeFromWords, and a blank result stores "Other"; any
            // other answer kind also stores "Other".
            val a = ask(Prompt(chips = chips, placeholder = tx("ph.type")))
            // typed answers are mapped to an industry; "Other" only when nothing matches
            industry = when (a) {
                is Ans.Picked -> a.value
                is Ans.Typed -> OnbData.typeFromWords(a.text).takeUnless { it.isBlank() } ?: "Other"
                else -> "Other"
            }
        }

        // The phone number of the business
        if (OnbData.nanp10(phone).isEmpty()) {
            muse(tx("q.phone"))
            var err: String? = null
            // Re-asks until the typed number yields NANP digits; a blank answer only sets a hint
            // on the prompt, while an invalid one also posts an error line.
            while (true) {
                // A chip or other non-typed answer counts as blank.
                val a = ask(Prompt(placeholder = tx("ph.phone"), error = err, keyboard = "tel")) as? Ans.Typed
                val raw = a?.text ?: ""
                if (raw.isBlank()) { err = tx("err.phone"); continue }
                if (OnbData.nanp10(raw).isEmpty()) {
                    err = tx("err.phone_bad"); muse(err, null, true)
                    continue
                }
                // The phone is stored in the display form from prettyPhone.
                phone = OnbData.prettyPhone(raw)
                break
            }
        }

        // The website of the business
        if (!isEdit && site.isBlank()) {
            muse(tx("q.web"))
            var err: String? = null
            while (true) {
                val a = ask(Prompt(chips = listOf(Chip("none", tx("c.noweb"))), placeholder = tx("ph.web"), error = err))
                // The only chip is "none", which stores no website.
                if (a is Ans.Picked) { site = ""; break }
                // Typed text is normalized; an empty result is rejected and asked again.
                val norm = OnbData.normalizeSite((a as Ans.Typed).text)
                if (norm.isEmpty()) { err = tx("err.web"); muse(err, null, true); continue }
                site = norm; break
            }
        }

        // existing client: write back only the fields filled or changed here
        if (isEdit) {
            // Name and industry are written only where the row was blank, while phone is written
            // whenever it differs, so unchanged values are not re-sent.
            val changed = buildMap {
                if (row("business").isBlank()) put("business", bizName)
                if (row("industry").isBlank()) put("industry", industry)
                if (row("phone") != phone) put("phone", phone)
            }
            // The chat goes on whether this save succeeds or is skipped.
            if (changed.isNotEmpty()) save(changed)
        } else {
            // wait for the declaration to be accepted before the first write
            val declRecord = CompletableDeferred<Unit>()
            // Published before the card appears so that declare() finds it; only declare()
            // completes it and moves past this step.
            declared = declRecord
            muse(tx("q.decl"), ChatCard.Declaration(tx("decl"), false))
            _state.update { it.copy(prompt = Prompt(input = false, declaration = true)) }
            declRecord.await()
            // Recorded after acceptance and before the first row insert.
            api.recordDeclaration(accessToken, lang)

            // first write of the client row, retried until it succeeds
            val record = api.firstRow(userId, session?.email ?: sess.email, bizName, industry, phone, site, lang) +
                ("timezone" to OnbData.timezoneFor(phone, deviceZone))
            // The record from firstRow() gains a timezone derived from the business phone and the
            // device zone; the insert repeats until it succeeds, since any answer to the retry
            // prompt tries again.
            var created = working(tx("saving")) { api.insertClientRow(accessToken, record) }
            while (created.isFailure) {
                muse(tx("save.err", "why" to (created.exceptionOrNull()?.message ?: "")), null, true)
                ask(Prompt(chips = listOf(Chip("retry", tx("c.retry"), primary = true)), input = false))
                created = working(tx("saving")) { api.insertClientRow(accessToken, record) }
            }
            // The inserted row replaces the state row, so its id drives every later save.
            val started = created.getOrThrow()
            _state.update { it.copy(row = started) }
        }

        // the site read fills what it can; its hours are offered as a choice below
        var siteHours = ""
        // Runs only when knowledge is still empty; otherwise siteHours stays blank and no "site"
        // hours chip is offered.
        if (site.isNotBlank() && row("knowledge").isBlank()) {
            // A null read and an empty read each post a notice and save nothing.
            val read = working(tx("w.read")) { api.readSite(site) }
            if (read == null) {
                muse(tx("read.failed"))
            } else if (read.empty) {
                muse(tx("read.nothing"))
            } else {
                muse(tx("read.ok"))
                // Kept only locally, to offer as the first hours chip in part 3.
                siteHours = read.hours
                val patch = buildMap<String, Any?> {
                    if (read.knowledge.isNotBlank()) put("knowledge", read.knowledge)
                    // Site knowledge is written whenever present, but details only when the row
                    // has none.
                    if (read.details.isNotBlank() && row("details").isBlank()) put("details", read.details)
                }
                if (patch.isNotEmpty()) save(patch)
            }
        }

        // Part 2 is the no-card trial, which may verify a mobile and assign a number.
        part(2)
        trialSection(terms)

        part(3)
        // Hours are asked only when the row has none.
        if (row("hours").isBlank()) {
            muse(tx("q.hours"))
            val opts = buildList {
                if (siteHours.isNotBlank()) add(Chip("site", siteHours, primary = true))
                add(Chip(OnbData.H_WEEKDAYS, tx("c.h_week")))
                add(Chip(OnbData.H_WEEKENDS, tx("c.h_wkend")))
                add(Chip(OnbData.H_ALWAYS, tx("c.h_24")))
            }
            val a = ask(Prompt(chips = opts, placeholder = tx("ph.hours")))
            // The "site" chip resolves to the hours text read from the site, typed text is stored
            // as written, and a blank result is not saved.
            val hColumn = when (a) { is Ans.Picked -> if (a.value == "site") siteHours else a.value; is Ans.Typed -> a.text; else -> "" }
            if (hColumn.isNotBlank()) save(mapOf("hours" to hColumn))
        }

        val readDetails = row("details")
        // With no details the user may type services or skip; with details present the card shows
        // them for confirmation, and only a typed reply replaces them.
        val sa = if (readDetails.isBlank()) {
            muse(tx("q.services"))
            ask(Prompt(chips = listOf(Chip("skip", tx("c.skip"))), placeholder = tx("ph.services")))
        } else {
            muse(tx("q.services_read"), ChatCard.Services(readDetails))
            ask(Prompt(chips = listOf(Chip("ok", tx("c.looks_right"), primary = true)), placeholder = tx("ph.services")))
        }
        // only a typed answer replaces the details
        if (sa is Ans.Typed) save(mapOf("details" to sa.text))

        // Part 4 reviews the starter script, then asks every unanswered type question, optional
        // ones included.
        part(4)
        starterSection()
        typeQuestionsSection(false)

        part(5)
        muse(tx("q.lang"))
        // Stored languages are pre-selected, limited to the rows listed in LANGUAGES.
        val pickedLangs = row("languages").split(",").map { it.trim() }.toSet()
        val langAnswer = ask(Prompt(
            chips = OnbData.LANGUAGES.map { Chip(it.row, it.label) } + Chip("__done", tx("c.done"), primary = true),
            input = false,
            multi = true,
            selected = OnbData.LANGUAGES.map { it.row }.filter { it in pickedLangs }.toSet(), // languages already stored
        ))
        // Any answer that is not a multi-select saves an empty selection.
        val langs = if (langAnswer is Ans.Many) langAnswer.values else emptySet()
        // languagesColumn always puts English first, so an empty pick saves just "English".
        save(mapOf("languages" to languagesColumn(langs)))

        part(6)
        nameSection()

        part(7)
        muse(tx("q.never"))
        // Falls back to the industry answered in this session if the row's column is still blank.
        val nIndustry = row("industry").ifBlank { industry }
        val nPool = OnbData.neverOptions(nIndustry)
        // The first option starts out selected.
        val nAns = ask(Prompt(
            chips = nPool.map { (v, l) -> Chip(v, l) } + Chip("__done", tx("c.done"), primary = true),
            input = false,
            multi = true,
            selected = setOfNotNull(nPool.firstOrNull()?.first),
        ))
        val picked = if (nAns is Ans.Many) nAns.values else emptySet()
        // Keeps pool order regardless of pick order, joined with "; ", and stays in answers only,
        // not on the row.
        answers["never"] = nPool.map { it.first }.filter { it in picked }.joinToString("; ")

        part(8)
        // The second pass asks only required type questions that are still unanswered.
        typeQuestionsSection(requiredOnly = true)

        scriptLoop()

        muse(tx("chat.done"))
        // Any answer moves to REVIEW; review is the only chip offered.
        ask(Prompt(chips = listOf(Chip("review", tx("c.review"), primary = true)), input = false))
        _state.update { it.copy(screen = OnbScreen.REVIEW) }
    }

    /**
     * For a row not yet in a chat trial, and only when the terms are no-card, there is no
     * subscription and trial_status is blank, it verifies a mobile, checks the pool, starts the
     * trial and assigns a number. A row already in a chat trial only refreshes its clock. Each
     * exit is a plain return, so the chat continues with part 3.
     */
    private suspend fun trialSection(cfg: TrialTerms) {
        // Without a session the whole trial step is skipped.
        val token = session?.accessToken ?: return
        val row = _state.value.row
        if (!nocardTrialRow(row)) {
            if (cfg.nocard && !subscribed(row) && row("trial_status").isBlank()) {
                // ── capture the mobile ──
                var mobile = ""
                var verified = false
                var retryHint: String? = null
                muse(tx("q.mobile"))
                // This loop is left only after a verified code; every failure path either returns
                // or comes back here.
                captureMobile@ while (true) {
                    when (val a = ask(Prompt(placeholder = tx("ph.mobile"),
                        error = retryHint, keyboard = "tel"))) {
                        else -> {
                            // A non-typed answer counts as an invalid number.
                            val raw = (a as? Ans.Typed)?.text.orEmpty()
                            val digits = OnbData.nanp10(raw)
                            if (digits.isEmpty()) {
                                retryHint = tx("err.mobile_bad")
                                muse(tx("err.mobile_bad"), error = true)
                                continue@captureMobile
                            }
                            // Ten digits become "+1" plus the digits, e.g. 5555550100 becomes
                            // +15555550100.
                            mobile = "+1$digits"
                            val sent = working(tx("w.code")) { api.trialCodeSend(token, mobile, lang) }
                            when {
                                // Texting disabled, or a successful call reporting sent=false,
                                // skips verification and leaves the step without starting a trial.
                                sent.disabled || (sent.ok && sent.json["sent"] == false) -> {
                                    // No texting available → code-free nudge, onward.
                                    muse(tx("code.off"))
                                    ask(Prompt(listOf(Chip("without", tx("c.without"), primary = true)), false))
                                    return
                                }
                                // A failed send offers retry, another mobile, or going on without
                                // the trial.
                                !sent.ok -> {
                                    muse(sent.message.ifBlank { tx("code.net") }, error = true)
                                    when (ask(Prompt(listOf(
                                        Chip("retry", tx("c.retry"), primary = true),
                                        Chip("other", tx("c.other_mobile")),
                                        Chip("without", tx("c.without")),
                                    ), false))) {
                                        Ans.Picked("without") -> return
                                        // "other" repeats the mobile question; retry asks for the
                                        // mobile again without repeating it.
                                        Ans.Picked("other") -> { retryHint = null; muse(tx("q.mobile")); continue@captureMobile }
                                        else -> { retryHint = null; continue@captureMobile }  // retry → ask the mobile again
                                    }
                                }
                                else -> muse(tx("q.code"))   // a code was sent → verify it
                            }
                        }
                    }
                    // ── enter + verify the code ──
                    codeLoop@ while (true) {
                        // Loops on the code until it verifies or the user goes back to the mobile
                        // step.
                        when (val a = ask(Prompt(
                            chips = listOf(Chip("newcode", tx("c.newcode")), Chip("other", tx("c.other_mobile"))),
                            placeholder = tx("ph.code"), keyboard = "tel"))) {
                            // Both chips leave with verified false, which sends the outer loop
                            // back to asking for a mobile before any new code is sent.
                            Ans.Picked("newcode") -> { muse(tx("w.code")); break@codeLoop }  // back to the mobile prompt
                            Ans.Picked("other") -> { muse(tx("q.mobile")); break@codeLoop }   // back to capture another mobile
                            else -> {
                                // Non-digits are stripped, so "123 456" becomes "123456" and
                                // passes the six-digit check, while "12345" is re-asked without an
                                // API call.
                                val code = ((a as? Ans.Typed)?.text ?: "").filter { it.isDigit() }
                                if (code.length != 6) { muse(tx("err.code_bad"), error = true); continue@codeLoop }
                                val v = working(tx("saving")) { api.trialCodeVerify(token, mobile, code, lang) }
                                when {
                                    v.ok -> { verified = true; break@codeLoop }
                                    v.disabled -> { muse(tx("code.off")); ask(Prompt(listOf(Chip("without", tx("c.without"), primary = true)), false)); return }
                                    // These refusals end the trial step with a refused card.
                                    v.refused in setOf("trial_used", "mobile_used", "already_customer") -> { refused(v.refused, v.message); return }
                                    // A missing or over-used code needs a new send, so the flow
                                    // returns to the mobile prompt.
                                    v.refused == "no_code" || v.refused == "too_many" ->
                                        { muse(v.message.ifBlank { tx("err.code_bad") }, error = true); break@codeLoop /* re-enter mobile */ }
                                    else -> { muse(v.message.ifBlank { if (v.refused == "wrong_code") tx("err.code_bad") else tx("code.net") }, error = true) }
                                }
                            }
                        }
                    }
                    // Only a verified code gets past this point.
                    if (!verified) { retryHint = null; continue@captureMobile }
                    break
                }

                // Pool pre-check before starting the free trial.
                if (!api.trialPoolCheck(token, row("phone"), lang)) {
                    // The pool check uses the business phone; a false result ends the step with
                    // the trial_used card.
                    refused("trial_used", ""); return
                }

                // ── start the free trial ──
                startLoop@ while (true) {
                    val s = working(tx("w.trial")) { api.trialStart(token, lang) }
                    when {
                        s.ok -> {
                            // Minutes come from the response's trial.limit, else from the terms;
                            // e.g. a limit of 30 shows 30, and a missing limit shows cfg.minutes.
                            val tmin = (objAt(s.json, "trial")["limit"] as? Number)?.toInt() ?: cfg.minutes
                            _state.update { it.copy(trial = TrialClock("active", cfg.days, 0, tmin,
                                str(objAt(s.json, "trial"), "expiresAt"))) }
                            // Set in the state row only; this makes nocardTrialRow() true, so
                            // finishForwarding() later leads to the plan screen.
                            _state.update { it.copy(row = it.row + mapOf("trial_status" to "active", "trial_via" to "chat")) }
                            // A number is assigned straight after the trial starts.
                            muse(tx("trial.on", "min" to tmin.toString())); numberStep(); muse(tx("num.next"))
                            return
                        }
                        // A disabled trial ends the step silently.
                        s.disabled -> return
                        s.refused in setOf("trial_used", "already_customer", "mobile_used") -> { refused(s.refused, s.message); return }
                        // Subscribed or prior-history refusals show the server message and end the
                        // step.
                        s.refused == "subscribed" || s.refused == "has_history" -> { muse(s.message, error = true); return }
                        else -> {
                            // Other failures show a message and try again unless the user skips.
                            muse(s.message.ifBlank { tx("trial.err") }, error = true)
                            if (!retryOrSkip()) return
                        }
                    }
                }
            }
        } else {
            // Refresh the trial clock, then resume the number pick for an active trial
            // that has no number yet.
            api.trialStatus(token)?.let { clock -> _state.update { it.copy(trial = clock) } }
            // Resumes number assignment only for an active trial that has no assigned_number yet.
            if (row("assigned_number").isBlank() && str(row, "trial_status") == "active") numberStep()
        }
    }

    private fun refused(kind: String, message: String) {
        // trial_used and unknown kinds use the generic heading; a blank message falls back to
        // refused.p.
        val head = tx(when (kind) {
            "mobile_used" -> "refused.mobile_h"
            "already_customer" -> "refused.cust_h"
            else -> "refused.h"
        })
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
        val sess = session ?: return
        // The area code of the business phone goes onto the number card.
        val area = OnbData.areaCode(row("phone"))
        var res = working(tx("w.number")) { api.trialPoolAssign(sess.accessToken, lang) }

        // On error the user may retry, or skip with nothing assigned.
        while (res.failed) {
            // A failed assignment repeats until it succeeds or the user skips, which leaves
            // nothing assigned.
            muse(res.message.ifBlank { tx("num.err") }, error = true)
            if (!retryOrSkip()) return
            res = working(tx("w.number")) { api.trialPoolAssign(sess.accessToken, lang) }
        }

        // A waiting pool only posts a notice, with no card and no assigned_number.
        if (res.json["waiting"] == true) {
            muse(tx("num.wait"))           // no number yet
        } else {
            val num = str(res.json, "number")
            // Success needs both an ok response and a non-blank number; otherwise the card still
            // shows, with an empty number, ok false and empty line text.
            val ok = res.ok && num.isNotBlank()
            // Stored in the state row only; nothing is saved through the API here.
            if (ok) _state.update { it.copy(row = it.row + ("assigned_number" to num)) }
            muse(if (ok) tx("num.h") else "", card = ChatCard.Number(if (ok) OnbData.prettyPhone(num) else "", ok, area, str(res.json, "notice")))
        }
    }

    // ---- knowledge-base helpers ----

    private fun faqs(): List<OnbData.Faq> = OnbData.splitKnowledge(row("knowledge")).second

    // ---- starter section ----

    private suspend fun starterSection() {
        // Builds the script from the row's agent name, business, industry and details plus the
        // parsed Q&As.
        val script = TypeQuestions.starterScript(
            row("agent_name"), row("business"), row("industry"), row("details"), faqs(),
        )
        val typeLabel = typeLabel()
        muse(if (typeLabel.isEmpty()) tx("starter.h_any") else tx("starter.h", "type" to typeLabel),
            ChatCard.Starter(script))
        suspend fun askStarter() = ask(Prompt(
            listOf(Chip("ok", tx("c.looks_right"), true), Chip("add", tx("c.add"))),
            placeholder = tx("ph.add")))
        var ans = askStarter()
        // ok ends the step, add re-prompts, typed text is appended to extra, and a blank or any
        // other answer ends it.
        while (true) {
            val text = (ans as? Ans.Typed)?.text ?: ""
            when {
                ans == Ans.Picked("ok") -> return
                ans == Ans.Picked("add") -> {
                    muse(tx("ph.add"))
                    ans = askStarter()
                }
                else -> {
                    if (text.isBlank()) return
                    // E.g. typing "Parking in back" and then "Cash only" leaves extra as "Parking
                    // in back; Cash only".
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
        // Drops questions already answered in the knowledge Q&As; in requiredOnly mode optional
        // questions are never asked.
        val remaining = list.filter { !st.containsKey(it.id) && (!requiredOnly || it.required) }
        if (remaining.isEmpty()) return
        // The intro appears only on the full pass.
        if (!requiredOnly) {
            val label = typeLabel()
            muse(if (label.isEmpty()) tx("tq.intro_any") else tx("tq.intro", "type" to label))
        }
        for (q in remaining) {
            while (true) {
                muse(TypeQuestions.display(q.q, lang) + if (q.required) " · " + tx("tq.needed") else "")
                // Optional questions get a skip chip, while required ones can only be answered.
                val chips = q.opts.map { Chip(it, TypeQuestions.displayOpt(it, lang)) } +
                    (if (q.required) emptyList() else listOf(Chip("__skip", tx("c.skip"))))
                val ph = q.typed.ifBlank { tx("ph.own") }
                suspend fun askQ() = ask(Prompt(chips, placeholder = ph))
                val ans = askQ()
                if (ans == Ans.Picked("__skip")) break
                val answer = when (ans) {
                    is Ans.Picked -> ans.value
                    is Ans.Typed -> ans.text
                    else -> ""
                }.trim()
                // A blank answer repeats the same question.
                if (answer.isEmpty()) continue
                val (facts, faqs) = OnbData.splitKnowledge(row("knowledge"))
                // Rebuilds knowledge from the facts part and the Q&As updated for this question
                // id.
                val merged = OnbData.joinKnowledge(facts, TypeQuestions.apply(faqs, type, q.id, answer))
                // On success a few ids are copied into answers for the script writer; if the save
                // is skipped, an optional question moves on but a required one is asked again.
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

    // ── Your agent ──────────────────────────────────────────────────
    private suspend fun nameSection() {
        // A blank stored name shows as "Muse" on the keep chip.
        val current = row("agent_name").trim().ifEmpty { "Muse" }
        muse(tx("q.agent"))
        var error: String? = null
        while (true) {
            val a = ask(
                Prompt(
                    chips = listOf(Chip("keep", tx("c.keep_name", "name" to current), true)),
                    placeholder = tx("ph.agent"),
                    error = error
                )
            )
            // Any non-typed answer, such as the keep chip, keeps the current name.
            val name = when (a) {
                is Ans.Typed -> a.text.trim()
                else -> current
            }
            // Re-asks until nameOk() passes; e.g. "3Ann" fails because the first character must be
            // a letter.
            if (!nameOk(name)) {
                error = tx("err.agent")
                muse(tx("err.agent"), error = true)
                continue
            }
            // Only a changed name is saved; a skipped save ends the section without the
            // confirmation line.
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
            // Joins the row's details and the fee answer with a newline, dropping blanks; e.g.
            // "Drain cleaning" and "Flat call-out" give "Drain cleaning\nFlat call-out".
            put("fee", listOf(description, answers["fee"].orEmpty()).filter { !it.isBlank() }.joinToString("\n"))
            put("never", answers["never"].orEmpty())
            put("area", answers["area"].orEmpty())
            // fee, never and area are always present, possibly empty; these keys appear only when
            // non-blank.
            listOf("emergencies", "people", "extra").forEach { k -> answers[k]?.takeIf { it.isNotBlank() }?.let { put(k, it) } }
        }
    }

    /**
     * Requests drafts until the user approves or defers; each request after a tweak also sends the
     * previous script.
     */
    private suspend fun scriptLoop() {
        val s = session ?: return
        var tweak: String? = null
        var previous: String? = null
        while (true) {
            val result = working(tx("w.script")) {
                api.scriptDraft(s.accessToken, writerAnswers(), tweak, previous)
            }
            val draft = result.getOrNull()
            // A failed draft offers retry or later; any answer except later sends the same request
            // again.
            if (draft == null) {
                muse(result.exceptionOrNull()?.message ?: "", error = true)
                val retry = ask(
                    Prompt(listOf(Chip("retry", tx("c.retry"), true), Chip("later", tx("c.later"))), false)
                )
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
                    placeholder = tx("ph.change")
                )
            )
            // Approval saves script, greeting and the approved flag in one patch; the loop ends
            // whether the save succeeds or is skipped.
            if (a == Ans.Picked("approve")) {
                val patch = linkedMapOf<String, Any?>(
                    "script" to draft.script,
                    "greeting" to draft.greeting,
                    "script_approved" to true
                )
                // Approving the script also promotes the agent to testing — unless they already went live.
                if (row("status") != "live") patch["status"] = "testing"
                if (save(patch)) muse(tx("script.ok"))
                return
            }
            if (a == Ans.Picked("later")) {
                muse(tx("script.skip")); return
            }
            // A tweak chip's value, such as "Shorter", or the typed text becomes the next
            // instruction; any other answer redrafts with the previous one.
            when (a) {
                is Ans.Picked -> {
                    tweak = a.value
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
        // Only the Q&A part of knowledge is counted for its row.
        val qas = OnbData.splitKnowledge(r.str("knowledge")).second
        // Blank columns show the rev.none text.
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

    // ---------------- text fields ----------------

    /** Validates one field and saves it straight to the pending row. */
    fun saveField(key: String, value: String, done: (Boolean) -> Unit) {
        // Works only with a session; validation and mapping run before any network call.
        val s = session ?: return
        val v = value.trim()
        // Per-field validation.
        val err = when (key) {
            "business" -> if (v.isEmpty()) tx("q.name") else null
            "industry" -> null
            "phone" -> if (OnbData.nanp10(v).isEmpty()) tx("err.phone_bad") else null
            "agent_name" -> if (!nameOk(v)) tx("err.agent") else null
            "website" -> if (v.isNotEmpty() && OnbData.normalizeSite(v).isEmpty())
                tx("err.web") else null
            else -> null
        }
        // A validation error goes to reviewError and calls done(false) without saving.
        if (err != null) {
            _state.update { it.copy(reviewError = err) }; done(false); return
        }
        // Free-text industry → canonical name.
        val toSave = when (key) {
            "industry" -> OnbData.typeFromWords(v).ifBlank { "Other" }
            "website" -> OnbData.normalizeSite(v).ifBlank { null }
            "phone" -> OnbData.prettyPhone(v)
            else -> v.ifEmpty { null }
        }
        // The mapped value: industry via typeFromWords with an "Other" fallback, website
        // normalized, phone pretty-printed, and a blank value for other keys sent as null.
        _state.update { it.copy(reviewError = null, reviewBusy = true) }
        scope.launch {
            // Returned columns merge into the state row; done receives the outcome after that
            // update, on the scope's dispatcher.
            api.saveClient(s.accessToken, str(_state.value.row, "id"),
                mapOf(key to toSave))
                .onSuccess { patch -> _state.update { it.copy(row = it.row + patch, reviewBusy = false) } }
                .onFailure { e -> _state.update { it.copy(reviewError = e.message, reviewBusy = false) } }
                .also { done(it.isSuccess) }
        }
    }

    // ---------------- forwarding ----------------

    fun setKeepNumber(keep: Boolean) = _state.update {
        it.copy(fwd = it.fwd.copy(keepNumber = keep))
    }

    fun setFwdMode(m: OnbData.FwdMode) = _state.update {
        it.copy(fwd = it.fwd.copy(mode = m))
    }

    fun setCarrier(id: String) = _state.update {
        it.copy(fwd = it.fwd.copy(carrierId = id))
    }

    /** Her assigned number from the pending row. */
    fun herNumber(): String = str(_state.value.row, "assigned_number")

    /** The forwarding steps for the picked carrier + mode, with the dial code
     *  for CODES carriers (a template with a placeholder when no code can be
     *  built for her number). Null when no carrier is picked or it is unknown. */
    fun fwdView(): FwdView? {
        val f = _state.value.fwd
        val car = OnbData.carrier(f.carrierId ?: return null) ?: return null
        // The assigned number is used to build the dial codes.
        val her = herNumber()
        val steps = mutableListOf<String>()
        when (car.kind) {
            // A non-forwardable carrier gets one explanatory step, no code and no verify step.
            OnbData.FwdKind.NONE -> {
                // not forwardable
                steps += tx("fwd.unavailable", "carrier" to car.name)
                return FwdView("", false, steps)
            }
            // VOIP and MENU carriers get one instruction plus the verify step, and no code.
            OnbData.FwdKind.VOIP -> steps += tx("fwd.voip")
            OnbData.FwdKind.MENU -> steps += tx("fwd.menu_only", "carrier" to car.name)
            OnbData.FwdKind.CODES -> {
                when {
                    // Missed-call mode on a carrier without a missed-call code falls back to the
                    // all-calls code, or to its template with a placeholder for her number.
                    f.mode == OnbData.FwdMode.MISSED && car.missed.isEmpty() ->
                        steps += tx("fwd.landline_missed", "code" to
                            OnbData.fwdCodeFor(car, OnbData.FwdMode.ALL, her).ifBlank {
                                car.all.replace("<N>", "[" + tx("fwd.her_number") + "]")
                            })
                    f.mode == OnbData.FwdMode.MISSED && car.vm ->
                        steps += tx("fwd.vm_block")
                    f.mode == OnbData.FwdMode.MISSED ->
                        steps += tx("fwd.vm_general")
                    else -> Unit
                }
                // The off code is always listed; the other mode's off code is added only when
                // present and different, then the check code if any.
                steps += tx("fwd.off_this", "code" to OnbData.fwdOffCode(car, f.mode))
                val other = OnbData.fwdOtherOffCode(car, f.mode)
                if (other.isNotEmpty() && other != OnbData.fwdOffCode(car, f.mode)) {
                    steps += tx("fwd.off_other", "code" to other)
                }
                if (car.check.isNotEmpty()) {
                    steps += tx("fwd.check", "code" to car.check)
                }
            }
        }
        steps += tx("fwd.verify_off")
        if (car.kind != OnbData.FwdKind.CODES) return FwdView("", false, steps)
        // An empty result means no code could be built for her number.
        val code = OnbData.fwdCodeFor(car, f.mode, her)
        // Without a ready code, fall back to the template with a placeholder
        // for her number, flagged for verification.
        return if (code.isNotEmpty()) {
            FwdView(code, false, steps)
        } else {
            // The template fallback is flagged with codeIsTemplate true.
            FwdView(
                OnbData.fwdTemplate(car, f.mode).replace("<N>", "[" + tx("fwd.her_number") + "]"),
                true, steps,
            )
        }
    }

    /** Leaves the forwarding screen: a no-card trial row starts the trial
     *  pool scenario and goes on to the plan chooser; otherwise onboarding
     *  is done. */
    fun finishForwarding() {
        val s = session
        val f = _state.value.fwd
        // Decided from the state row, which trialSection() marks for a chat trial.
        val noCard = nocardTrialRow(_state.value.row)
        // The scenario is sent only with a session and a no-card trial row; the launched call is
        // not awaited.
        if (s != null && noCard) {
            scope.launch {
                api.trialPoolScenario(
                    s.accessToken, lang,
                    when {
                        // Not keeping the number means direct; otherwise the forwarding mode picks
                        // all or missed.
                        !f.keepNumber -> "direct"
                        f.mode == OnbData.FwdMode.ALL -> "all"
                        else -> "missed"
                    },
                    f.carrierId,
                )
            }
        }
        // The screen changes immediately, even without a session.
        _state.update { it.copy(
            screen = if (noCard) OnbScreen.PLAN else OnbScreen.DONE) }
    }

    /** Picks the billing cycle. */
    fun setCycle(c: Cycle) {
        // Also clears an earlier checkout error.
        _state.update { it.copy(plan = it.plan.copy(cycle = c, error = null)) }
    }

    /** Plan screen "decide later": skip payment and finish. */
    fun planLater() {
        _state.update { it.copy(screen = OnbScreen.DONE) }
    }

    /** Continue with the picked plan and finish. */
    fun planContinue() {
        _state.update { it.copy(screen = OnbScreen.DONE) }
    }

    // ── Plan and checkout ───────────────────────────────────────────────
    fun choosePlan(id: String, open: (String) -> Unit) {
        val s = session ?: return
        // A second tap while a checkout is being created is ignored.
        if (_state.value.plan.busy) return
        _state.update { it.copy(plan = it.plan.copy(chosen = id, busy = true, error = null)) }
        scope.launch {
            // Uses the cycle held in the state when the coroutine runs.
            api.checkout(s.accessToken, id, _state.value.plan.cycle)
                .onSuccess { url ->
                    _state.update { it.copy(plan = it.plan.copy(
                        busy = false, opened = true
                    )) }
                    // opened is set before the URL is handed over, so checkoutReturned() acts on
                    // the return.
                    open(url)
                }
                .onFailure { e ->
                    _state.update { it.copy(plan = it.plan.copy(
                        busy = false, error = e.message ?: tx("plan.err")
                    )) }
                }
        }
    }

    /** Back from the checkout page: mirror it for a 1.5s visual checkpoint. */
    fun checkoutReturned() {
        val s = session ?: return
        // Does nothing unless a checkout URL was opened through this controller.
        if (!_state.value.plan.opened) return
        scope.launch {
            // Mirror texts go to plan.mirrorText and mirrorSub, and the wait is 1500 ms.
            handleCheckoutReturned(s, this@OnboardingController, mirror = { k, a ->
                _state.update { it.copy(plan = it.plan.copy(mirrorText = k, mirrorSub = a)) }
            }, wait = { kotlinx.coroutines.delay(1500) })
        }
    }

    companion object {
        /** Full form validation; returns the key of the first problem, or null. */
        fun accountProblem(name: String, email: String, pw: String, pw2: String, terms: Boolean): String? = when {
            // Checks run in order and the first failure wins; e.g. a blank name reports
            // err.fullname even if the email is also bad.
            name.isBlank() -> "err.fullname"
            !OnbData.emailLooksValid(email) -> "err.email"
            // Length only: 8 characters pass and 7 fail.
            pw.length < 8 -> "err.pw_len"
            pw != pw2 -> "err.pw_match"
            !terms -> "err.terms"
            else -> null
        }

        /** The joined "English, ..." column: English first, then the picked rows
         *  in LANGUAGES order. */
        fun languagesColumn(picked: Set<String>): String =
            (listOf("English") + OnbData.LANGUAGES.map { it.row }
                .filter { it in picked }).joinToString(", ")

        /**
         * trialing, active and past_due count as subscribed; any other or missing status does not.
         */
        fun subscribed(row: Map<String, Any?>): Boolean =
            str(row, "subscription_status") in setOf("trialing", "active", "past_due")

        /**
         * Needs all three: trial_via chat, trial_status active or ended, and no subscription.
         */
        fun nocardTrialRow(row: Map<String, Any?>): Boolean =
            str(row, "trial_via") == "chat" &&
                str(row, "trial_status") in setOf("active", "ended") &&
                !subscribed(row)

        /**
         * After trimming, one letter then up to 29 letters, spaces, dots, apostrophes or hyphens,
         * so 1 to 30 characters; "Ann-Marie" passes, while "3Ann" and a 31-letter name fail.
         */
        fun nameOk(s: String): Boolean =
            s.trim().matches(Regex("^[\\p{L}][\\p{L} .'-]{0,29}$"))
    }

    /**
     * lines are the steps to show; code is empty for carriers without dial codes.
     */
    data class FwdView(val code: String, val codeIsTemplate: Boolean, val lines: List<String>)
}

/**
 * Re-reads the client row after returning from checkout, merges it into the
 * state and, when the row shows a subscription, stores the row's plan.
 */
suspend fun OnboardingController.checkoutReturned(session: OnbSession) {
    // A blank userId is resolved with whoAmI; a failure gives a blank id and the function returns.
    val uid = session.userId.ifBlank {
        api.whoAmI(session.accessToken).getOrNull()?.first ?: ""
    }
    if (uid.isBlank()) return
    // A failed lookup leaves the state unchanged.
    val row = api.findClientRow(session.accessToken, uid).getOrNull() ?: return
    // Fetched columns overwrite those in the state row.
    _state.update { it.copy(row = it.row + row) }
    // paidPlan is set only when the row shows a subscription; otherwise the earlier value stays.
    if (OnboardingController.subscribed(row)) {
        _state.update { s -> s.copy(plan = s.plan.copy(busy = false, paidPlan = row.str("plan"))) }
    }
}

/**
 * Back from checkout: shows the plan being confirmed, waits, re-reads the row, then shows the
 * plan the row holds, or clears the notice when it holds none.
 */
suspend fun handleCheckoutReturned(s: OnbSession, c: OnboardingController, mirror: (String, String) -> Unit, wait: suspend () -> Unit) {
    // Read before the wait, so the language and chosen plan shown are those at return time.
    val st = c.state.value
    // Falls back to the raw id when the config has no such plan.
    fun name(id: String) = AppConfigHolder.current.plan(id)?.name ?: id
    mirror(name(st.plan.chosen), OnbText.t(st.lang, "plan.opened"))
    wait()
    // Calls the extension that takes a session, not the member with no arguments.
    c.checkoutReturned(s)
    val paid = c.state.value.plan.paidPlan
    // A blank paid plan clears both texts; otherwise plan.done shows with the plan name.
    mirror(if (paid.isBlank()) "" else OnbText.t(st.lang, "plan.done", mapOf("plan" to name(paid))), "")
}
