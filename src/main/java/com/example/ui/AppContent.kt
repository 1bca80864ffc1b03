/*
 * Decides the app's top-level screen from the view model's state and hosts the signed-in
 * workspace. AppContent collects the state and walks an ordered chain of gates: signed-out
 * onboarding, plain sign-in, setup onboarding, then the trial wall. It returns early at the first
 * gate that matches, but the plan sheet dialog is emitted before the wall check so it can sit
 * above it. Past the gates it resolves the tab, derives badge counts and hands everything to
 * mainContent, which lays out the bars, the screen chosen by ScreenFor, the notice banner and each
 * dialog whose state flag or field is set. User actions go back only as calls on AppViewModel,
 * often through thin wrappers, and the next emitted state redraws the tree.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.example.BuildConfig
import com.example.model.AppNotice
import com.example.model.Appearance
import com.example.model.AppointmentItem
import com.example.model.NeedsYouItem
import com.example.model.NoticeKind
import com.example.model.VoiceTone
import com.example.model.needsYou
import com.example.onboarding.AppConfigHolder
import com.example.onboarding.OnbColors
import com.example.onboarding.OnbSession
import com.example.onboarding.PlanSheet
import com.example.ui.components.formatWorkingDays
import com.example.ui.dialogs.AddAppointmentDialog
import com.example.ui.dialogs.AppointmentDetailDialog
import com.example.ui.dialogs.BusinessDetailsDialog
import com.example.ui.dialogs.CalendarSyncDialog
import com.example.ui.dialogs.CallDetailDialog
import com.example.ui.dialogs.CallForwardingDialog
import com.example.ui.dialogs.FollowUpTimeDialog
import com.example.ui.dialogs.SignInDialog
import com.example.ui.dialogs.SimulatedCallDialog
import com.example.ui.dialogs.TalkToCourtneyDialog
import com.example.ui.dialogs.VoiceConfigurationDialog
import com.example.ui.screens.BookingsScreen
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.ChatbotScreen
import com.example.ui.screens.CourtneyScreen
import com.example.ui.screens.IntegrationsScreen
import com.example.ui.screens.LeadsScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.MuseScreen
import com.example.ui.screens.OutboundScreen
import com.example.ui.screens.ReviewsScreen
import com.example.ui.screens.SetupScreen
import com.example.ui.screens.TrialWallScreen
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.v2.AccountScreen
import com.example.ui.v2.HomeV2Screen
import com.example.ui.v2.InsightsScreen
import com.example.ui.v2.MenuScreen
import com.example.ui.v2.TextsScreen
import com.example.ui.v2.V2BottomBar
import com.example.ui.v2.V2Rail
import com.example.ui.v2.V2SubHeader
import com.example.ui.v2.V2TopBar
import com.example.ui.v2.slotOf
import com.example.ui.v2.v2
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import com.example.viewmodel.backTarget
import com.example.viewmodel.requestPasswordReset
import com.example.viewmodel.tabAllowed
import kotlinx.coroutines.delay

// Maps each navigation tab to its subtitle text; tabs without one get an empty subtitle.
private fun subTitle(tab: NavigationTab): String = when (tab) {
    // The result also acts as a switch: mainContent shows V2SubHeader only when this string is
    // non-empty, so giving a tab a label here also gives that tab a back header.
    NavigationTab.COURTNEY -> "Receptionist"
    NavigationTab.SETUP -> "Setup"
    NavigationTab.INTEGRATIONS -> "Integrations"
    NavigationTab.OUTBOUND -> "Callbacks"
    NavigationTab.REVIEWS -> "Review requests"
    NavigationTab.CHATBOT -> "Website chatbot"
    NavigationTab.MENU -> "Menu"
    NavigationTab.ACCOUNT -> "Account"
    NavigationTab.INSIGHTS -> "Insights"
    else -> ""
}

// The AppContent composable picks between sign-in, onboarding, plan sheet, trial wall
// and the main content according to the current app state.
@Composable
fun AppContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // collectAsState turns the view model's state into Compose state, so every emission recomposes
    // this function and re-runs the gate chain below from the top.
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on the notice's stamp, not on whether a notice exists. A notice with a new stamp
    // restarts the effect and cancels the pending delay, so it gets its own full wait before
    // clearNotice. Clearing the notice also changes the key, which is why the effect checks for
    // null first and then does nothing.
    LaunchedEffect(uiState.notice?.stamp) {
        if (uiState.notice != null) {
            // 2600 ms, so a banner stays up about 2.6 seconds unless a tap on it calls clearNotice
            // sooner.
            delay(2600L)
            viewModel.clearNotice()
        }
    }
    // Set when the user chooses to stay signed out. Saved, so it survives rotation.
    var skipped by rememberSaveable { mutableStateOf(false) }

    // Signed-out → the onboarding flow. Never shown in preview mode, nor once the user chose
    // to stay signed out; that case drops to the plain sign-in below.
    if (!uiState.isSignedIn && !uiState.previewMode && !skipped) {
        // Links open through the view model. Choosing to log in sets skipped, so the next
        // recomposition falls through to LoginScreen. A finished sign-up passes the onboarding
        // session to adoptOnbSession.
        SignedOutOnboarding(
            openUrl = { openExternal(viewModel, it) },
            onLogIn = { skipped = true },
            onSignedUp = { adoptOnbSession(viewModel, it) },
        )
        // While this branch is active nothing else in AppContent is composed: not the workspace
        // shell, not the plan sheet and not any dialog.
        return
    }
    // In practice this is reached only when skipped is true, because the branch above takes every
    // other signed-out, non-preview case.
    if (!uiState.isSignedIn && !uiState.previewMode) {
        // System back from the sign-in screen returns to the onboarding flow.
        BackHandler { skipped = false }
        // Pure sign-in — fresh sign-in AND "stay signed out". Recovery lives INSIDE LoginScreen.
        LoginScreen(
            isLoading = uiState.isSigningIn,
            errorMessage = uiState.signInError,
            onSignIn = { email, pw -> signInWithEmail(viewModel, email, pw) },
            onPreview = { enterPreview(viewModel) },
            showOfflineCard = uiState.offlineSessionPending,
            isRestoring = uiState.isRestoringSession,
            onRetry = { retryResume(viewModel) },
            // In-login password recovery by e-mail.
            onForgotPassword = { email -> requestReset(viewModel, email) },
            isResetSending = uiState.isRecoveringPassword,
            recoveryMessage = uiState.recoveryMessage,
            recoveryError = uiState.recoveryError,
        )
        // Returning here keeps the setup flow, plan sheet, trial wall and workspace out of
        // composition for signed-out users.
        return
    }

    // Signed-in non-preview users who still need setup get the onboarding flow in place of
    // the workspace; there is no skip. Preview mode bypasses it.
    if (uiState.isSignedIn && !uiState.previewMode && uiState.needsSetup) {
        // Created once and kept across recompositions.
        val session = remember { viewModel.onboardingSession() }
        // The flow stays up until the state reports needsSetup false, because this condition is
        // checked on each recomposition. Calling setupFinished alone does not remove it.
        ResumeOnboarding(
            session = session,
            openUrl = { openExternalLink(viewModel, it) },
            onFinished = { finishSetup(viewModel) },
        )
        return
    }

    // The plan picker overlays whichever tab is open.
    if (uiState.planSheetOpen) {
        // usePlatformDefaultWidth = false lets the sheet size itself instead of taking the
        // platform's default dialog width.
        Dialog(
            onDismissRequest = { viewModel.closePlanSheet() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The Dialog renders in its own window, so the sheet covers whatever is composed after
            // it in this function, including the trial wall that may return early below.
            planSheetContent(viewModel, uiState)
        }
    }

    // The paywall. Non-preview and fully loaded only, so neither demo data nor the loading
    // placeholder locks the workspace. A no-card trial lifts it.
    if (
        uiState.isSignedIn && !uiState.previewMode &&
        uiState.knowledgeLoaded && uiState.noSubscription && !uiState.nocardTrial
    ) {
        // This is a full replacement. The return after it skips tab resolution, the shell and
        // every workspace dialog, so only the plan sheet opened above can layer over the wall.
        TrialWallScreen(
            businessName = uiState.businessDetails.businessName,
            plans = viewModel.pricingPlans,
            planName = uiState.userProfile.planName,
            onEmailSupport = { openSupportEmail(viewModel) },
            onSignOut = { signOut(viewModel) },
        )
        return
    }

    // Resolved locally only; uiState.currentTab is not changed. For example, if currentTab is
    // CALLS but tabs no longer contains CALLS, MUSE is drawn while the state still holds CALLS.
    val tab = if (tabAllowed(uiState.currentTab, uiState.tabs)) uiState.currentTab else NavigationTab.MUSE
    // Computed HERE so HomeScreen's Calls tile never points at a vanished tab.
    val hasCallsTab = NavigationTab.CALLS in uiState.tabs
    // A tab with a back target or an open text thread takes system back for itself.
    val hasSlot = slotOf(tab) != null
    // A thread counts as open only on the TEXTS tab; an openThreadPeer left set while another tab
    // is shown is ignored here.
    val textsThreadOpen = tab == NavigationTab.TEXTS && uiState.openThreadPeer != null
    // Enabled when backTarget gives the tab a destination or a thread is open. For example, TEXTS
    // with an open thread intercepts back even if backTarget(TEXTS) is null. When disabled, system
    // back passes to the next handler or the activity.
    BackHandler(
        enabled = backTarget(tab) != null || textsThreadOpen,
    ) {
        // navigateBack chooses where to go; this handler only decides whether back is intercepted
        // at all.
        viewModel.navigateBack()
    }

    // Threads are re-read only when the texts change.
    val threads = remember(uiState.texts) { uiState.threads }
    // Copied into locals so they can serve as remember keys. Equality of these three values
    // decides whether needsCount is recomputed.
    val period = uiState.period
    val callsList = uiState.callsList
    val businessZoneId = uiState.businessZoneId
    // Calls needing attention, recomputed only when period, calls or zone change.
    val needsCount = remember(period, callsList, businessZoneId) {
        // With no threads, only call items can come from the period; the count then keeps
        // just those.
        needsYou(
            period = period,
            zone = businessZoneId,
            calls = callsList,
            threads = emptyList(),
        ).count { it is NeedsYouItem.Call }
    }
    // Counts threads flagged waiting; the result becomes the Texts badge in the bottom bar. It is
    // recomputed only when the remembered threads list changes.
    val waitingThreads = remember(threads) { 
        threads.count { it.waiting } 
    }

    // BoxWithConstraints supplies maxWidth, which mainContent reads through the scope passed in to
    // choose between the rail and the bottom bar.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            // Keeps content out of the display cutout, left and right only; the top is
            // left to the status bar inset.
            .windowInsetsPadding(
                WindowInsets.displayCutout.only(
                    androidx.compose.foundation.layout.WindowInsetsSides.Horizontal,
                ),
            ),
    ) {
        // Passing the BoxWithConstraints receiver lets mainContent read maxWidth and use
        // Modifier.align as if it were written inside this lambda.
        mainContent(viewModel, uiState, textsThreadOpen, hasSlot, tab, hasCallsTab, needsCount, waitingThreads, this)
    }
}

/**
 * Thin wrappers over a Boolean MutableState and over view model calls. Each one forwards directly,
 * with no logic of its own.
 */
private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun flagValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun openExternal(model: AppViewModel, url: String) = model.openExternal(url)
private fun setFlagTrue(state: MutableState<Boolean>) = setFlag(state, true)
/**
 * Only the access token, the refresh token and the e-mail from the onboarding session reach
 * adoptSession.
 */
private fun adoptOnbSession(model: AppViewModel, session: OnbSession) =
    model.adoptSession(session.accessToken, session.refreshToken, session.email)
private fun setFlagFalse(state: MutableState<Boolean>) = setFlag(state, false)
private fun signInWithEmail(model: AppViewModel, email: String, password: String) =
    model.signInWithEmail(email, password)
private fun enterPreview(model: AppViewModel) = model.enterPreviewMode()
private fun retryResume(model: AppViewModel) = model.retryResumeSession()
private fun requestReset(model: AppViewModel, email: String) {
    model.requestPasswordReset(email)
}
private fun openExternalLink(model: AppViewModel, url: String) {
    model.openExternal(url)
}
private fun finishSetup(model: AppViewModel) = model.setupFinished()

private fun closePlanSheet(model: AppViewModel) = model.closePlanSheet()

// Full-screen plan sheet host, padded for the safe drawing area.
@Composable
private fun planSheetContent(model: AppViewModel, state: AppUiState) {
        // The dialog fills the screen, so safeDrawingPadding keeps the sheet clear of system bars
        // and cutouts. The test tag lets UI tests find the sheet.
        Box(
            Modifier
                .fillMaxSize()
                .background(OnbColors.Bg)
                .safeDrawingPadding()
                .testTag("plan_sheet"),
            contentAlignment = Alignment.TopStart
        ) {
            val lang = deviceLang()
            // Cycle and purchase choices go to setPlanCycle and choosePlan. Restore and close both
            // call closePlanSheet, and the Dialog in AppContent disappears once planSheetOpen
            // turns false.
            PlanSheet(
                lang = lang,
                cfg = AppConfigHolder.current,
                st = state.planState,
                clock = state.trialClock,
                onPickCycle = { model.setPlanCycle(it) },
                onPurchase = { model.choosePlan(it) },
                onRestore = { model.closePlanSheet() },
                onClose = { model.closePlanSheet() }
            )
    }
}
private fun openSupportEmail(model: AppViewModel) = model.openExternal("mailto:support@app.example")

private fun signOut(model: AppViewModel) = model.signOut()

private fun goBack(model: AppViewModel) = model.navigateBack()

/**
 * Public one-call wrappers used as dialog callbacks in mainContent. The appointment ones pass only
 * item.id to the view model, not the whole item.
 */
fun useToneSpeedSuggested(model: AppViewModel, enabled: Boolean) { model.setUseToneSuggestedSpeed(enabled) }

fun closeVoiceConfig(model: AppViewModel) { model.closeVoiceConfigDialog() }

fun toggleSimMute(model: AppViewModel) { model.toggleSimCallMute() }

fun endSimCall(model: AppViewModel) { model.endSimulatedCall() }

fun toggleWorkingDay(model: AppViewModel, day: String) { model.toggleWorkingDay(day) }

fun applyHoursPreset(model: AppViewModel, start: String, end: String) { model.applyHoursPreset(start, end) }

fun setDayHours(model: AppViewModel, day: String, start: String, end: String) { model.setDayHours(day, start, end) }

fun updateSlotDuration(model: AppViewModel, minutes: Int) { model.updateSlotDuration(minutes) }

fun updateBufferMinutes(model: AppViewModel, minutes: Int) { model.updateBufferMinutes(minutes) }

fun updateTimeZone(model: AppViewModel, timeZone: String) { model.updateTimeZone(timeZone) }

fun closeCalendarSync(model: AppViewModel) { model.closeCalendarSyncDialog() }

/**
 * The dialog's second lambda argument arrives here as newLabel and is passed through unchanged.
 */
fun rescheduleAppointment(model: AppViewModel, item: AppointmentItem, newStartIso: String, newLabel: String) { model.rescheduleAppointment(item.id, newStartIso, newLabel) }

fun confirmAppointment(model: AppViewModel, item: AppointmentItem) { model.confirmAppointment(item.id) }

fun cancelAppointment(model: AppViewModel, item: AppointmentItem) { model.cancelAppointment(item.id) }

fun sendAppointmentReminder(model: AppViewModel, item: AppointmentItem) { model.sendAppointmentReminderSms(item.id) }

fun loadOpenSlots(model: AppViewModel, date: String) { model.loadOpenSlots(date) }

fun closeAppointmentDetail(model: AppViewModel) { model.closeAppointmentDetail() }

fun addNewAppointment(model: AppViewModel, callerName: String, callerPhone: String, startIso: String, label: String) { model.addNewAppointment(callerName, callerPhone, startIso, label) }

/**
 * Same view model call as loadOpenSlots. Both dialogs read the shared openSlots fields in state,
 * so the detail and add dialogs see the same slot list.
 */
fun loadOpenSlotsForAdd(model: AppViewModel, isoDate: String) { model.loadOpenSlots(isoDate) }

fun closeAddAppointment(model: AppViewModel) { model.closeAddAppointmentDialog() }

fun clearNotice(model: AppViewModel) { model.clearNotice() }

@Composable
private fun NoticeOverDialogs(
    notice: AppNotice,
    onDismiss: () -> Unit
) {
    // Outside taps do not dismiss this dialog; the banner tap and the timed clear in AppContent
    // still do.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Inside Dialog content, LocalView is the dialog's own compose view. Its parent implements
        // DialogWindowProvider, which exposes the dialog's Window for the settings below.
        val view = LocalView.current
        // SideEffect runs after every successful composition, so these window settings are applied
        // again each time. Each setting is idempotent, so repeating them changes nothing.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                // No dimming behind the banner.
                setDimAmount(0f)
                // Pin to the top of the screen.
                setGravity(android.view.Gravity.TOP)
                // Keep focus with the window underneath.
                addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }
        // Uses the same banner as the in-shell overlay, so a notice looks the same whether or not
        // a dialog is open.
        NoticeBanner(notice, onDismiss)
    }
}

@Composable
private fun NoticeBanner(
    notice: AppNotice,
    onDismiss: () -> Unit
) {
    // Each kind gets a background and a border colour. Success and error use their colour at 16%
    // alpha over a full-strength border; info uses the card colour with a cyan border. Because the
    // when is an expression over NoticeKind, a new kind will not compile until it is mapped here.
    val (bg, border) = when (notice.kind) {
        NoticeKind.SUCCESS -> EmeraldGreen.copy(alpha = 0.16f) to EmeraldGreen
        NoticeKind.ERROR   -> RoseBadge.copy(alpha = 0.16f)    to RoseBadge
        NoticeKind.INFO    -> ObsidianCard                     to CyanAccent
    }
    // The Surface paints ObsidianSurface, and the Row's translucent background sits on top of it,
    // so the tint blends with that surface rather than with the screen behind.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = ObsidianSurface,
        shadowElevation = 6.dp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("top_notice")
    ) {
        // clickable comes before the inner padding, so taps on the padded area count too. Any tap
        // dismisses the banner.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long messages stop at three lines and end with an ellipsis.
            Text(
                notice.message,
                color = TextPrimary,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 17.sp
            )
        }
    }
}

// Picks the screen for the selected navigation tab.
@Composable
private fun ScreenFor(tab: NavigationTab, state: AppUiState, model: AppViewModel, showSwitch: Boolean) {
    // showSwitch matters only for CALLS and LEADS; every other tab draws its screen directly with
    // the shared state and view model.
    when (tab) {
        NavigationTab.MUSE -> MuseScreen(state, model)
        NavigationTab.HOME -> HomeV2Screen(state, model)
        NavigationTab.CALLS, NavigationTab.LEADS -> {
            // Calls and Leads share one layout, optionally topped by a switch between the two.
            Column(modifier = Modifier.fillMaxSize()) {
                if (showSwitch) {
                    // The count passed to the switch is state.leads.size. The setTab lambda is
                    // remembered per model, so the switch gets the same callback on each
                    // recomposition.
                    CallsLeadsSwitch(tab, state.leads.size, remember(model) { { it: NavigationTab -> model.setTab(it) } })
                }
                // weight(1f) gives the screen whatever height is left after the optional switch.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    if (tab == NavigationTab.CALLS) {
                        CallsScreen(state, model)
                    } else {
                        LeadsScreen(state, model)
                    }
                }
            }
        }
        NavigationTab.COURTNEY -> CourtneyScreen(state, model)
        NavigationTab.CHATBOT -> ChatbotScreen(state, model)
        NavigationTab.SETUP -> SetupScreen(state, model)
        NavigationTab.BOOKINGS -> BookingsScreen(state, model)
        NavigationTab.INTEGRATIONS -> IntegrationsScreen(state, model)
        NavigationTab.OUTBOUND -> OutboundScreen(state, model)
        NavigationTab.REVIEWS -> ReviewsScreen(state, model)
        NavigationTab.TEXTS -> TextsScreen(state, model)
        NavigationTab.MENU -> MenuScreen(state, model)
        NavigationTab.ACCOUNT -> AccountScreen(state, model)
        NavigationTab.INSIGHTS -> InsightsScreen(state, model)
    }
}

// Segmented switch between the Calls and Web leads tabs; the Web leads label
// shows the unseen count when it is positive.
@Composable
private fun CallsLeadsSwitch(
    activeTab: NavigationTab,
    webLeadUnseen: Int,
    onTabChange: (NavigationTab) -> Unit
) {
    // Modifier order matters. The first background and padding form an outer margin; clip, the
    // card2 background and the border then draw the rounded track; the last 4 dp padding insets
    // the segments inside it.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(v2.bg)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(v2.card2)
            .border(1.dp, v2.line, RoundedCornerShape(14.dp))
            .padding(4.dp)
    ) {
        // Labels are rebuilt on each recomposition. For example, webLeadUnseen = 3 gives "Web
        // leads · 3", while 0 or a negative value gives plain "Web leads".
        listOf(
            NavigationTab.CALLS to "Calls",
            NavigationTab.LEADS to if (webLeadUnseen > 0) "Web leads · $webLeadUnseen" else "Web leads"
        ).forEach { (tab, label) ->
            val selected = activeTab == tab
            // Remembered per callback and tab, so each segment keeps a stable onClick until
            // onTabChange itself changes.
            val onSelect = remember(onTabChange, tab) { { onTabChange(tab) } }

            // Each segment takes half the width through weight(1f). The selected one fills with
            // the accent colour and the other stays transparent over the track. The test tags tell
            // the two apart in UI tests.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) v2.accent else Color.Transparent)
                    .clickable(onClick = onSelect)
                    .testTag(if (tab == NavigationTab.CALLS) "calls_filter_calls" else "calls_filter_web_leads")
            ) {
                Text(
                    text = label,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    color = if (selected) v2.accentInk else v2.ink2
                )
            }
        }
    }
}

// The workspace shell: the V2 top bar on Home and a sub-header elsewhere, the bottom bar or the
// rail by width, the open screen, the notice banner, and every dialog the workspace opens.
@Composable
private fun mainContent(
    viewModel: AppViewModel,
    uiState: AppUiState,
    textsThreadOpen: Boolean,
    hasSlot: Boolean,
    tab: NavigationTab,
    hasCallsTab: Boolean,
    needsCount: Int,
    waitingThreads: Int,
    box: BoxWithConstraintsScope,
) {
    // LIVE_API is a build-time constant, so the demo banner is fixed per build. It does not depend
    // on the user or on preview mode.
    val isDemo = !BuildConfig.LIVE_API
    with(box) {
            // 650 dp is the breakpoint. Above it the rail is drawn and the bottom bar never is.
            // For example, a 600 dp wide window gets the bottom bar and an 840 dp one gets the
            // rail.
            val isWide = maxWidth > 650.dp
            // Built as a lambda so the header column is placed inside the content column, beside
            // the rail, rather than across the full width.
            val topContent: @Composable () -> Unit = {
            Column(modifier = Modifier.fillMaxWidth()) {
                    // Demo banner — only shown outside the live build, where data is simulated
                    if (isDemo) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.11f)
                                )
                                .padding(horizontal = 16.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                Icons.Rounded.PlayCircle,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Demo mode · simulated data",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.ExtraBold,
                                color = MaterialTheme.colorScheme.primary,
                                letterSpacing = 0.6.sp
                            )
                        }
                    }
                    // Home gets the full top bar. Other tabs get V2SubHeader only when subTitle
                    // returns text, so tabs such as TEXTS or BOOKINGS show neither.
                    if (tab == NavigationTab.HOME) {
                        // The theme toggle maps the dark flag through Appearance.quickSwitch. The
                        // avatar switches to the MENU tab.
                        V2TopBar(
                            businessName = uiState.businessDetails.businessName,
                            onToggleTheme = { dark -> viewModel.setAppearance(Appearance.quickSwitch(dark)) },
                            onAvatar = { viewModel.setTab(NavigationTab.MENU) },
                        )
                    } else if (subTitle(tab).isNotEmpty()) {
                        // subTitle is a pure when, so calling it twice with the same tab gives the
                        // same text both times.
                        V2SubHeader(subTitle(tab), onBack = { goBack(viewModel) })
                    }
                }
            }
            // Remembered per view model, so the rail and the bottom bar share one stable selection
            // callback.
            val select = remember(viewModel) { { t: NavigationTab -> viewModel.setTab(t) } }
            // The outer box's windowInsetsPadding already consumes the horizontal cutout insets.
            // This safeDrawingPadding therefore adds only what remains, such as the system bars.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The rail is drawn only on wide layouts and sits left of the content column, so
                // the column's weight(1f) takes the remaining width.
                if (isWide) V2Rail(current = tab, hasCalls = hasCallsTab, onSelect = select)
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    topContent()
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // showSwitch follows hasCallsTab, so when there is no CALLS tab, Leads is
                        // shown without a switch pointing at a missing tab.
                        ScreenFor(tab, uiState, viewModel, showSwitch = hasCallsTab)
                    }
                    // The bottom bar is drawn only on narrow layouts, only for tabs with a bar
                    // slot, and not while a text thread is open. Its badges are the call count
                    // from needsYou and the number of waiting threads.
                    if (!isWide && hasSlot && !textsThreadOpen) {
                        V2BottomBar(current = tab, hasCalls = hasCallsTab, callsBadge = needsCount, textsBadge = waitingThreads, onSelect = select)
                    }
                }
            }

        // Notice System Overlay (Success, Error, Info banners)
        androidx.compose.animation.AnimatedVisibility(
            visible = uiState.notice != null,
            enter = androidx.compose.animation.slideInVertically(initialOffsetY = { -it }) + androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.slideOutVertically(targetOffsetY = { -it }) + androidx.compose.animation.fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter).safeDrawingPadding()
        ) {
            // The let guards against null, because the content lambda can still be composed while
            // visible is turning false.
            uiState.notice?.let { notice ->
                NoticeBanner(notice) { viewModel.clearNotice() }
            }
        }
    }

        // Call Details Drawer
        if (uiState.activeCallDetail != null) {
            // call is captured for the dialog's content. The callbacks read activeCallDetail again
            // when clicked and do nothing if it has become null by then.
            val call = uiState.activeCallDetail
            val bizName = uiState.businessDetails.businessName
            CallDetailDialog(
                call = call,
                onDismiss = remember(viewModel) { { viewModel.selectCall(null) } },
                onAddAppointment = { uiState.activeCallDetail?.let { viewModel.addAppointment(it) } },
                onSaveNote = { note -> uiState.activeCallDetail?.let { viewModel.saveNote(it, note) } },
                onMarkMissed = { uiState.activeCallDetail?.let { viewModel.markMissedCall(it) } },
                onReplyAnswered = { uiState.activeCallDetail?.let { viewModel.replyToAnsweredCall(it) } },
                onScheduleFollowUp = { uiState.activeCallDetail?.let { viewModel.scheduleLeadFollowUp(it.id) } },
                onSyncToCrm = { uiState.activeCallDetail?.let { viewModel.syncLeadToCrm(it.id) } },
                businessName = bizName
            )
        }

        // Schedule follow-up dialog
        uiState.followUpCall?.let { call ->
            val isGcalConnected = uiState.integrations.any { it.type == "CALENDAR" && it.isConnected }
            // The connected flag is true if any CALENDAR-type integration is connected, however
            // many other integrations exist.
            FollowUpTimeDialog(
                call = call,
                googleCalendarConnected = isGcalConnected,
                onPick = remember(viewModel) { { timeMs -> viewModel.confirmFollowUp(timeMs) } },
                onDismiss = remember(viewModel) { { viewModel.dismissFollowUp() } }
            )
        }

        // Simulated chat with the receptionist
        if (uiState.isTalkToCourtneyOpen) {
            // A blank agent name falls back to "Your receptionist".
            TalkToCourtneyDialog(
                messages = uiState.talkSimulationMessages,
                isSimulatingVoice = uiState.isSimulatingVoiceInput,
                onSendMessage = remember(viewModel) { { text -> viewModel.sendTalkMessage(text) } },
                onDismiss = remember(viewModel) { { viewModel.closeTalkToCourtney() } },
                receptionistName = uiState.agentSettings.name.ifBlank { "Your receptionist" }
            )
        }

        // Sign-in dialog
        if (uiState.isSignInDialogOpen) {
            // Submitting uses the same signInWithEmail wrapper as LoginScreen. The dialog also
            // shows the call-loading status fields next to the sign-in state.
            SignInDialog(
                // The user's own details, shown once signed in
                userProfile = uiState.userProfile,
                // Sign-in state
                signedIn = uiState.isSignedIn,
                submitting = uiState.isSigningIn,
                signInError = uiState.signInError,
                // Call-data status
                loaded = uiState.callsAreLive,
                callsError = uiState.callsLoadError,
                loadingCalls = uiState.isLoadingCalls,
                // Starting the sign-in, and closing the dialog
                onSignIn = remember(viewModel) { { email, pw -> signInWithEmail(viewModel, email, pw) } },
                onDismiss = remember(viewModel) { { viewModel.closeSignInDialog() } }
            )
        }

        // Business Details Slideout
        if (uiState.isBusinessDetailsDialogOpen) {
            // wh feeds the working-hours summary below. For example, weekday working days with
            // 09:00 and 17:00 give formatWorkingDays' text followed by " · 09:00 – 17:00"; no
            // working days give an empty string.
            val wh = uiState.availabilityConfig
            // Editing working hours closes this dialog first and then opens calendar sync, in that
            // order, so the two are not open at the same time.
            BusinessDetailsDialog(
                initialDetails = uiState.businessDetails,
                onSave = remember(viewModel) { { name, industry, location, website, phone -> viewModel.saveBusinessDetails(name, industry, location, website, phone) } },
                onScrape = remember(viewModel) { { website -> viewModel.scrapeWebsite(website) } },
                onEditWorkingHours = remember(viewModel) { { viewModel.closeBusinessDetailsDialog(); viewModel.openCalendarSyncDialog() } },
                scrapeSummary = uiState.scrapeSummary,
                scrapeFindings = uiState.scrapeFindings,
                websiteHint = uiState.websiteHint,
                onDismiss = remember(viewModel) { { viewModel.closeBusinessDetailsDialog() } },
                workingHoursSummary = if (wh.workingDays.isEmpty()) "" else
                    formatWorkingDays(wh.workingDays) + " · " + wh.startTime + " – " + wh.endTime
            )
        }

        // Call Forwarding Connection Slideout
        if (uiState.isCallForwardingDialogOpen) {
            CallForwardingDialog(
                settings = uiState.forwardingSettings,
                onSave = remember(viewModel) { { mode, carrier -> viewModel.saveForwardingSettings(mode, carrier) } },
                onDismiss = remember(viewModel) { { viewModel.closeCallForwardingDialog() } }
            )
        }

        // Voice configuration dialog
        if (uiState.isVoiceConfigDialogOpen) {
            // Every callback is remembered per view model, so these lambdas stay the same across
            // recompositions even as the many state fields around them change.
            VoiceConfigurationDialog(
                availableVoices = viewModel.availableVoices,
                activeVoiceId = uiState.agentSettings.selectedVoiceId,
                activeTuning = uiState.agentSettings.voiceTuning,
                isPlayingPreview = uiState.isPlayingVoicePreview,
                activePreviewId = uiState.activePreviewVoiceId,
                onVoiceChange = remember(viewModel) { { id -> viewModel.changeVoice(id) } },
                onTuningChange = remember(viewModel) { { speed -> viewModel.updateTuning(speed) } },
                onToneSelect = remember(viewModel) { { tone: VoiceTone -> viewModel.applyVoiceTone(tone) } },
                onPlayPreview = remember(viewModel) { { id -> viewModel.playVoicePreview(id) } },
                onStopPreview = remember(viewModel) { { viewModel.stopVoicePreview() } },
                onReset = remember(viewModel) { { viewModel.resetVoiceDefaults() } },
                onDismiss = remember(viewModel) { { closeVoiceConfig(viewModel) } },
                // Multi-language voice selection
                selectedLanguageIds = uiState.agentSettings.selectedLanguages,
                allLanguages = viewModel.voiceLanguages,
                voicesByLanguage = viewModel.voicesByLanguage,
                languageVoices = uiState.agentSettings.languageVoices,
                onLanguageVoiceSelect = remember(viewModel) { { languageId, voiceId -> viewModel.selectLanguageVoice(languageId, voiceId) } },
                useToneSuggestedSpeed = uiState.useToneSuggestedSpeed,
                onUseToneSuggestedSpeedChange = remember(viewModel) { { on -> useToneSpeedSuggested(viewModel, on) } },
                liveApplied = uiState.liveApplied
            )
        }

        // Simulated call overlay
        uiState.simCall?.let { call ->
            SimulatedCallDialog(
                state = call,
                onToggleMute = remember(viewModel) { { toggleSimMute(viewModel) } },
                onEnd = remember(viewModel) { { endSimCall(viewModel) } }
            )
        }

        // Calendar sync dialog
        if (uiState.isCalendarSyncDialogOpen) {
            // Unlike the follow-up dialog, which checks any CALENDAR entry, only the first one is
            // used here. With none, isConnected is false and the status reads "Not connected".
            val calIntegration = uiState.integrations.firstOrNull { it.type == "CALENDAR" }
            val wh = uiState.availabilityConfig
            CalendarSyncDialog(
                config = wh,
                isConnected = calIntegration?.isConnected == true,
                lastSyncStatus = calIntegration?.lastSyncStatus ?: "Not connected",
                onPublicUrlChange = remember(viewModel) { { url -> viewModel.setCalendarUrl(url) } },
                onConnectSaved = remember(viewModel) { { calId, tz -> viewModel.connectCalendarOAuth(calId, tz) } },
                onSyncSaved = remember(viewModel) { { smsConfirmation, inviteEmail, googleSync -> viewModel.saveCalendarSync(smsConfirmation, inviteEmail, googleSync) } },
                onLeadDaysChange = remember(viewModel) { { days -> viewModel.setLeadDays(days) } },
                onWindowDaysChange = remember(viewModel) { { days -> viewModel.setWindowDays(days) } },
                onTimeZoneChange = remember(viewModel) { { zone -> updateTimeZone(viewModel, zone) } },
                onDismiss = remember(viewModel) { { closeCalendarSync(viewModel) } },
                onToggleWorkingDay = remember(viewModel) { { day -> toggleWorkingDay(viewModel, day) } },
                onApplyHoursPreset = remember(viewModel) { { start, end -> applyHoursPreset(viewModel, start, end) } },
                onUpdateSlotDuration = remember(viewModel) { { minutes -> updateSlotDuration(viewModel, minutes) } },
                onUpdateBufferMinutes = remember(viewModel) { { minutes -> updateBufferMinutes(viewModel, minutes) } }
            )
        }

        // Appointment details with reschedule/cancel actions
        uiState.selectedAppointmentDetail?.let { appt ->
            AppointmentDetailDialog(
                appointment = appt,
                onReschedule = remember(viewModel, appt) { { s, e -> rescheduleAppointment(viewModel, appt, s, e) } },
                onCancelAppointment = remember(viewModel, appt) { { cancelAppointment(viewModel, appt) } },
                onConfirm = remember(viewModel, appt) { { confirmAppointment(viewModel, appt) } },
                onSendReminder = remember(viewModel, appt) { { sendAppointmentReminder(viewModel, appt) } },
                onMarkDone = remember(viewModel, appt) { { viewModel.completeAppointment(appt.id) } },
                onDeleteAppointment = remember(viewModel, appt) { { viewModel.deleteAppointment(appt.id) } },
                onDismiss = remember(viewModel) { { closeAppointmentDetail(viewModel) } },
                startInReschedule = uiState.appointmentDetailStartInReschedule,
                openSlots = uiState.openSlots,
                openSlotsDate = uiState.openSlotsDate,
                openSlotsLoading = uiState.openSlotsLoading,
                openSlotsClosed = uiState.openSlotsClosed,
                onNotesChange = remember(viewModel) { { notes -> viewModel.setAppointmentNotes(notes) } },
                onDateSelected = remember(viewModel) { { date -> loadOpenSlots(viewModel, date) } }
            )
        }

        // Shares openSlots, openSlotsDate, openSlotsLoading and openSlotsClosed with the
        // appointment detail dialog; both load slots through the same view model call.
        if (uiState.isAddAppointmentDialogOpen) {
            AddAppointmentDialog(
                onAddAppointment = remember(viewModel) { { name, phone, start, label -> addNewAppointment(viewModel, name, phone, start, label) } },
                onDismiss = remember(viewModel) { { closeAddAppointment(viewModel) } },
                slots = uiState.openSlots,
                slotsDate = uiState.openSlotsDate,
                loading = uiState.openSlotsLoading,
                closedDay = uiState.openSlotsClosed,
                onDateSelected = remember(viewModel) { { date -> loadOpenSlotsForAdd(viewModel, date) } }
            )
        }

        // A notice must never sit behind an open dialog — the dialogs are full
        // screen scrims and would cover the banner, so while one is open the
        // notice is drawn again above the dialogs.
        val anyDialogOpen = uiState.activeCallDetail != null || uiState.followUpCall != null
                || uiState.isTalkToCourtneyOpen || uiState.isSignInDialogOpen || uiState.isBusinessDetailsDialogOpen
                || uiState.isCallForwardingDialogOpen || uiState.isVoiceConfigDialogOpen
                || uiState.simCall != null || uiState.isCalendarSyncDialogOpen || uiState.selectedAppointmentDetail != null
                || uiState.isAddAppointmentDialogOpen
        // takeIf yields null when no dialog is open, so then only the banner inside the box shows.
        // With a dialog open, both copies are composed, and this one sits in its own top-gravity
        // window above the dialogs.
        uiState.notice?.takeIf { anyDialogOpen }?.let { notice ->
            NoticeOverDialogs(notice) { viewModel.clearNotice() }
        }
}
