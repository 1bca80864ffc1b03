package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.SiteReadFindings
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// Website section of the business details dialog as a lazy item: the URL field, the read
// button, and the summary card with the services, facts, hours and phone read off the site.
@Composable
private fun LazyItemScope.BusinessWebsiteItem(
    websiteUrl: String,
    websiteField: MutableState<String>,
    onScrape: (String) -> Unit,
    summary: String,
    findings: SiteReadFindings?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "WEBSITE",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )

        // Last value synced into the field from the saved website.
        var syncedValue by remember { mutableStateOf("") }
        // Picks up the saved website whenever it changes.
        LaunchedEffect(websiteUrl) {
            websiteSyncEffect(websiteUrl, websiteField) { syncedValue = it }
        }

        OutlinedTextField(
            value = websiteField.value,
            onValueChange = { websiteField.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("biz_website_input"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder,
            ),
        )

        // Long addresses get the full value spelled out below the field.
        val trimmedValue = websiteField.value.trim()
        // The length is taken after trimming, so surrounding spaces never push an address over 28
        // characters. A 30-character address gets the extra line.
        if (trimmedValue.length > 28) {
            Text(
                text = "Full address: $trimmedValue",
                color = TextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.testTag("website_full_value"),
            )
        }

        // Shown while the field still holds the value last synced in.
        if (websiteUrl.isNotBlank() && websiteField.value == syncedValue) {
            // This only shows while the field matches the value last synced from the saved
            // website. Any edit hides it, and it comes back if the text is typed back to that
            // value.
            Text(
                websiteUrl,
                color = AmberLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("website_hint"),
            )
        }

        Text(
            "It can send callers here — and it can read it, so you do not have to type your services and hours in by hand.",
            color = TextSecondary,
            fontSize = 12.sp,
        )

        // This sends the field's current text, untrimmed, not the saved websiteUrl. An address
        // typed but not yet saved is the one that gets read.
        Button(
            onClick = { onScrape(websiteField.value) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag("scrape_website_btn"),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ObsidianCard,
                contentColor = TextPrimary,
            ),
            border = BorderStroke(1.dp, ObsidianBorderGlow),
        ) {
            ScrapeButtonLabel()
        }

        // Nothing below the button shows until there is a non-blank summary. With a summary but
        // null findings, only the heading and the summary text appear.
        if (summary.isNotBlank()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(CyanAccent.copy(alpha = 0.08f))
                    .border(1.dp, CyanAccent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                    .padding(10.dp)
                    .testTag("scrape_summary_card"),
            ) {
                Text(
                    "WHAT IT FOUND",
                    color = LocalAppColors.current.primaryAccent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                Text(summary, color = TextPrimary, fontSize = 12.sp)
                // The sections and the save note need findings. The sections always appear in the
                // same order: services, facts, hours, phone. Each one shows its own empty message
                // instead of being dropped.
                if (findings != null) {
                    Spacer(Modifier.height(2.dp))
                    ScrapeSection(
                        label = "SERVICES & PRICES",
                        findings = findings.details,
                        empty = "No services or prices found on the site",
                        tag = "scrape_details_section",
                    )
                    // Facts shown before the list is expanded
                    val knowledgeCap = 6
                    // Facts are built inline rather than through ScrapeSection, because they are a
                    // capped, expandable list rather than a single value.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        modifier = Modifier.fillMaxWidth().testTag("scrape_knowledge_section"),
                    ) {
                        Text(
                            "FACTS IT PICKED UP",
                            color = SapphireAura,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp,
                        )
                        if (findings.knowledge.isEmpty()) {
                            Text("No facts found on the site", color = TextSecondary, fontSize = 12.sp)
                        } else {
                            // Tap expands the whole list inline.
                            var expanded by remember(findings) { mutableStateOf(false) }
                            // The list is capped at knowledgeCap (6) until tapped. With 10 facts,
                            // 6 show and the line below reads "+4 more". The expanded flag above
                            // is keyed on findings, so a new read starts collapsed again.
                            val visibleFacts = if (expanded) findings.knowledge else findings.knowledge.take(knowledgeCap)
                            visibleFacts.forEach { line ->
                                Text("• $line", color = TextPrimary, fontSize = 12.sp)
                            }
                            val facts = findings.knowledge.size
                            // This is zero when the list is expanded or holds 6 or fewer facts.
                            // The tap line then disappears, and nothing collapses the list again.
                            val hidden = facts - visibleFacts.size
                            if (hidden > 0) {
                                Text(
                                    "+$hidden more — tap to see them",
                                    color = CyanAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { expanded = true }
                                        .testTag("scrape_knowledge_more"),
                                )
                            }
                        }
                    }
                    ScrapeSection(
                        label = "OPENING HOURS",
                        findings = findings.hours,
                        empty = "No opening hours found on the site",
                        tag = "scrape_hours_section",
                    )
                    // A blank phone passes an empty string, not a message with a blank number in
                    // it. Otherwise the text depends on phoneFilledField, which says whether the
                    // number was copied into the phone field.
                    ScrapeSection(
                        label = "PHONE ON THE SITE",
                        // Says whether the found number went into the phone field
                        findings = if (findings.phone.isBlank()) "" else
                            if (findings.phoneFilledField) "${findings.phone} — put in Your own phone above"
                            else "${findings.phone} — your own phone box already had a number, so I left it alone",
                        empty = "No phone number found on the site",
                        tag = "scrape_phone_section",
                    )
                    // The wording says nothing is stored yet, and that hours belong in Calendar &
                    // Availability.
                    Text(
                        "These are suggestions read off your site — nothing is saved yet. " +
                            "Tap Save details and the services and facts go into her knowledge, so she " +
                            "can answer with them on calls. Hours are set in Calendar & Availability, not here.",
                        color = TextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.testTag("scrape_save_note"),
                    )
                }
            }
        }
    }
}
