/*
 * Draws the onboarding in Jetpack Compose from the controller's state flow. OnboardingRoot
 * collects OnbState, shows a top row with an optional back caret, the chat title and one button
 * per language, then chooses one screen body from st.screen. User actions go back to
 * OnboardingController methods or the OnbPlatform callbacks. The screens keep only transient field
 * text and edit flags in remember state; errors, busy flags, chat lines, prompts and plan progress
 * all come from the controller's state. Strings come from OnbText.t using the current language and
 * a map of placeholders. PlanSheet takes plain values and callbacks instead of the controller, and
 * small private helpers give every page the same spacing, type and buttons.
 */
package com.example.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The onboarding palette, shared with the plan sheet host. */
object OnbColors {
    /**
     * Bg is the page background and also the fill of forwarding choices that are not selected.
     */
    val Bg = Color(0xFFF6F4EF)
    val ink = Color(0xFF1C1B1F)
    val dim = Color(0xFF6A6870)
    /**
     * card fills chat bubbles from MUSE, the cards under them, plan cards and selected forwarding
     * choices.
     */
    val card = Color(0xFFFFFFFF)
    /**
     * accent marks the current language, the user's bubbles, selected choice headings, the popular
     * badge and confirmations.
     */
    val accent = Color(0xFF3B5BDB)
    val error = Color(0xFFB3261E)
}

/** The onboarding screens, one per [OnbScreen], over [controller]'s state. */
@Composable
fun OnboardingRoot(controller: OnboardingController, platform: OnbPlatform, onBackToWelcome: () -> Unit, onContinue: () -> Unit) {
    // collectAsState recomposes this tree whenever the controller publishes a new state.
    val st by controller.state.collectAsState()
    // t closes over st.lang, so a language change re-renders every string on the next state.
    val t = { key: String, vars: Map<String, String> -> OnbText.t(st.lang, key, vars) }
    Column(Modifier.fillMaxSize().background(OnbColors.Bg).safeDrawingPadding().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only CREATE_ACCOUNT and CHAT show a back caret. The first goes back through the
            // controller; the second leaves through onBackToWelcome.
            when (st.screen) {
                OnbScreen.CREATE_ACCOUNT -> BackCaret { controller.backToWelcome() }
                OnbScreen.CHAT -> BackCaret(onBackToWelcome)
                else -> Unit
            }
            if (st.screen == OnbScreen.CHAT) {
                Text(t("top.title", emptyMap()), color = OnbColors.ink, fontWeight = FontWeight.Bold)
                // Progress appears only once part is above zero; for example, part 2 fills n with
                // '2'.
                if (st.part > 0) Text("  " + t("top.progress", mapOf("n" to st.part.toString())), color = OnbColors.dim, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            // One button per Lang entry. The current language is drawn in accent, and tags use the
            // lowercased name, for example onb_lang_fr.
            Lang.entries.forEach { l ->
                TextButton({ controller.setLang(l) }, Modifier.testTag("onb_lang_${l.name.lowercase()}")) {
                    Text(l.name, color = if (l == st.lang) OnbColors.accent else OnbColors.dim)
                }
            }
        }
        when (st.screen) {
            OnbScreen.WELCOME -> Page {
                Title(t("welcome.title", emptyMap()))
                Body(t("welcome.body", emptyMap()))
                MainButton(t("welcome.create", emptyMap()), "onb_create") { controller.openCreateAccount() }
                // Log in leaves through onBackToWelcome, the same exit used by the CHAT caret and
                // the check-email button.
                OutlinedButton(onBackToWelcome, Modifier.fillMaxWidth().testTag("onb_login")) { Text(t("welcome.login", emptyMap())) }
                Body(t("welcome.foot", emptyMap()), OnbColors.dim)
            }
            OnbScreen.CREATE_ACCOUNT -> CreateAccount(st, controller, platform, onBackToWelcome, t)
            OnbScreen.CHECK_EMAIL -> Page {
                Title(t("confirm.h", emptyMap()))
                Body(t("confirm.p", mapOf("email" to st.confirmEmail)))
                MainButton(t("confirm.login", emptyMap()), "onb_confirm_login", onClick = onBackToWelcome)
            }
            OnbScreen.CHAT -> Chat(st, controller, onBackToWelcome, t)
            OnbScreen.REVIEW -> Review(st, controller, t)
            OnbScreen.FORWARDING -> Forwarding(st, controller, platform, t)
            // The plan config comes from AppConfigHolder.current, and the plan state and trial
            // clock from st. Purchase passes the plan id and platform.openUrl to the controller;
            // Continue calls planContinue and Later calls planLater.
            OnbScreen.PLAN -> PlanSheet(
                lang = st.lang, cfg = AppConfigHolder.current, st = st.plan, clock = st.trial,
                onPickCycle = controller::setCycle, onPurchase = { controller.choosePlan(it, platform.openUrl) },
                onRestore = controller::planContinue, onClose = controller::planLater,
            )
            OnbScreen.DONE -> Page {
                // With no trial, or an inactive one, the saved wording is used and a missing
                // trial's limit shows as 0.
                val on = st.trial?.active == true
                Title(t(if (on) "done.h" else "done.h_saved", emptyMap()))
                Body(t(if (on) "done.p" else "done.p_saved", mapOf("min" to (st.trial?.limit ?: 0).toString())))
                TextButton({ platform.openUrl(AppConfigHolder.current.link("manage")) }) { Text(t("done.manage", emptyMap())) }
                MainButton(t("done.go", emptyMap()), "onb_done_go", onClick = onContinue)
            }
        }
    }
}

@Composable
private fun BackCaret(onClick: () -> Unit) {
    TextButton(onClick, Modifier.testTag("onb_back")) {
        // ‹ carat mince
        Text(
            text = "‹",
            color = OnbColors.ink,
            fontSize = 26.sp,
        )
    }
}

@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)

@Composable
private fun Title(s: String) = Text(s, color = OnbColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Body(s: String, color: Color = OnbColors.ink) = Text(s, color = color, fontSize = 15.sp)

@Composable
private fun MainButton(s: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = enabled) { Text(s) }

@Composable
private fun Field(label: String, value: String, tag: String, placeholder: String = "", secret: Boolean = false, tel: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) },
        placeholder = { Text(placeholder) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else if (tel) KeyboardType.Phone else KeyboardType.Text),
    )

@Composable
private fun Tick(checked: Boolean, tag: String, text: String, sub: String? = null, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, Modifier.testTag(tag))
        Column { Body(text); sub?.let { Body(it, OnbColors.dim) } }
    }

@Composable
private fun CreateAccount(st: OnbState, c: OnboardingController, platform: OnbPlatform, onLogIn: () -> Unit, t: (String, Map<String, String>) -> String) = Page {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf(st.email) }
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    var terms by remember { mutableStateOf(false) }
    var sms by remember { mutableStateOf(false) }
    Title(t("acc.title", emptyMap()))
    Body(t("acc.sub", emptyMap()), OnbColors.dim)
    Field(t("acc.name", emptyMap()), name, "onb_name") { name = it }
    Field(t("acc.email", emptyMap()), email, "onb_email", t("acc.email_ph", emptyMap())) { email = it }
    Field(t("acc.pass", emptyMap()), pw, "onb_pass", t("acc.pass_ph", emptyMap()), secret = true) { pw = it }
    Field(t("acc.pass2", emptyMap()), pw2, "onb_pass2", secret = true) { pw2 = it }
    Tick(terms, "onb_terms", t("acc.terms", emptyMap())) { terms = it }
    TextButton(platform.openTerms) { Text(t("acc.terms_link", emptyMap())) }
    Tick(sms, "onb_sms", t("acc.sms", emptyMap()), t("acc.sms_dim", emptyMap())) { sms = it }
    // Errors shown here come from st.accountError in the controller's state, not from local
    // checks.
    st.accountError?.let { Text(it, Modifier.testTag("onb_account_error"), color = OnbColors.error) }
    // While accountBusy is set, the button is disabled and shows the busy label, so further taps
    // do nothing until the controller clears it.
    MainButton(t(if (st.accountBusy) "acc.busy" else "acc.go", emptyMap()), "onb_create_account", !st.accountBusy) {
        c.createAccount(name, email, pw, pw2, terms, sms)
    }
    TextButton(onLogIn) { Text(t("acc.have", emptyMap())) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chat(st: OnbState, c: OnboardingController, onLogIn: () -> Unit, t: (String, Map<String, String>) -> String) = Column {
    // The bar appears only for an active or ended trial. An ended trial shows just the ended
    // heading, because the concatenation belongs to the else branch. Otherwise it shows free ·
    // days · minutes, with tb.day when daysLeft is 1 and tb.days otherwise.
    st.trial?.takeIf { it.active || it.ended }?.let { k ->
        Text(
            if (k.ended) t("tb.ended_h", emptyMap()) else t("tb.free", emptyMap()) + " · " +
                (if (k.daysLeft == 1) t("tb.day", emptyMap()) else t("tb.days", mapOf("n" to k.daysLeft.toString()))) + " · " +
                t("tb.minutes", mapOf("used" to k.minutesUsed.toString(), "limit" to k.limit.toString())),
            Modifier.testTag("onb_trial_bar"), color = OnbColors.dim, fontSize = 13.sp,
        )
    }
    val list = rememberLazyListState()
    // Keyed on the line count, so each added line scrolls to the last item; editing a line in
    // place does not scroll.
    LaunchedEffect(st.lines.size) { if (st.lines.isNotEmpty()) list.animateScrollToItem(st.lines.size - 1) }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lines are keyed by id so existing items keep their place when new lines arrive.
        items(st.lines, key = { it.id }) { l -> Bubble(l, onLogIn, t) }
        if (st.typing) item { Text(t("typing", emptyMap()) + "…", color = OnbColors.dim, fontSize = 13.sp) }
    }
    // With no prompt, the chips and input are skipped by returning early from the Column lambda.
    val p = st.prompt ?: return@Column
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        p.chips.forEach { ch ->
            val on = ch.primary || ch.value in p.selected
            val tag = Modifier.testTag("onb_chip_${ch.value}")
            if (on) Button({ c.choose(ch.value) }, tag) { Text(ch.label) } else OutlinedButton({ c.choose(ch.value) }, tag) { Text(ch.label) }
        }
        if (p.declaration) Button({ c.declare() }, Modifier.testTag("onb_declare")) { Text(t("decl.go", emptyMap())) }
    }
    // Prompts without input stop after the chips.
    if (!p.input) return@Column
    // remember(p) clears the typed text whenever the prompt object changes, so each new question
    // starts empty.
    var text by remember(p) { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text, { text = it }, Modifier.weight(1f).testTag("onb_chat_input"),
            placeholder = { Text(p.placeholder.ifBlank { t("your_answer", emptyMap()) }) },
            isError = p.error != null, supportingText = p.error?.let { e -> { Text(e) } },
            keyboardOptions = KeyboardOptions(keyboardType = if (p.keyboard == "tel") KeyboardType.Phone else KeyboardType.Text),
        )
        // The raw text goes to type and the field is cleared at once, even when the text is blank.
        Button({ c.type(text); text = "" }, Modifier.padding(start = 8.dp).testTag("onb_send")) { Text(t("send", emptyMap())) }
    }
}

@Composable
private fun Bubble(l: ChatLine, onLogIn: () -> Unit, t: (String, Map<String, String>) -> String) {
    // MUSE lines sit on the left in card colour; the user's lines sit on the right in accent with
    // white text. An error line from MUSE is drawn in the error colour.
    val muse = l.from == From.MUSE
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (muse) Alignment.Start else Alignment.End) {
        // Blank text skips the bubble, so a line can carry only a card.
        if (l.text.isNotBlank()) Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (!muse) OnbColors.accent else OnbColors.card,
        ) {
            Text(l.text, Modifier.padding(10.dp), color = if (!muse) Color.White else if (l.error) OnbColors.error else OnbColors.ink)
        }
        l.card?.let { card ->
            Surface(Modifier.fillMaxWidth().padding(top = 6.dp), RoundedCornerShape(14.dp), OnbColors.card) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (card) {
                        is ChatCard.Starter -> { Body(t("starter.lbl", emptyMap()), OnbColors.dim); Body(card.text) }
                        is ChatCard.Declaration -> { Body(card.text); if (card.confirmed) Body("✓ " + t("decl.said", emptyMap()), OnbColors.accent) }
                        is ChatCard.Number -> {
                            // The tag and the fallback note both switch on live.
                            Body(t(if (card.live) "num.tag_live" else "num.tag", emptyMap()), OnbColors.dim)
                            Body(t("num.lbl", emptyMap()))
                            // A blank number shows a slot placeholder in its place.
                            Text(card.number.ifBlank { t("num.slot", emptyMap()) }, Modifier.testTag("onb_number"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            // A blank area code gets its own wording instead of an empty
                            // placeholder.
                            Body(if (card.areaCode.isBlank()) t("num.area_none", emptyMap()) else t("num.area", mapOf("ac" to card.areaCode)), OnbColors.dim)
                            // A server notice, when present, replaces the default note.
                            Body(card.notice.ifBlank { t(if (card.live) "num.note_live" else "num.note", emptyMap()) }, OnbColors.dim)
                        }
                        is ChatCard.Script -> { Text(card.greeting, fontWeight = FontWeight.Bold); Body(card.script) }
                        is ChatCard.Services -> Body(card.text)
                        is ChatCard.Refused -> {
                            Body(card.message)
                            // A refused card offers a login button that leaves through the same
                            // onLogIn callback as the welcome screen.
                            OutlinedButton(onLogIn, Modifier.testTag("onb_refused_login")) { Text(t("c.login_now", emptyMap())) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Review(st: OnbState, c: OnboardingController, t: (String, Map<String, String>) -> String) = Page {
    // editing holds the key of the one row open for edit, or null. text holds the value being
    // typed.
    var editing by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    Title(t("rev.title", emptyMap()))
    Body(t("rev.sub", emptyMap()), OnbColors.dim)
    c.reviewRows().forEach { r ->
        Column(Modifier.fillMaxWidth().testTag("onb_review_${r.key}").clickable(r.editable && editing == null) { editing = r.key; text = str(st.row, r.key) }) {
            Body(r.label, OnbColors.dim)
            if (editing != r.key) Body(r.value) else {
                Field(r.label, text, "onb_review_input") { text = it }
                st.reviewError?.let { Text(it, color = OnbColors.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The row closes only when the controller reports ok; otherwise it stays open
                    // with reviewError below it. Save is disabled while reviewBusy is set.
                    Button({ c.saveField(r.key, text) { ok -> if (ok) editing = null } }, Modifier.testTag("onb_review_save"), enabled = !st.reviewBusy) { Text(t("rev.save", emptyMap())) }
                    OutlinedButton({ editing = null }) { Text(t("rev.cancel", emptyMap())) }
                }
            }
        }
    }
    // Continue goes to forwarding even while a row is open; unsaved text is dropped.
    MainButton(t("rev.continue", emptyMap()), "onb_review_continue") { c.toForwarding() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Forwarding(st: OnbState, c: OnboardingController, platform: OnbPlatform, t: (String, Map<String, String>) -> String) = Page {
    var copied by remember { mutableStateOf(false) }
    Title(t("fwd.title", emptyMap()))
    Body(t("fwd.q", emptyMap()))
    @Composable
    fun Choice(on: Boolean, tag: String, head: String, sub: String, click: () -> Unit) =
        Surface(Modifier.fillMaxWidth().testTag(tag).clickable(onClick = click), RoundedCornerShape(14.dp), if (on) OnbColors.card else OnbColors.Bg) {
            Column(Modifier.padding(12.dp)) { Text(head, color = if (on) OnbColors.accent else OnbColors.ink, fontWeight = FontWeight.Bold); Body(sub, OnbColors.dim) }
        }
    Choice(st.fwd.keepNumber, "onb_fwd_keep", t("fwd.keep", emptyMap()) + " · " + t("fwd.rec", emptyMap()), t("fwd.keep_d", emptyMap())) { c.setKeepNumber(true) }
    Choice(!st.fwd.keepNumber, "onb_fwd_new", t("fwd.new", emptyMap()), t("fwd.new_d", emptyMap())) { c.setKeepNumber(false) }
    // Keeping the number shows mode, carrier and code. Taking a new number shows only that number,
    // or a note while it is still blank.
    if (st.fwd.keepNumber) {
        Choice(st.fwd.mode == OnbData.FwdMode.MISSED, "onb_fwd_missed", t("fwd.missed", emptyMap()), t("fwd.missed_d", emptyMap())) { c.setFwdMode(OnbData.FwdMode.MISSED) }
        Choice(st.fwd.mode == OnbData.FwdMode.ALL, "onb_fwd_all", t("fwd.all", emptyMap()), t("fwd.all_d", emptyMap())) { c.setFwdMode(OnbData.FwdMode.ALL) }
        Body(t("fwd.carrier_q", emptyMap()))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OnbData.CARRIERS.forEach { car ->
                val tag = Modifier.testTag("onb_carrier_${car.id}")
                // The selected carrier's button does nothing. Choosing another carrier resets
                // copied, so the copy label goes back to its first text.
                if (car.id == st.fwd.carrierId) Button({}, tag) { Text(car.name) } else OutlinedButton({ c.setCarrier(car.id); copied = false }, tag) { Text(car.name) }
            }
        }
        // A null view draws nothing. A blank code skips the dial block, but the view's lines still
        // show.
        c.fwdView()?.let { v ->
            if (v.code.isNotBlank()) {
                Body(t("fwd.dial_h", emptyMap()), OnbColors.dim)
                Text(v.code, Modifier.testTag("onb_fwd_code"), color = OnbColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (v.codeIsTemplate) Body(t("fwd.no_number", emptyMap()), OnbColors.dim)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When the code is a template, the dial button is hidden and a note is shown;
                    // copy stays available.
                    if (!v.codeIsTemplate) Button({ platform.dial(v.code) }, Modifier.testTag("onb_fwd_dial")) { Text(t("fwd.dial", emptyMap())) }
                    OutlinedButton({ platform.copyCode(v.code); copied = true }, Modifier.testTag("onb_fwd_copy")) {
                        Text(t(if (copied) "fwd.copied" else "fwd.copy", emptyMap()))
                    }
                }
                Body(t("fwd.off_h", emptyMap()), OnbColors.dim)
            }
            v.lines.forEach { Body(it) }
        }
    } else if (c.herNumber().isBlank()) Body(t("fwd.new_note", emptyMap()), OnbColors.dim)
    else Text(OnbData.prettyPhone(c.herNumber()), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    MainButton(t("fwd.continue", emptyMap()), "onb_fwd_continue") { c.finishForwarding() }
}

/** Plans and cycles to pick from, the trial's extras and the checkout's progress. */
@Composable
fun PlanSheet(
    lang: Lang, cfg: AppConfig, st: PlanState, clock: TrialClock?,
    onPickCycle: (Cycle) -> Unit, onPurchase: (String) -> Unit, onRestore: () -> Unit, onClose: () -> Unit,
) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // This local t takes pairs and turns them into the map OnbText.t expects.
    fun t(key: String, vararg v: Pair<String, String>) = OnbText.t(lang, key, v.toMap())
    // Two decimals in the default locale's format, so 19.5 becomes $19.50.
    fun money(d: Double) = "$" + "%.2f".format(d)
    Title(t("plan.title"))
    Body(
        when {
            // The subtitle shows days left for an active trial, ended wording for an ended one,
            // and otherwise the no-trial text.
            clock?.active == true -> t("plan.sub", "days" to clock.daysLeft.toString())
            clock?.ended == true -> t("plan.sub_ended")
            else -> t("plan.sub_off")
        }, OnbColors.dim,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Cycle.entries.forEach { cy ->
            val label = t(if (cy == Cycle.ANNUAL) "plan.annual" else "plan.monthly")
            val tag = Modifier.testTag("plan_cycle_${cy.wire}")
            // The current cycle's button does nothing; the others report their cycle through
            // onPickCycle.
            if (cy == st.cycle) Button({}, tag) { Text(label) } else OutlinedButton({ onPickCycle(cy) }, tag) { Text(label) }
        }
    }
    cfg.plans.forEach { p ->
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), OnbColors.card) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row { Text(p.name, color = OnbColors.ink, fontWeight = FontWeight.Bold); if (p.popular) Text("  " + t("plan.popular"), color = OnbColors.accent) }
                Body(p.tagline(lang), OnbColors.dim)
                // p.price gives the per-month figure for the chosen cycle, and the annual cycle
                // adds the yearly total below it.
                Text(money(p.price(st.cycle)) + t("plan.per_mo"), color = OnbColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (st.cycle == Cycle.ANNUAL) Body(t("plan.per_yr", "a" to money(p.annual)), OnbColors.dim)
                Body(t("plan.calls", "n" to p.calls.toString()))
                if (p.adds(lang).isNotEmpty()) Body(t("plan.adds_h", "plan" to p.name), OnbColors.dim)
                p.adds(lang).forEach { Body("• $it") }
                // Every choose button is disabled while a checkout is busy.
                MainButton(t("plan.choose", "plan" to p.name), "plan_choose_${p.id}", !st.busy) { onPurchase(p.id) }
            }
        }
    }
    Body(t("plan.every_h"), OnbColors.dim)
    cfg.everyPlan(lang).forEach { Body("• $it") }
    // Shown only with a trial clock and a non-empty list. An entry with plan 'paid' uses the
    // generic line; any other entry looks up the plan's name and falls back to the raw id.
    if (clock != null && cfg.trial.paidOnly.isNotEmpty()) {
        Body(t("plan.pkg_h"), OnbColors.dim)
        Body(t("plan.pkg_sub"))
        cfg.trial.paidOnly.forEach { po ->
            Body("• " + if (po.plan == "paid") t("plan.pkg_paid", "feature" to po.feature(lang))
                else t("plan.pkg_plan", "feature" to po.feature(lang), "plan" to (cfg.plan(po.plan)?.name ?: po.plan)))
        }
    }
    Body(t("plan.tax") + " " + t("plan.overage", "rate" to "%.2f".format(cfg.overagePerMin)), OnbColors.dim)
    // Status priority runs busy, then error, then mirror text with its sub on a second line, then
    // a paid plan, then an opened checkout. When none applies, no status line is drawn.
    val status = when {
        st.busy -> t("plan.busy")
        st.error != null -> st.error
        st.mirrorText.isNotBlank() -> st.mirrorText + if (st.mirrorSub.isBlank()) "" else "\n" + st.mirrorSub
        st.paidPlan.isNotBlank() -> t("plan.done", "plan" to (cfg.plan(st.paidPlan)?.name ?: st.paidPlan))
        st.opened -> t("plan.opened")
        else -> null
    }
    status?.let { Text(it, Modifier.testTag("plan_status"), color = if (st.error != null) OnbColors.error else OnbColors.ink) }
    // Continue appears only once a checkout has opened or a plan is paid.
    if (st.opened || st.paidPlan.isNotBlank()) MainButton(t("plan.continue"), "plan_continue", onClick = onRestore)
    OutlinedButton(onClose, Modifier.fillMaxWidth().testTag("plan_later")) { Text(t("plan.later")) }
}
