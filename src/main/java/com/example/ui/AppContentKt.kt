package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.NeedsYouItem
import com.example.model.needsYou
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.TrialWallScreen
import com.example.ui.theme.ObsidianBackground
import com.example.ui.v2.slotOf
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import com.example.viewmodel.backTarget
import com.example.viewmodel.tabAllowed
import kotlinx.coroutines.delay

// The AppContent composable picks between sign-in, onboarding, plan sheet, trial wall
// and the main content according to the current app state.
@Composable
fun AppContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on the notice stamp, so a new notice restarts the 2.6 s timer and each one stays up
    // for the full time. When the notice is cleared, the key changes to null and the restarted
    // effect does nothing.
    LaunchedEffect(uiState.notice?.stamp) {
        if (uiState.notice != null) {
            delay(2600L)
            viewModel.clearNotice()
        }
    }
    // Set when the user chooses to stay signed out. Saved, so it survives rotation.
    var skipped by rememberSaveable { mutableStateOf(false) }

    // Signed-out → the onboarding flow. Never shown in preview mode, nor once the user chose
    // to stay signed out; that case drops to the plain sign-in below.
    if (!uiState.isSignedIn && !uiState.previewMode && !skipped) {
        SignedOutOnboarding(
            onEmailEntered = { viewModel.onEmailEntered(it) },
            onSignIn = { skipped = true },
            onSessionChanged = { viewModel.onOnboardingSessionChanged(it) },
        )
        // Each return ends this pass, so an earlier branch always wins over the later ones.
        return
    }
    // This branch is reached only when skipped is true, because the branch above already took
    // every other signed-out, non-preview case. It must stay below that branch.
    if (!uiState.isSignedIn && !uiState.previewMode) {
        // System back from the sign-in screen returns to the onboarding flow.
        BackHandler { skipped = false }
        // Pure sign-in — fresh sign-in AND "stay signed out". Recovery lives INSIDE LoginScreen.
        LoginScreen(
            isLoading = uiState.isSigningIn,
            errorMessage = uiState.signInError,
            onLogin = { email, pw -> viewModel.signInWithSupabase(email, pw) },
            onContinueOffline = { viewModel.continueWithCachedSession() },
            offlineSessionPending = uiState.offlineSessionPending,
            isRestoringSession = uiState.isRestoringSession,
            onRetrySession = { viewModel.retrySessionRestore() },
            // In-login password recovery by e-mail.
            onSendRecoveryEmail = { email -> viewModel.sendPasswordRecovery(email) },
            isRecoveringPassword = uiState.isRecoveringPassword,
            recoveryMessage = uiState.recoveryMessage,
            recoveryError = uiState.recoveryError,
        )
        return
    }

    // Signed-in non-preview users who still need setup get the onboarding flow in place of
    // the workspace; there is no skip. Preview mode bypasses it.
    if (uiState.isSignedIn && !uiState.previewMode && uiState.needsSetup) {
        // Created once and kept across recompositions.
        val session = remember { viewModel.onboardingSession() }
        ResumeOnboarding(
            session = session,
            onFinish = { business -> viewModel.completeOnboarding(business) },
            onStartOver = { viewModel.restartOnboarding() },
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
            // There is no return after the dialog, so the trial wall or the workspace still
            // composes beneath it.
            planSheetContent(viewModel, uiState)
        }
    }

    // The paywall. Non-preview and fully loaded only, so neither demo data nor the loading
    // placeholder locks the workspace. A no-card trial lifts it.
    if (
        uiState.isSignedIn && !uiState.previewMode &&
        uiState.knowledgeLoaded && uiState.noSubscription && !uiState.nocardTrial
    ) {
        TrialWallScreen(
            businessName = uiState.businessDetails.businessName,
            plans = viewModel.pricingPlans,
            currentPlan = uiState.userProfile.planName,
            onUpgrade = { viewModel.openPlanSheet() },
            onDismiss = { viewModel.dismissTrialWall() },
        )
        return
    }

    // Falls back to MUSE when the stored tab is no longer in the allowed list, for example after
    // the tab set shrinks.
    val tab = if (tabAllowed(uiState.currentTab, uiState.tabs)) uiState.currentTab else NavigationTab.MUSE
    // Computed HERE so HomeScreen's Calls tile never points at a vanished tab.
    val hasCallsTab = NavigationTab.CALLS in uiState.tabs
    // A tab with a back target or an open text thread takes system back for itself.
    val hasSlot = slotOf(tab) != null
    val textsThreadOpen = tab == NavigationTab.TEXTS && uiState.openThreadPeer != null
    // When the handler is disabled, back passes to the next handler in line and is not swallowed
    // here.
    BackHandler(
        enabled = backTarget(tab) != null || textsThreadOpen,
    ) {
        viewModel.navigateBack()
    }

    // Threads are re-read only when the texts change.
    val threads = remember(uiState.texts) { uiState.threads }
    // Copied to locals so the remember keys below are exactly the values read inside the block.
    val period = uiState.period
    val callsList = uiState.callsList
    val businessZoneId = uiState.businessZoneId
    // Calls needing attention, recomputed only when period, calls or zone change.
    val needsCount = remember(period, callsList, businessZoneId) {
        // With changedDays empty, only call items can come from the period; the count then keeps
        // just those.
        needsYou(
            period = period,
            zone = businessZoneId,
            calls = callsList,
            changedDays = emptyList(),
        ).count { it is NeedsYouItem.Call }
    }
    // Recounted only when the threads instance changes, which happens only when the texts change.
    val waitingThreads = remember(threads) { 
        threads.count { it.waiting } 
    }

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
        // Passing this hands the BoxWithConstraints scope on, so mainContent can read the
        // available size.
        mainContent(viewModel, uiState, textsThreadOpen, hasSlot, tab, hasCallsTab, needsCount, waitingThreads, this)
    }
}
