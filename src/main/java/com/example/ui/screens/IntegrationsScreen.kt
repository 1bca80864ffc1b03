/*
 * Renders the integrations page as one scrolling list of cards, driven by the AppUiState snapshot
 * passed in, with saves, connects and notices going back through AppViewModel. IntegrationsScreen
 * chooses what appears: a preview notice when signed out in preview mode, a loading line until
 * client facts load, then the Google Calendar, webhook and iCal cards. The only local state is the
 * disconnect-confirmation flag and the webhook URL draft. Both are held with remember, so they
 * last only while their card stays in composition. The copy buttons share one clipboard lambda
 * built in IntegrationsScreen, which also raises a success notice.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SupabaseApi
import com.example.model.ClientFacts
import com.example.model.NoticeKind
import com.example.model.SaveStatus
import com.example.model.parseInstant
import com.example.ui.components.BodyText
import com.example.ui.components.CardTitleRow
import com.example.ui.components.PanelCard
import com.example.ui.components.PillTone
import com.example.ui.components.PrimaryAction
import com.example.ui.components.SaveLine
import com.example.ui.components.ScreenHeader
import com.example.ui.components.SecondaryAction
import com.example.ui.components.SectionLabel
import com.example.ui.theme.AmberCore
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Integrations screen: Google Calendar, the outgoing webhook and the iCal feed. */
@Composable
fun IntegrationsScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
) {
    // Read once here and handed to the cards field by field, so each card sees only the values it
    // renders.
    val clientFacts = uiState.clientFacts
    // Captured during composition so the clipboard lambda can look up ClipboardManager later, when
    // a button is pressed.
    val context = LocalContext.current

    // Copies a value to the clipboard and confirms it with a notice.
    val writeToClipboard: (String, String, String) -> Unit = { label, value, successMessage ->
        val clipboardManager = context.getSystemService(ClipboardManager::class.java)
        clipboardManager?.setPrimaryClip(ClipData.newPlainText(label, value))
        viewModel.showNotice(successMessage, NoticeKind.SUCCESS)
    }

    // True only when signed in and the facts have not loaded yet. When signed out
    // (isSignedIn=false, loaded=false) this is false, so the cards render from whatever
    // clientFacts already holds.
    val isLoading = uiState.isSignedIn && !clientFacts.loaded

    LazyColumn(
        modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp)
            .testTag("integrations_list"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is the first item in both the loading and loaded states.
        item {
            ScreenHeader(
                title = "Hand the line to your calendar",
                subtitle = "These keep working when the call ends without a booking — bookings are only one of the things that happen when people call you.",
            )
        }

        // Preview mode without a sign-in gets a notice panel above the cards.
        if (!uiState.isSignedIn && uiState.previewMode) {
            item { PreviewDataCard() }
        }

        // While loading, one text item replaces all three cards. Otherwise a blank
        // googleConnectedAt or webhookUrl would briefly show as "Not connected" or "Off".
        if (isLoading) {
            item { BodyText("Loading your integrations…") }
        } else {
            item {
                GoogleCalendarCard(
                    clientFacts = clientFacts,
                    businessZoneId = uiState.businessZoneId,
                    viewModel = viewModel,
                )
            }
            item {
                // The status is looked up under the "webhook" key. It is null when the map has no
                // entry, and the card treats null as not saving.
                WebhookCard(
                    webhookUrl = clientFacts.webhookUrl,
                    webhookSecret = clientFacts.webhookSecret,
                    status = uiState.saves["webhook"],
                    viewModel = viewModel,
                    onCopy = writeToClipboard,
                )
            }
            item {
                // The feed URL is built from clientId and icalKey. The card shows its missing-key
                // message whenever the returned string is blank.
                IcalFeedCard(
                    icalUrl = SupabaseApi.icalFeedUrl(
                        uiState.clientId,
                        clientFacts.icalKey,
                    ),
                    onCopyLink = { url ->
                        writeToClipboard(
                            "Callbook iCal feed",
                            url,
                            "Copied — subscribe to it from Apple, Google or Outlook",
                        )
                    },
                )
            }
        }
    }
}

/**
 * The amber "PREVIEW · SAMPLE DATA" card shown above a screen's content in preview mode. The label
 * uses AmberCore so it matches the half-transparent amber border drawn around it.
 */
@Composable
fun PreviewDataCard(body: String = "Nothing is connected in the preview. Sign in to connect your own calendar and webhook.") {
    PanelCard(tone = AmberCore.copy(alpha = 0.5f)) {
        // Sample-data banner shown inside the amber preview card.
        Text(
            "PREVIEW · SAMPLE DATA",
            color = AmberCore,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        // The body defaults to the integrations wording. Passing another string reuses the same
        // amber card and label.
        BodyText(body)
    }
}

/**
 * Shows the Google connection state, starts a connect straight from the view model, and guards
 * disconnect behind a confirmation dialog.
 */
@Composable
private fun GoogleCalendarCard(
    clientFacts: ClientFacts,
    businessZoneId: ZoneId,
    viewModel: AppViewModel,
) {
    // Connection is judged only by a non-blank connect timestamp. A stored email with a blank
    // timestamp still shows "Not connected".
    val isConnected = clientFacts.googleConnectedAt.isNotBlank()
    // Uses remember rather than rememberSaveable, so an open dialog closes if the composition is
    // recreated, for example on a configuration change.
    var confirmDisconnect by remember { mutableStateOf(false) }

    PanelCard(Modifier.testTag("gcal_card")) {
        CardTitleRow(
            title = "Google Calendar",
            pill = if (isConnected) "Connected" else "Not connected",
            tone = if (isConnected) PillTone.GOOD else PillTone.NEUTRAL,
            pillTag = "gcal_state",
        )
        BodyText(
            "Bookings land on your calendar, and the line reads your busy times " +
                "before it offers an hour.",
        )

        if (isConnected) {
            // A blank email falls back to a generic label, so the account line is never empty
            // while connected.
            Text(
                text = clientFacts.googleEmail.ifBlank { "Connected account" },
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("gcal_account"),
            )
            // If parseInstant returns null, the "Connected …" line is left out rather than showing
            // raw text. Times use the business zone, not the device zone. For example, 14:05 UTC
            // in a UTC−5 zone renders as "9:05 AM", and Locale.US keeps month names in English.
            parseInstant(clientFacts.googleConnectedAt)?.let { connectedAt ->
                BodyText(
                    "Connected " +
                        DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
                            .withZone(businessZoneId)
                            .format(connectedAt),
                    muted = true,
                )
            }
            // Only opens the dialog. The disconnect call itself happens in the dialog's confirm
            // button.
            SecondaryAction(
                text = "Disconnect",
                tag = "google_disconnect_btn",
                onClick = { confirmDisconnect = true },
            )
        } else {
            // Connect goes straight to the view model, with no confirmation step.
            PrimaryAction(
                text = "Connect Google Calendar",
                tag = "google_connect_btn",
                onClick = viewModel::connectGoogleCalendar,
            )
        }
    }

    // The dialog sits outside PanelCard and is shown for as long as the flag is true.
    if (confirmDisconnect) {
        // Dismissing, Cancel and confirm all clear the flag. Confirm clears it before calling
        // disconnectGoogleCalendar, so the dialog closes on that same click.
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            title = { Text("Disconnect Google Calendar?") },
            text = {
                Text(
                    "The line stops writing bookings to that calendar, and it stops " +
                        "treating your busy times as bookable.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmDisconnect = false
                        viewModel.disconnectGoogleCalendar()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RoseBadge,
                        contentColor = Color.White,
                    ),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.testTag("confirm_google_disconnect_btn"),
                ) { Text("Disconnect") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDisconnect = false }) { Text("Cancel") }
            },
            containerColor = ObsidianSurface,
            titleContentColor = TextPrimary,
            textContentColor = TextSecondary,
        )
    }
}

/**
 * Edits a local URL draft and saves it with saveWebhook. A blank saved URL means the webhook is
 * off.
 */
@Composable
private fun WebhookCard(
    webhookUrl: String,
    webhookSecret: String,
    status: SaveStatus?,
    viewModel: AppViewModel,
    onCopy: (label: String, value: String, successMessage: String) -> Unit,
) {
    // The theme accent colours only the focused border of the URL field.
    val accent = LocalAppColors.current.accent
    // The draft is keyed on the saved URL. When webhookUrl changes, for example after a save or
    // turn-off, the draft resets to the new value and drops unsaved typing. While it stays the
    // same, edits survive recomposition.
    val urlDraft = remember(webhookUrl) { mutableStateOf(webhookUrl) }
    // Reflects the saved URL, not the draft, so typing never flips the pill, button labels or
    // visible sections.
    val isOn = webhookUrl.isNotBlank()

    PanelCard(Modifier.testTag("webhook_card")) {
        CardTitleRow(
            title = "Outgoing webhook",
            pill = if (isOn) "On" else "Off",
            tone = if (isOn) PillTone.GOOD else PillTone.NEUTRAL,
            pillTag = "webhook_state",
        )
        BodyText(
            "When something happens on your line — a booking made, a booking " +
                "cancelled, a call finished — it posts the same JSON to one URL. " +
                "Zapier, Make and n8n all accept it. HTTPS only.",
        )

        // Edits go only into the local draft. Nothing is sent until a save button is pressed.
        OutlinedTextField(
            value = urlDraft.value,
            onValueChange = { urlDraft.value = it },
            singleLine = true,
            label = { Text("Webhook URL") },
            placeholder = { Text("https://hooks.example/callbook") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = accent,
                unfocusedBorderColor = ObsidianCardBorder,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("webhook_url_input"),
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Enabled unless the status reports saving, and a null status counts as not saving.
            // The draft is sent exactly as typed, with no trimming or scheme check in this
            // composable.
            PrimaryAction(
                text = if (isOn) "Update webhook" else "Save webhook",
                tag = "webhook_save_btn",
                enabled = !(status?.saving ?: false),
                onClick = { viewModel.saveWebhook(urlDraft.value) },
            )
            // Turning off and test ping appear only once a non-blank URL has been saved.
            if (isOn) {
                // Saving an empty URL turns the webhook off.
                SecondaryAction(
                    text = "Turn it off",
                    tag = "webhook_off_btn",
                    enabled = !(status?.saving ?: false),
                    onClick = { viewModel.saveWebhook("") },
                )
                // Passes a fixed identifier string to the view model. Unlike the save buttons,
                // this one takes no enabled flag from the status.
                SecondaryAction(
                    text = "Test ping",
                    tag = "webhook_ping_btn",
                    onClick = { viewModel.testIntegrationWebhook("int_zap") },
                )
            }
        }
        // Receives the same status object that gates the two save buttons.
        SaveLine(
            status = status,
            tag = "webhook_msg",
        )
        // The ping help text and the signing-secret block appear only while the saved URL is
        // non-blank.
        if (isOn) {
            BodyText(
                "Test ping posts {\"event\":\"test_ping\"} to that URL right now " +
                    "and shows the status code it answers with, and how long it took.",
                muted = true,
            )

            // The secret section stays hidden when no secret is present, even with the webhook on.
            if (webhookSecret.isNotBlank()) {
                SectionLabel("Signing secret")
                Text(
                    text = webhookSecret,
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.testTag("webhook_secret"),
                )
                // Goes through the shared clipboard lambda. The first argument becomes the
                // ClipData label, and the last is the notice text.
                SecondaryAction(
                    text = "Copy secret",
                    tag = "webhook_secret_copy",
                    onClick = {
                        onCopy("Webhook signing secret", webhookSecret, "Copied the signing secret")
                    },
                )
                // Describes signing done elsewhere. Nothing in this card computes or checks the
                // HMAC.
                BodyText(
                    "Each post is signed with this secret — an HMAC-SHA256 of the " +
                        "timestamp and the body — so your receiver can check it really " +
                        "came from us.",
                    muted = true,
                )
            }
        } else {
            // Shown only while no URL is saved, in place of the ping and secret details.
            BodyText(
                "Add your webhook URL above and save it — then Test ping goes live.",
                muted = true,
            )
        }
    }
}

/**
 * Stateless card that shows either the feed URL with a copy button or a missing-key message,
 * chosen by whether the URL is blank.
 */
@Composable
private fun IcalFeedCard(
    icalUrl: String,
    onCopyLink: (String) -> Unit,
) {
    PanelCard(Modifier.testTag("ical_card")) {
        // The pill is null, so the tone passed here has no pill to colour.
        CardTitleRow(
            title = "Calendar feed (iCal)",
            pill = null,
            tone = PillTone.NEUTRAL,
        )
        // A blank URL means no feed key was available. The link and copy button are then left out
        // entirely.
        if (icalUrl.isBlank()) {
            BodyText(
                "This business row has no feed key yet — it is issued with the " +
                    "account. If you are seeing this, tell us and we will issue one.",
                modifier = Modifier.testTag("ical_missing"),
            )
        } else {
            BodyText("Subscribe from Apple, Google or Outlook — it updates automatically.")
            // The displayed link and the copied value are the same icalUrl string.
            LinkBox(icalUrl, "ical_link")
            SecondaryAction(
                text = "Copy link",
                tag = "ical_copy_btn",
                onClick = { onCopyLink(icalUrl) },
            )
        }
    }
}

/**
 * Draws read-only text in a bordered monospace box. The testTag argument goes on the inner Text,
 * not on the Box.
 */
@Composable
private fun LinkBox(text: String, testTag: String) {
    // Clip, background and border use the same rounded shape so the corners line up. Padding comes
    // last, so the text sits inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ObsidianBackground)
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The small monospace font lets long URLs wrap across lines instead of being cut off.
        Text(
            text = text,
            color = TextPrimary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
            modifier = Modifier.testTag(testTag),
        )
    }
}
