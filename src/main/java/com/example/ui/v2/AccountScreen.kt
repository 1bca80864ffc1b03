/*
 * Renders the account tab as one scrolling list: a plan and billing card built from the UI state's
 * profile, client facts and trial data, then settings, help and legal links, sign-out and account
 * deletion. Every tap is handed to the view model, which does the real work. The screen holds only
 * three pieces of saveable local state: the sign-out dialog flag, the deletion panel's visibility
 * and the confirmation text the user types. The private Fact helper lays out each label and value
 * row of the plan card. DeletePanel draws either the pending-request view or the typed-phrase
 * confirmation, depending on the deletion status in the state.
 */
package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.DELETION_WHAT_GOES
import com.example.model.DELETION_WHAT_STAYS
import com.example.model.chatUsageSentence
import com.example.model.confirmsDeletion
import com.example.model.deletionPhrase
import com.example.model.periodWord
import com.example.model.trialSentence
import com.example.ui.deviceLang
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import java.time.Instant

/**
 * Shared sentence that opens the plan info note further down, where a second sentence about
 * changing or cancelling the plan is appended to it.
 */
const val PLANS_MANAGED_TEXT =
    "Plans are managed on exampleapp.example."

/**
 * Reads everything it shows from uiState and never changes that state itself. All actions go
 * through viewModel, so the list shows a new value only after the view model publishes an updated
 * state.
 */
@Composable
fun AccountScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
) {
    val colors = v2
    val profile = uiState.userProfile
    val facts = uiState.clientFacts
    val businessZone = uiState.businessZoneId
    // Matches the plan id against the client facts' plan ignoring case, so "Pro" and "pro" both
    // match. With no match, currentPlan is null and the price row is left out instead of showing
    // an empty price.
    val currentPlan = viewModel.pricingPlans.firstOrNull { it.id.equals(facts.plan, ignoreCase = true) }

    // rememberSaveable keeps these values across configuration changes and process recreation.
    // Because deletionConfirmText lives here and not inside DeletePanel, text typed into the
    // confirmation field survives closing and reopening the panel.
    var confirmSignOut by rememberSaveable { mutableStateOf(false) }
    var showDeletePanel by rememberSaveable { mutableStateOf(false) }
    var deletionConfirmText by rememberSaveable { mutableStateOf("") }

    // Prefers the business name from the client facts and falls back to the business details only
    // when that one is blank. The result drives the deletion phrase and also decides whether
    // deletion is allowed at all.
    val businessName = facts.business.ifBlank { uiState.businessDetails.businessName }

    // Items are emitted in a fixed order, spaced 10 dp apart. The deletion panel item exists only
    // while its flag is set, and it sits directly after the row that toggles it.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .testTag("v2_account_list"),
        contentPadding = PaddingValues(start = SCREEN_MARGIN, top = 4.dp, end = SCREEN_MARGIN, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            MenuSection(
                "PLAN & BILLING",
            )
        }

        // Plan + billing card.
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(colors.card)
                    .border(1.dp, colors.line, RoundedCornerShape(22.dp))
                    .padding(horizontal = 18.dp, vertical = 6.dp)
                    .testTag("account_plan_card"),
            ) {
                // A blank plan name reads "Not loaded yet" for a signed-in user and "Sample" in
                // preview, so this row always shows some value.
                Fact(
                    "Plan",
                    profile.planName.ifBlank { if (uiState.isSignedIn) "Not loaded yet" else "Sample" },
                    "account_plan_name",
                )
                if (currentPlan != null) {
                    // The doubled dollar sign puts a literal dollar before the template. A
                    // priceLabel of 49 renders as "$49/mo CAD, before tax".
                    Fact("Price", "$${currentPlan.priceLabel}/mo CAD, before tax", "account_plan_price")
                }
                // Usage appears only when the plan has a positive call allowance, so a total of
                // zero never produces "0 of 0 calls". callsUsed is shown as it is, with no clamp
                // to the total.
                if (profile.totalCalls > 0) {
                    Fact(
                        "This cycle",
                        "${profile.callsUsed} of ${profile.totalCalls} calls",
                        "account_plan_usage",
                    )
                }
                // Hidden when chatUsage is null. The period word passed to the sentence depends on
                // whether the billing period is known.
                uiState.chatUsage?.let { c ->
                    Fact(
                        "Chatbot",
                        chatUsageSentence(c, periodWord(uiState.billingPeriodKnown)),
                        "account_chat_usage",
                    )
                }
                // shortDate is given the business time zone. A blank result means there is no
                // renewal date to show.
                val renews = shortDate(facts.currentPeriodEnd, businessZone, true)
                val cancelAtAccountLabel = uiState.cancelAtLabel
                // A pending cancellation wins: if cancelAtLabel is set, "Ends" is shown and the
                // renewal date is ignored even when present. With neither value available, no row
                // is added.
                when {
                    cancelAtAccountLabel != null -> Fact(
                        "Ends",
                        cancelAtAccountLabel,
                        "account_plan_ends",
                    )
                    renews.isNotBlank() -> Fact("Renews", renews, "account_plan_renews")
                }
                // Evaluated against the current instant on every recomposition, so the sentence
                // can change between compositions. A null result from trialSentence adds nothing
                // to the card.
                trialSentence(facts.subscriptionStatus, facts.trialEndsAt, facts.plan, Instant.now())?.let { sentence ->
                    Text(
                        sentence,
                        Modifier
                            .padding(vertical = 8.dp)
                            .testTag("account_trial_line"),
                        color = colors.ink2,
                        fontSize = 15.sp,
                    )
                }
                // No-card trial: status line (days and minutes left) plus a button that opens the plan sheet.
                if (uiState.nocardTrial) {
                    // The device language selects the wording of every trial string in this block.
                    val ncClk = deviceLang()
                    val ncClock = uiState.trialClock
                    // Without a trial clock, the limit falls back to the configured trial minutes.
                    // In the same way, days left fall back to the configured trial days and
                    // minutes used fall back to 0.
                    val ncLimit = (ncClock?.limit ?: com.example.onboarding.AppConfigHolder.current.trial.minutes)
                    // ended is checked only on a non-null clock, so a missing clock always shows
                    // the running-trial text. Example: a clock with 3 days left, 12 minutes used
                    // and a limit of 30 joins three pieces with middle dots: the free label, the
                    // days text with n=3, and the minutes text with used=12 and limit=30.
                    val ncText = if (ncClock != null && ncClock.ended) {
                        com.example.onboarding.OnbText.t(ncClk, "tb.ended_h")
                    } else {
                        com.example.onboarding.OnbText.t(ncClk, "tb.free") +
                                " · " + com.example.onboarding.OnbText.t(ncClk, "tb.days", mapOf("n" to (ncClock?.daysLeft ?: com.example.onboarding.AppConfigHolder.current.trial.days).toString())) +
                                " · " + com.example.onboarding.OnbText.t(ncClk, "tb.minutes", mapOf("used" to (ncClock?.minutesUsed ?: 0).toString(), "limit" to ncLimit.toString()))
                    }
                    Text(
                        ncText,
                        Modifier.padding(vertical = 8.dp).testTag("account_nocard_trial"),
                        color = colors.ink2,
                        fontSize = 15.sp,
                    )
                    // The click handler comes after clip and background but before the inner 14 dp
                    // padding, so the whole rounded button, padding included, is tappable. The 10
                    // dp gap below it is not tappable.
                    Row(
                        Modifier
                            .padding(bottom = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.accent)
                            .clickable { viewModel.openPlanSheet() }
                            .padding(14.dp)
                            .testTag("account_pick_plan"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            com.example.onboarding.OnbText.t(ncClk, "tb.pick"),
                            color = androidx.compose.ui.graphics.Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Static notice shown in every state: a warning-tinted info icon followed by the
                // plans text.
                Row(
                    Modifier
                        .padding(vertical = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.card2)
                        .border(1.dp, colors.line, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Outlined.Info, contentDescription = null, Modifier.size(20.dp), tint = colors.warn)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        PLANS_MANAGED_TEXT + " Change or cancel your plan there under Plan & billing. No contract, cancel any time.",
                        modifier = Modifier.testTag("account_plans_managed"),
                        color = colors.ink2,
                        fontSize = 15.sp,
                    )
                }
            }
        }

        item {
            MenuSection(
                "SETTINGS",
            )
        }
        item {
            MenuGroup {
                // Appearance changes go straight to the view model, and the row redraws from
                // uiState.appearance once that state changes.
                AppearanceRow(uiState.appearance, { viewModel.setAppearance(it) }, "account_appearance")
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.accentSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.Notifications, contentDescription = null, tint = colors.accentSoftInk)
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Notifications", color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Alerts on this phone for new calls", color = colors.ink2, fontSize = 15.sp)
                        // The push error is shown only when alerts are on and the user is signed
                        // in. With alerts off or in preview, an error in the state stays hidden.
                        if (uiState.notificationsEnabled && uiState.isSignedIn && uiState.pushError != null) {
                            Text(
                                "This phone is not getting alerts yet: " + uiState.pushError,
                                Modifier.testTag("account_push_error"),
                                color = colors.warn,
                                fontSize = 13.sp,
                            )
                        }
                        // Shown when the configuration came from the server and push is not armed.
                        // Its conditions are independent of the error line above, so both notes
                        // can appear together.
                        if (uiState.notificationsEnabled && uiState.isSignedIn && uiState.configFromServer && !uiState.pushArmed) {
                            Text(
                                "Alerts from the server are not switched on yet \u2014 your phone is registered and will get them the moment they are.",
                                Modifier.testTag("account_push_unarmed"),
                                color = colors.ink2,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // The switch is controlled. Its position comes from uiState, so a toggle only
                    // sticks once the view model updates notificationsEnabled.
                    Switch(
                        checked = uiState.notificationsEnabled,
                        onCheckedChange = { viewModel.setNotificationsEnabled(it) },
                        modifier = Modifier.testTag("account_notifications_switch"),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = colors.switchOn,
                        ),
                    )
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.line),
                )
                // The subtitle follows the recordCalls flag. Tapping the row does not change
                // recording here; it switches to the setup tab.
                MenuRow(
                    Icons.Outlined.Shield,
                    "Call recording notice",
                    if (facts.recordCalls) "Calls are recorded on your line. Your greeting must tell callers."
                    else "Recording is off. If you turn it on, your greeting must tell callers.",
                    null,
                    "account_recording",
                    true,
                    null,
                ) {
                    viewModel.setTab(NavigationTab.SETUP)
                }
            }
        }

        item {
            MenuSection(
                "HELP",
            )
        }
        item {
            MenuGroup {
                // The support rows and the legal rows below all pass a URI to
                // viewModel.openExternal, which decides how to open it.
                MenuRow(Icons.Outlined.Phone, "Call support", "(555) 010-0123", null, "account_call_support", false, null) {
                    viewModel.openExternal("tel:+15550100123")
                }
                MenuRow(Icons.Outlined.Email, "Email support", "info@exampleapp.example", null, "account_email_support", true, null) {
                    viewModel.openExternal("mailto:info@exampleapp.example")
                }
            }
        }

        item {
            MenuSection(
                "LEGAL",
            )
        }
        item {
            MenuGroup {
                MenuRow(Icons.Outlined.Description, "Privacy policy", "", null, "account_privacy", false, null) { viewModel.openExternal("https://exampleapp.example/receptionist/privacy") }
                MenuRow(Icons.Outlined.Description, "Terms of service", "", null, "account_terms", false, null) { viewModel.openExternal("https://exampleapp.example/receptionist/terms") }
                MenuRow(Icons.Outlined.Description, "SMS terms", "", null, "account_sms_terms", true, null) { viewModel.openExternal("https://exampleapp.example/receptionist/sms-terms") }
            }
        }
        item {
            MenuGroup {
                // Opens the confirmation dialog instead of signing out at once. The same row
                // becomes the exit action in preview mode.
                MenuRow(Icons.AutoMirrored.Outlined.Logout, if (uiState.isSignedIn) "Sign out" else "Exit preview", "", null, "account_sign_out", false, null) {
                    confirmSignOut = true
                }
                // Toggles the panel, so a second tap closes it. The typed confirmation text is
                // kept either way.
                MenuRow(Icons.Outlined.DeleteOutline, "Delete account", "Deletes your account and its data after 7 days. You can cancel until then.", null, "account_delete", true, colors.urgent) {
                    showDeletePanel = !showDeletePanel
                }
            }
        }
        if (showDeletePanel) {
            item {
                DeletePanel(
                    state = uiState,
                    businessName = businessName,
                    confirmText = deletionConfirmText,
                    onConfirmTextChange = { deletionConfirmText = it },
                    onRequestDelete = { viewModel.requestAccountDeletion(deletionConfirmText) },
                    onCancelDelete = { viewModel.cancelAccountDeletion() },
                )
            }
        }

        item {
            Text(
                "ExampleApp for Android \u00b7 2.5.0 (36)",
                Modifier.fillMaxWidth().padding(top = 8.dp).testTag("account_version"),
                color = colors.muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // Drawn outside the list, so it overlays it. Dismissing or tapping Stay only clears the flag.
    // Confirming clears the flag first and then calls signOut.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSignOut = false
                        viewModel.signOut()
                    },
                    modifier = Modifier.testTag("account_sign_out_confirm"),
                ) {
                    // The labels follow isSignedIn, matching the wording of the row that opened
                    // the dialog.
                    Text(if (uiState.isSignedIn) "Sign out" else "Exit", color = colors.urgent, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text("Stay") } },
            title = { Text(if (uiState.isSignedIn) "Sign out?" else "Exit preview?") },
            text = {
                Text(
                    receptionistFirstName(uiState.agentSettings.name) +
                        " keeps answering your calls. This phone just stops " +
                        "showing them until you sign in again.",
                )
            },
        )
    }
}

/**
 * Draws one plan card row: the label on the left, the bold value on the right, then a 1 dp
 * divider. Weights of 1 and 1.6 give the value 1.6 of 2.6 parts of the width, about 62 percent.
 * The test tag goes on the value text only.
 */
@Composable
private fun Fact(label: String, value: String, tag: String) {
    val colors = v2
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = colors.ink2,
                fontSize = 17.sp,
            )
            Text(
                value,
                modifier = Modifier
                    .weight(1.6f)
                    .testTag(tag),
                color = colors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.line),
        )
    }
}

// Account deletion panel: shows the pending request with a cancel button, or the
// typed-phrase confirmation flow when no deletion is requested yet.
@Composable
private fun DeletePanel(
    state: AppUiState,
    businessName: String,
    confirmText: String,
    onConfirmTextChange: (String) -> Unit,
    onRequestDelete: () -> Unit,
    onCancelDelete: () -> Unit,
) {
    val colors = v2
    // A null deletion status counts as no request, because the check below compares requested with
    // true.
    val s = state.deletionStatus
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(colors.card)
            .border(1.dp, colors.urgent.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
            .padding(18.dp)
            .testTag("delete_panel"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (s?.requested == true) {
            Text("Deletion requested", color = colors.urgent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // deleteAfter is cut to its first ten characters. When it is null, the general 30-day
            // sentence is shown instead.
            Text(
                s.deleteAfter?.let { "Your account will be deleted on or after ${it.take(10)}. We email you before it happens." }
                    ?: "We will delete your account and everything in it within 30 days and confirm by email.",
                Modifier.testTag("delete_requested_line"),
                color = colors.ink2,
                fontSize = 15.sp,
            )
            // The cancel button is disabled while a deletion call is in flight, and its label
            // reads "Working..." during that time.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card2)
                    .border(1.dp, colors.line, RoundedCornerShape(14.dp))
                    .clickable(enabled = !state.deletionBusy, onClick = onCancelDelete)
                    .testTag("delete_cancel_btn"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (state.deletionBusy) "Working..." else "Keep my account (cancel the request)",
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Text("Delete your account", color = colors.urgent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "We wait 7 days before deleting anything and email you first. You can cancel until then.",
                color = colors.ink2,
                fontSize = 15.sp,
            )
            Text("What is deleted", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The deleted and kept lists come from shared model constants. Each entry gets one
            // bullet line, in list order.
            for (item in DELETION_WHAT_GOES) Text("· $item", color = colors.ink2, fontSize = 15.sp)
            Text("What is kept", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            for (item in DELETION_WHAT_STAYS) Text("· $item", color = colors.ink2, fontSize = 15.sp)
            Text(
                "A plan that is still running must be cancelled first. Plans are managed on exampleapp.example.",
                color = colors.ink2,
                fontSize = 15.sp,
            )
            // The phrase is derived from the business name. It is shown both as the typed
            // instruction and as the field's placeholder.
            val phrase = deletionPhrase(businessName)
            Text(
                "To confirm, type: $phrase",
                modifier = Modifier.testTag("delete_phrase"),
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // The field is driven by the hoisted text. Each keystroke goes up to AccountScreen
            // through onConfirmTextChange and comes back as confirmText.
            OutlinedTextField(
                value = confirmText,
                onValueChange = onConfirmTextChange,
                singleLine = true,
                placeholder = { Text(phrase, color = colors.muted) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("delete_confirm_field"),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.ink,
                    unfocusedTextColor = colors.ink,
                    focusedBorderColor = colors.urgent,
                    unfocusedBorderColor = colors.line,
                ),
            )
            // All four conditions must hold: signed in, a non-blank business name, typed text
            // accepted by confirmsDeletion, and no call in flight. A blank business name therefore
            // blocks deletion whatever is typed, and in preview the button stays grey.
            val canDelete = state.isSignedIn &&
                businessName.isNotBlank() &&
                confirmsDeletion(confirmText, businessName) &&
                !state.deletionBusy
            // When canDelete is false, the button is grey and its click is disabled. The request
            // sends the text held in AccountScreen at the moment of the tap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canDelete) colors.urgent else colors.line)
                    .clickable(enabled = canDelete, onClick = onRequestDelete)
                    .testTag("delete_request_btn"),
                contentAlignment = Alignment.Center,
            ) {
                // canDelete is false while busy, so "Sending..." always appears in the muted
                // colour on the grey button.
                Text(
                    if (state.deletionBusy) "Sending..." else "Delete my account",
                    color = if (canDelete) androidx.compose.ui.graphics.Color.White else colors.muted,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Explains why the button stays disabled in preview mode.
            if (!state.isSignedIn) {
                Text(
                    "Preview mode. Sign in to manage a real account.",
                    color = colors.muted,
                    fontSize = 14.sp,
                )
            }
        }
        // The result message sits below both branches, so it stays visible when a request or a
        // cancel switches the panel between them. It uses the urgent colour for errors and the
        // live colour otherwise.
        state.deletionMessage?.let {
            Text(
                it,
                modifier = Modifier.testTag("delete_message"),
                color = if (state.deletionMessageIsError) colors.urgent else colors.live,
                fontSize = 15.sp,
            )
        }
    }
}
