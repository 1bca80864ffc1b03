package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.onboarding.AppConfigHolder
import com.example.onboarding.OnbColors
import com.example.onboarding.OnbSession
import com.example.onboarding.PlanSheet
import com.example.viewmodel.AppViewModel

/**
 * New flags always start false.
 */
private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun flagValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun openExternal(model: AppViewModel, url: String) = model.openExternal(url)
private fun setFlagTrue(state: MutableState<Boolean>) = setFlag(state, true)
/**
 * Only the access token, refresh token and email carry over from the onboarding session.
 */
private fun adoptOnbSession(model: AppViewModel, session: OnbSession) =
    model.adoptSession(session.accessToken, session.refreshToken, session.email)
private fun setFlagFalse(state: MutableState<Boolean>) = setFlag(state, false)
private fun signInWithEmail(model: AppViewModel, email: String, password: String) =
    model.signInWithEmail(email, password)
private fun enterPreview(model: AppViewModel) = model.enterPreviewMode()
private fun retryResume(model: AppViewModel) = model.retryResumeSession()
/**
 * The block body makes this return Unit, unlike the expression-bodied helpers that pass on the
 * model's result.
 */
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
private fun planSheetContent(model: AppViewModel, state: androidx.compose.runtime.State<AppUiState>) {
        // Background is applied before safeDrawingPadding, so the color also fills behind the
        // system bars while only the sheet's content is inset. The test tag lets UI tests find
        // this host.
        Box(
            Modifier
                .fillMaxSize()
                .background(OnbColors.Bg)
                .safeDrawingPadding()
                .testTag("plan_sheet"),
            contentAlignment = Alignment.TopStart
        ) {
            // deviceLang() runs during composition, so the language is read again whenever this
            // box recomposes.
            val lang = deviceLang()
            PlanSheet(
                lang = lang,
                cfg = AppConfigHolder.current,
                st = appContentUiState(state).planState,
                clock = appContentUiState(state).trialClock,
                onPickCycle = { model.setPlanCycle(it) },
                onPurchase = { model.choosePlan(it) },
                onRestore = { model.closePlanSheet() },
                onClose = { model.closePlanSheet() }
            )
    }
}
/**
 * The mailto: address goes through the same external-open call as web URLs.
 */
private fun openSupportEmail(model: AppViewModel) = model.openExternal("mailto:support@app.example")

private fun signOut(model: AppViewModel) = model.signOut()

private fun goBack(model: AppViewModel) = model.goBack()
