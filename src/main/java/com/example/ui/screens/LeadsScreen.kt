/*
 * Renders the leads inbox from AppUiState as one lazy list. LeadsScreen picks a single branch in a
 * fixed order: the load error first, then the empty state, then one card per lead. LeadCard builds
 * each row from a Lead: leadSource supplies the source pill, niceLeadWhen formats the submitted
 * time in the business zone, prettyPhone formats the phone for display, and ContactChip makes the
 * dial and email actions tappable. No state is held here, and the only call back into the view
 * model switches the tab to Setup.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Lead
import com.example.model.LeadNetwork
import com.example.model.leadSource
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Leads — the inbox of every lead brought in through a connected Facebook / Instagram page.
 *
 * A load error renders an explainer instead of any rows; an empty list renders a
 * "nothing connected yet" explainer pointing at Setup instead of a blank list.
 */
@Composable
fun LeadsScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // Read once here and handed down to every card, so the rows, the New badge and the chips all
    // share the theme's accent.
    val accent = LocalAppColors.current.accent

    // Lead rows are keyed by id, and Compose requires keys in a lazy list to be unique, so two
    // leads sharing an id would fail at layout.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp)
    ) {
        item { Text("Leads", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        when {
            // The error is tested before emptiness, so a failed load shows only this card even
            // when uiState.leads is not empty.
            uiState.leadsLoadError != null -> item {
                InfoCard {
                    Text(
                        "Could not load your leads just now: ${uiState.leadsLoadError}. " +
                            "Nothing is shown rather than risk another account's — pull to refresh to try again.",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            // This branch is reached only when there is no load error and the list is empty.
            uiState.leads.isEmpty() -> item {
                InfoCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "No leads here yet",
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "This inbox fills up when a Facebook or Instagram page is connected to " +
                                "your business — every lead form and DM lands here, worked the same way " +
                                "as a call. Nothing is connected yet, so there is nothing to show.",
                            color = TextSecondary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                        // Navigates by switching the view model's tab rather than opening a new
                        // screen.
                        Button(
                            onClick = { viewModel.setTab(NavigationTab.SETUP) },
                            modifier = Modifier.testTag("leads_open_setup_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ObsidianCard,
                                contentColor = TextPrimary
                            ),
                            border = BorderStroke(1.dp, ObsidianCardBorder)
                        ) {
                            Text("Open Setup", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            else -> items(uiState.leads, key = { it.id }) { lead ->
                LeadCard(
                    lead = lead,
                    zone = uiState.businessZoneId,
                    accent = accent
                )
            }
        }
    }
}

/**
 * Shared frame for the error and empty-state explainers. Clip comes before background and border,
 * so the fill stays inside the 16dp rounded corners and the border is drawn over it.
 */
@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ObsidianSurface)
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        // The Box gives the content lambda one padded slot, so callers pass a single Text or
        // Column.
        Box(modifier = Modifier.padding(18.dp)) { content() }
    }
}

@Composable
private fun LeadCard(lead: Lead, zone: ZoneId, accent: Color) {
    val context = LocalContext.current
    // leadSource maps the lead's page to a network and a display label. The network chooses the
    // pill colour below.
    val source = leadSource(lead.page)
    // The match ignores case, so "NEW" and "New" both count. isNew drives both the tinted border
    // and the badge.
    val isNew = lead.status.equals("new", ignoreCase = true)
    // Covers all three LeadNetwork values. Web leads fall back to the theme accent instead of a
    // fixed colour.
    val networkColor = when (source.network) {
        LeadNetwork.FACEBOOK -> Color(0xFF1877F2)
        LeadNetwork.INSTAGRAM -> Color(0xFFE1306C)
        LeadNetwork.WEB -> accent
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ObsidianSurface)
            .border(
                1.dp,
                if (isNew) accent.copy(alpha = 0.4f) else ObsidianCardBorder,
                RoundedCornerShape(16.dp)
            ),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank name shows "Lead". weight(1f) takes the spare width, which pushes the
                // New badge to the end of the row.
                Text(
                    text = lead.name.ifBlank { "Lead" },
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                if (isNew) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(accent.copy(alpha = 0.18f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) { Text("New", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                }
            }

            // Source pill — says plainly which page this lead came from.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(networkColor.copy(alpha = 0.15f))
                        .border(1.dp, networkColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) { Text(source.label, color = networkColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }

                // niceLeadWhen returns an empty string for blank or unparseable values, so the
                // timestamp text is simply left out.
                val submitted = niceLeadWhen(lead.submittedAt, zone)
                if (submitted.isNotBlank()) Text(submitted, color = TextMuted, fontSize = 11.sp)
            }

            // A blank message is skipped, so no empty gap is added to the card.
            if (lead.message.isNotBlank()) {
                Text(lead.message, color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
            }

            // Each field is trimmed first, so whitespace-only values count as blank. Only one
            // contact line is shown, chosen in this order: phone, then email, then free-form
            // contact, then the placeholder.
            val phone = lead.phone.trim()
            val email = lead.email.trim()
            val contact = lead.contact.trim()
            when {
                // The label uses the pretty form, but the tel: URI keeps only digits and '+'. For
                // example, "(555) 123-4567" dials tel:5551234567.
                phone.isNotBlank() -> ContactChip("📞 ${prettyPhone(phone)}", accent) {
                    // runCatching absorbs a failed startActivity, such as when no dialer is
                    // installed, so the tap does nothing instead of crashing.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' }))
                        )
                    }
                }
                // Opens a mail app with the address. A failure to start it is swallowed in the
                // same way as the dial action.
                email.isNotBlank() -> ContactChip("✉ $email", accent) {
                    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
                }
                // A free-form contact is shown as plain text and cannot be tapped.
                contact.isNotBlank() -> Text(contact, color = TextSecondary, fontSize = 13.sp)
                else -> Text("No contact details left", color = TextMuted, fontSize = 12.sp)
            }

            // Drop `meta:` tags from the notes.
            val extra = lead.crmNotes.replace(Regex("meta:\\S+", RegexOption.IGNORE_CASE), "").trim(' ', '·')
            if (extra.isNotBlank()) Text(extra, color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * clickable sits after clip and background and before padding, so the ripple follows the rounded
 * shape and the padded area is part of the tap target.
 */
@Composable
private fun ContactChip(text: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) { Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Returns an empty string for blank input and for any parse or format failure, because of
 * getOrDefault.
 */
private fun niceLeadWhen(stored: String, zone: ZoneId): String {
    if (stored.isBlank()) return ""
    return runCatching {
        // Values ending in Z or holding a '+' or '-' offset after the time are parsed as they
        // stand. Anything else is cut to its first 19 characters (date, 'T', hh:mm:ss) and read as
        // UTC, so fractional seconds and any other suffix are dropped.
        val instant = Instant.parse(if (stored.endsWith("Z") || stored.contains("+") || stored.substringAfter('T').contains('-')) stored else stored.take(19) + "Z")
        // Produces an abbreviated month, the day, and a 12-hour time with AM/PM in the business
        // zone. No year is shown, and the month name follows the default locale.
        DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(zone).format(instant)
    }.getOrDefault("")
}

/**
 * Applies North American grouping only when exactly ten digits remain after the checks below.
 * Anything else is returned exactly as given.
 */
private fun prettyPhone(raw: String): String {
    // Only one leading 1 is removed. "+1 (555) 123-4567" gives "15551234567", then "5551234567",
    // then "+1 555 123 4567". A ten-digit number that starts with 1 drops to nine digits and is
    // returned raw.
    val digits = raw.filter { it.isDigit() }.removePrefix("1")
    return if (digits.length == 10) "+1 ${digits.substring(0, 3)} ${digits.substring(3, 6)} ${digits.substring(6)}" else raw
}
