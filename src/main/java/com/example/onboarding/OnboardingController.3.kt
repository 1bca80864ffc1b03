package com.example.onboarding

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class OnboardingController {

    private val api: OnboardingApi

    private val _state: MutableStateFlow<OnbState>

    // awaited by the conversation until the declaration is accepted
    private var declared: CompletableDeferred<Unit>? = null

    private var session: OnbSession? = null

    private val answers: LinkedHashMap<String, String>
    private val deviceZone: String

    private suspend fun conversation() {
        // Without a session the conversation ends at once and nothing is asked or saved.
        val sess = session ?: return
        var accessToken = sess.accessToken

        muse(tx("hi"))

        // resolve the user id from the access token when the session lacks one
        var userId = sess.userId
        if (userId.isBlank()) {
            // If the lookup fails, userId stays blank, the client-row load below is skipped and a
            // new row is created with a blank user id; the session email is replaced only when it
            // was blank.
            api.whoAmI(accessToken).onSuccess { (uid, resolvedEmail) ->
                userId = uid
                session = sess.copy(email = sess.email.ifBlank { resolvedEmail }, userId = uid)
            }
        }

        // load the existing client row, if there is one
        if (userId.isNotBlank()) {
            api.findClientRow(accessToken, userId).getOrNull()?.let { existing ->
                _state.update { it.copy(clientRow = existing) }
            }
        }

        val terms = trialTerms()

        part(1)
        var bizName = row("business")
        var industry = row("industry")
        var phone = row("phone")
        var site = row("website")
        // A stored row id means an existing client: the website question and the declaration are
        // skipped, and only changed fields are written.
        val isEdit = row("id").isNotBlank()

        if (bizName.isBlank()) {
            muse(tx("q.name"))
            val a = ask(Prompt(ph = tx("ph.name")))
            bizName = when (a) { is Ans.Typed -> a.text; is Ans.Picked -> a.value; else -> "" }
        }

        if (industry.isBlank()) {
            muse(tx("q.type"))
            val chips = OnbData.COMMON_INDUSTRIES.map { k -> Chip(k, OnbData.industryLabel(k, lang)) } +
                Chip("Other", tx("c.other"))
            val a = ask(Prompt(chips = chips, ph = tx("ph.type")))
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
            while (true) {
                // Any answer that is not typed counts as blank, so the loop repeats until a number
                // passes nanp10; the stored form is the prettified one.
                val a = ask(Prompt(ph = tx("ph.phone"), inputError = err, inputKind = "tel")) as? Ans.Typed
                val raw = a?.text ?: ""
                if (raw.isBlank()) { err = tx("err.phone"); continue }
                if (OnbData.nanp10(raw).isEmpty()) {
                    err = tx("err.phone_bad"); muse(err, null, true)
                    continue
                }
                phone = OnbData.prettyPhone(raw)
                break
            }
        }

        // The website of the business
        if (!isEdit && site.isBlank()) {
            muse(tx("q.web"))
            var err: String? = null
            while (true) {
                val a = ask(Prompt(chips = listOf(Chip("none", tx("c.noweb"))), ph = tx("ph.web"), inputError = err))
                if (a is Ans.Picked) { site = ""; break }
                val norm = OnbData.normalizeSite((a as Ans.Typed).text)
                if (norm.isEmpty()) { err = tx("err.web"); muse(err, null, true); continue }
                site = norm; break
            }
        }

        // existing client: write back only the fields filled or changed here
        if (isEdit) {
            val changed = buildMap {
                // Business and industry are written only when the stored value was blank; phone is
                // written whenever it differs from the stored text, including formatting
                // differences.
                if (row("business").isBlank()) put("business", bizName)
                if (row("industry").isBlank()) put("industry", industry)
                if (row("phone") != phone) put("phone", phone)
            }
            if (changed.isNotEmpty()) save(changed)
        } else {
            // wait for the declaration to be accepted before the first write
            val declRecord = CompletableDeferred<Unit>()
            // Published before the card is shown so the accept handler can complete it; the
            // conversation stays suspended until then.
            declared = declRecord
            muse(tx("q.decl"), ChatCard.Declaration(tx("decl"), false))
            _state.update { it.copy(prompt = Prompt(textInput = false, declaration = true)) }
            declRecord.await()
            api.recordDeclaration(accessToken, lang)

            // first write of the client row, retried until it succeeds
            val record = api.firstRow(userId, session?.email ?: sess.email, bizName, industry, phone, site, lang) +
                ("timezone" to OnbData.timezoneFor(phone, deviceZone))
            var created = working(tx("saving")) { api.insertClientRow(accessToken, record) }
            // There is no retry limit: each failure shows the error, waits for a retry tap and
            // resends the same record.
            while (created.isFailure) {
                muse(tx("save.err", "why" to (created.exceptionOrNull()?.message ?: "")), null, true)
                ask(Prompt(chips = listOf(Chip("retry", tx("c.retry"), primary = true)), textInput = false))
                created = working(tx("saving")) { api.insertClientRow(accessToken, record) }
            }
            val started = created.getOrThrow()
            _state.update { it.copy(clientRow = started) }
        }

        // the site read fills what it can; its hours are offered as a choice below
        var besites = ""
        // Runs only when knowledge is still empty; otherwise besites stays blank and no "site"
        // hours chip is offered.
        if (site.isNotBlank() && row("knowledge").isBlank()) {
            val read = working(tx("w.read")) { api.readSite(site) }
            if (read == null) {
                muse(tx("read.failed"))
            } else if (read.empty) {
                muse(tx("read.nothing"))
            } else {
                muse(tx("read.ok"))
                besites = read.hours
                val patch = buildMap<String, Any?> {
                    if (!read.knowledge.isNullOrBlank()) put("knowledge", read.knowledge)
                    // Scraped details never overwrite stored details.
                    if (!read.details.isNullOrBlank() && row("details").isBlank()) put("details", read.details)
                }
                if (patch.isNotEmpty()) save(patch)
            }
        }

        part(2)
        trialSection(terms)

        part(3)
        if (row("hours").isBlank()) {
            muse(tx("q.hours"))
            val opts = buildList {
                if (besites.isNotBlank()) add(Chip("site", besites, primary = true))
                add(Chip("Mon–Fri 8:00 AM–6:00 PM · Sat–Sun Closed", tx("c.h_week")))
                add(Chip("Mon–Fri 8:00 AM–6:00 PM · Sat–Sun 9:00 AM–5:00 PM", tx("c.h_wkend")))
                add(Chip("24/7", tx("c.h_24")))
            }
            val a = ask(Prompt(chips = opts, ph = tx("ph.hours")))
            // The "site" chip stands for the scraped hours text; other chips store their own
            // value, and typed text is stored as entered.
            val hColumn = when (a) { is Ans.Picked -> if (a.value == "site") besites else a.value; is Ans.Typed -> a.text; else -> "" }
            if (hColumn.isNotBlank()) save(mapOf("hours" to hColumn))
        }

        // Read after the site patch, so scraped details are shown here for confirmation.
        val readDetails = row("details")
        val sa = if (readDetails.isNullOrBlank()) {
            muse(tx("q.services"))
            ask(Prompt(chips = listOf(Chip("skip", tx("c.skip"))), ph = tx("ph.services")))
        } else {
            muse(tx("q.services_read"), ChatCard.Services(readDetails))
            ask(Prompt(chips = listOf(Chip("ok", tx("c.looks_right"), primary = true)), ph = tx("ph.services")))
        }
        // only a typed answer replaces the details
        if (sa is Ans.Typed) save(mapOf("details" to sa.text))

        part(4)
        starterSection()
        typeQuestionsSection()

        part(5)
        muse(tx("q.lang"))
        // Stored languages are comma-separated; a blank column gives a set holding only "", which
        // matches no language.
        val pickedLangs = row("languages").split(",").map { it.trim() }.toSet()
        val langAnswer = ask(Prompt(
            chips = OnbData.LANGUAGES.map { Chip(it.row, it.label) } + Chip("__done", tx("c.done"), primary = true),
            textInput = false,
            multi = true,
            selected = OnbData.LANGUAGES.map { it.row }.filter { it in pickedLangs }.toSet(), // languages already stored
        ))
        // A non-multi answer saves an empty language set.
        val langs = if (langAnswer is Ans.Many) langAnswer.values else emptySet()
        save(mapOf("languages" to languagesColumn(langs)))

        part(6)
        nameSection()

        part(7)
        muse(tx("q.never"))
        // The stored industry wins over the local one.
        val nIndustry = row("industry").ifBlank { industry }
        val nPool = OnbData.neverOptions(nIndustry)
        val nAns = ask(Prompt(
            chips = nPool.map { (v, l) -> Chip(v, l) } + Chip("__done", tx("c.done"), primary = true),
            textInput = false,
            multi = true,
            selected = setOfNotNull(nPool.firstOrNull()?.first),
        ))
        val picked = if (nAns is Ans.Many) nAns.values else emptySet()
        // Kept in option order and joined with "; "; this goes into answers and is not saved here.
        answers["never"] = nPool.map { it.first }.filter { it in picked }.joinToString("; ")

        part(8)
        typeQuestionsSection(dna = true)

        scriptLoop()

        muse(tx("chat.done"))
        ask(Prompt(chips = listOf(Chip("review", tx("c.review"), primary = true)), textInput = false))
        _state.update { it.copy(screen = OnbScreen.REVIEW) }
    }
}
