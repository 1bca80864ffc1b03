/*
 * Renders a full-width dialog for editing a business profile: name, type, own phone, address and
 * website, plus a hours row and a website-reading panel. BusinessDetailsDialog holds the five text
 * values as MutableState and hands each state object to a list-item composable, which reads and
 * writes it directly through small helpers. The Save item reads all five states when tapped and
 * passes them to onSave. The website item sends the field's text to onScrape and shows the
 * scrapeSummary and scrapeFindings the caller passes back in. The business-type item adds its own
 * preset-or-custom flag and a dropdown that update the shared type state.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.BusinessDetails
import com.example.model.RECEPTIONIST_PRESETS
import com.example.model.SiteReadFindings
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.CyanGlow

/**
 * A small bold label over a value, or over [fallback] in the secondary text
 * colour when the value is blank.
 */
@Composable
private fun ScrapeSection(title: String, value: String, fallback: String, testTag: String) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = title,
            color = SapphireAura,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        // Both the text and its colour come from the same isBlank test, so a whitespace-only value
        // such as "   " shows the fallback in TextSecondary instead of an empty line.
        val displayValue = if (value.isBlank()) fallback else value
        val valueColor = if (value.isBlank()) TextSecondary else TextPrimary
        Text(
            text = displayValue,
            color = valueColor,
            fontSize = 12.sp,
        )
    }
}

/**
 * Dialog for editing a contact's business details. The editable fields are
 * seeded from [initialDetails] and re-seeded whenever the matching value in
 * [initialDetails] changes.
 */
@Composable
fun BusinessDetailsDialog(
    initialDetails: BusinessDetails,
    onSave: (String, String, String, String, String) -> Unit,
    onScrape: (String) -> Unit,
    onEditWorkingHours: () -> Unit,
    scrapeSummary: String,
    scrapeFindings: SiteReadFindings?,
    websiteHint: String,
    onDismiss: () -> Unit,
    workingHoursSummary: String,
) {
    // If the caller passes new details where only businessName differs, only this state is rebuilt
    // and anything typed into it is lost. The other four states keep their edits, and a name typed
    // here survives any change that leaves initialDetails.businessName the same.
    val businessName = remember(initialDetails.businessName) { mutableStateOf(initialDetails.businessName) }
    val businessType = remember(initialDetails.businessType) { mutableStateOf(initialDetails.businessType) }
    val ownPhone = remember(initialDetails.ownPhone) { mutableStateOf(initialDetails.ownPhone) }
    val website = remember(initialDetails.website) { mutableStateOf(initialDetails.website) }
    val address = remember(initialDetails.address) { mutableStateOf(initialDetails.address) }

    // usePlatformDefaultWidth = false lets the card's fillMaxWidth(0.95f) set the width instead of
    // the platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val configuration = LocalConfiguration.current
        // Caps the card at 92% of the screen height; for example, an 800 dp screen gives a 736 dp
        // maximum. Past that height the LazyColumn inside scrolls instead of the dialog growing.
        val maxHeight = configuration.screenHeightDp.dp * 0.92f

        // clip comes before background so the fill takes the 20 dp rounded shape, and the border
        // is drawn last with the same shape so it traces that edge.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = maxHeight)
                .clip(RoundedCornerShape(20.dp))
                .background(ObsidianBackground)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("business_details_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground),
        ) {
            // Each item below is one section, and the item order here is the order on screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item { BusinessDetailsHeader(onDismiss) }
                item { BusinessNameItem(businessName) }
                item { BusinessTypeSection(initialDetails, businessType) }
                item { OwnPhoneItem(ownPhone) }
                // addressItem is a plain composable that takes the item scope as its second
                // argument, so the lambda's receiver is passed explicitly as this; hoursItem below
                // works the same way.
                item { addressItem(address, this) }
                // scrapeSummary and scrapeFindings come only from this dialog's parameters and
                // pass through unchanged, so any result of onScrape shows here only when the
                // caller supplies new values.
                item { BusinessWebsiteItem(websiteHint, website, onScrape, scrapeSummary, scrapeFindings) }
                item { hoursItem(workingHoursSummary, onEditWorkingHours, this) }
                // The states go in SaveButtonItem's parameter order (name, type, address, website,
                // ownPhone), not the order they are declared above.
                item { SaveButtonItem(onSave, businessName, businessType, address, website, ownPhone) }
            }
        }
    }
}

/**
 * Title block on the left and a close button pushed to the right edge by SpaceBetween.
 */
@Composable
private fun BusinessDetailsHeader(onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(
                text = "Business details",
                color = TextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "What it knows about you. It reads this on every call.",
                color = TextSecondary,
                fontSize = 13.sp,
            )
        }
        // The close button calls the same onDismiss as the dialog's dismiss request, so closing by
        // either route takes one path and neither one calls onSave.
        IconButton(onClick = onClose, modifier = Modifier.testTag("close_business_details_btn")) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
        }
    }
}

// List item for the name it says when it answers.
@Composable
private fun LazyItemScope.BusinessNameItem(state: MutableState<String>) {
    // The field is fully controlled by the dialog's businessName state. readInputText reads
    // state.value, and onTextValueChange ends in writeState, so each keystroke replaces the whole
    // stored string.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("BUSINESS NAME", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        OutlinedTextField(
            value = readInputText(state),
            onValueChange = { onTextValueChange(state, it) },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("biz_name_input"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder
            )
        )
        Text(
            "It says this out loud when it answers. Write it how you would say it, not how it appears on your paperwork.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}

// The list item that draws the business type label, its "required" badge,
// the preset dropdown card and the free-text field for a custom type.
@Composable
internal fun LazyItemScope.BusinessTypeSection(
    details: BusinessDetails,
    typeText: MutableState<String>
) {
    // A label row with the badge, a clickable card anchoring the preset menu, and a free-text
    // field shown only in custom mode.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "TYPE OF BUSINESS",
                color = SapphireAura,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // The badge is only drawn: the Save button sends whatever typeText holds, including a
            // blank value.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(AmberCore.copy(alpha = 0.2f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    text = "REQUIRED",
                    color = AmberLight,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // A non-blank type that matches none of the presets counts as a custom one
        val isCustomType = remember(details.businessType) {
            // Keyed on the initial details.businessType, not on typeText. For example, an initial
            // "Bakery" that is not a preset industry starts as true, so the card shows Other and
            // the field below shows "Bakery". A blank initial starts as false. Choices made in the
            // menu stay in effect until details.businessType itself changes, which recomputes the
            // flag.
            mutableStateOf(
                details.businessType.isNotBlank() &&
                    RECEPTIONIST_PRESETS.none { it.industry == details.businessType }
            )
        }
        // Not keyed, so it survives recomposition. raiseFlag opens it when the card is clicked,
        // and it closes on dismiss or when any menu item is clicked.
        val menuExpanded = remember { mutableStateOf(false) }

        // The Box lets DropdownMenu anchor itself to the card's position.
        Box(modifier = Modifier.fillMaxWidth()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp))
                    .clickable { raiseFlag(menuExpanded) }
                    .testTag("biz_type_dropdown"),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = InputBackground)
            ) {
                // In custom mode the card shows only "Other", and the typed value appears in the
                // text field below. In preset mode an empty typeText shows the prompt.
                IndustrySelectorRow(isCustomType, typeText)
            }

            // expanded is read through readFlag on every recomposition, so setting menuExpanded
            // anywhere opens or closes the menu.
            DropdownMenu(
                expanded = readFlag(menuExpanded),
                onDismissRequest = { writeFlag(menuExpanded, false) },
                modifier = Modifier.background(ObsidianSurface)
            ) {
                // The menu items write typeText, isCustomType and menuExpanded directly; they are
                // the only code in this section that sets isCustomType after it is created.
                IndustryDropdownMenu(typeText, isCustomType, menuExpanded)
            }
        }

        // The custom field edits the same typeText that the preset items write, so the value saved
        // is whichever was set last. Picking a preset after typing a custom type overwrites the
        // typed text.
        if (readFlag(isCustomType)) {
            OutlinedTextField(
                value = typeText.value,
                onValueChange = { typeText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(InputBackground)
                    .testTag("biz_type_input"),
                placeholder = {
                    Text(text = "e.g. Bakery")
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedBorderColor = CyanAccent,
                    unfocusedBorderColor = ObsidianCardBorder
                )
            )
        }
    }
}

@Composable
private fun ColumnScope.IndustrySelectorRow(
    otherSelected: MutableState<Boolean>,
    selectedIndustry: MutableState<String>,
) {
    // The Other flag takes precedence over the text: with otherSelected true and selectedIndustry
    // "Bakery", the card still reads Other.
    val display = when {
        otherSelected.value -> "✏️ Other"
        selectedIndustry.value.isNotBlank() -> selectedIndustry.value
        else -> "Choose your industry"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // TextSecondary is used only when the prompt is showing (flag false and text blank). A
        // chosen preset or the Other label is drawn in TextPrimary.
        Text(
            display,
            color = if (!otherSelected.value && selectedIndustry.value.isBlank()) TextSecondary else TextPrimary,
            fontSize = 14.sp,
        )
        Icon(
            Icons.Default.ArrowDropDown,
            contentDescription = "Choose your industry",
            tint = TextSecondary,
        )
    }
}

/**
 * One item per preset, each tagged with its id for UI tests, followed by a single Other item. A
 * preset click closes the menu, clears the custom flag and replaces the text with that preset's
 * industry, dropping any custom text typed before.
 */
@Composable
private fun ColumnScope.IndustryDropdownMenu(
    selectedIndustry: MutableState<String>,
    otherSelected: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
) {
    // Preset industries
    RECEPTIONIST_PRESETS.forEach { preset ->
        DropdownMenuItem(
            text = {
                Text(
                    "${preset.emoji} ${preset.industry}",
                    color = TextPrimary,
                    fontSize = 13.sp,
                )
            },
            onClick = {
                menuExpanded.value = false
                otherSelected.value = false
                selectedIndustry.value = preset.industry
            },
            modifier = Modifier.testTag("biz_type_option_${preset.id}"),
        )
    }

    // "Other" option
    DropdownMenuItem(
        text = {
            Text("✏️ Other", color = TextPrimary, fontSize = 13.sp)
        },
        onClick = {
            menuExpanded.value = false
            if (RECEPTIONIST_PRESETS.any { it.industry == selectedIndustry.value }) {
                // The text is cleared only when it currently equals a preset industry. Switching
                // from a preset to Other starts the custom field empty, while a custom value
                // already there, such as "Bakery", is kept.
                selectedIndustry.value = ""
            }
            otherSelected.value = true
        },
        modifier = Modifier.testTag("biz_type_other"),
    )
}

// List item asking for the owner's own phone number: label, input field and hint.
@Composable
private fun LazyItemScope.OwnPhoneItem(state: MutableState<String>) {
    // Any text is accepted as typed: no formatting, digit filter or validation is applied before
    // it reaches the shared state.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "YOUR OWN PHONE",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The clip comes before background so the fill takes the rounded shape. UI tests find the field by the "biz_phone_input" tag, so renaming it
        // breaks them.
        OutlinedTextField(
            value = readState(state),
            onValueChange = { writeState(state, it) },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("biz_phone_input"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder
            )
        )
        Text(
            "Not the number customers ring \u2014 yours. Saved with your business profile so AskMuse can reach you.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * readFlag and writeFlag are the Boolean counterparts of readState and writeState.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readState(state: MutableState<String>): String = state.value

private fun writeState(state: MutableState<String>, value: String) { state.value = value }

/**
 * readAddress and writeAddress do the same as readState and writeState; the address field goes
 * through them.
 */
private fun readAddress(state: MutableState<String>): String = state.value

private fun writeAddress(state: MutableState<String>, value: String) { state.value = value }

private fun readInputText(state: MutableState<String>): String = state.value

/**
 * The name field's change handler ends in writeState, which sets state.value to the new string.
 */
private fun onTextValueChange(state: MutableState<String>, value: String) {
    writeState(state, value)
}

private fun onAddressValueChange(state: MutableState<String>, value: String) {
    writeAddress(state, value)
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * raiseFlag is writeFlag(state, true); the type card uses it to open the preset menu.
 */
private fun raiseFlag(state: MutableState<Boolean>) {
    writeFlag(state, true)
}

/**
 * Calls content with the state's text as it is at call time, not as it was at composition.
 */
private fun invokeWithText(content: (String) -> Unit, state: MutableState<String>) = content(readState(state))

/**
 * Label, a single-line address field and a hint. Edits go through onAddressValueChange into
 * writeAddress, which stores the text as typed.
 */
@Composable
private fun addressItem(state: MutableState<String>, itemScope: LazyItemScope) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = "BUSINESS ADDRESS",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        OutlinedTextField(
            value = readAddress(state),
            onValueChange = { onAddressValueChange(state, it) },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("business_address_field"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder
            )
        )
        Text(
            text = "Used for the map link in booking confirmation texts",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * Holds no hours itself: it shows the caller's summary string and hands editing to onEditHours.
 */
@Composable
private fun hoursItem(hoursSummary: String, onEditHours: () -> Unit, itemScope: LazyItemScope) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "HOURS IT ANSWERS",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Text(
            text = "Outside these hours it still picks up and takes a message — it just will not promise you are open.",
            color = TextSecondary,
            fontSize = 12.sp
        )
        // A whitespace-only summary counts as blank, so the "Currently:" line is left out, and
        // HoursHintText shows its not-yet-set text for the same input.
        if (hoursSummary.isNotBlank()) {
            Text(
                text = "Currently: $hoursSummary",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("hours_current_line")
            )
        }
        // The click goes straight to onEditHours. The button's content shows HoursHintText for the
        // same hoursSummary text, and heightIn keeps the button at least 46 dp tall even when that
        // content is shorter.
        Button(
            onClick = onEditHours,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag("open_calendar_hours_btn"),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ObsidianCard,
                contentColor = TextPrimary
            ),
            border = BorderStroke(1.dp, ObsidianBorderGlow),
            content = { HoursHintText(hoursSummary) }
        )
        Text(
            text = "Days and per-day times live in Calendar & Availability — they change what she offers on the very next call.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}

// Website section of the business details dialog as a lazy item: the URL field, the read
// button, and the summary card with the services, facts, hours and phone read off the site.
@Composable
private fun LazyItemScope.BusinessWebsiteItem(
    websiteHint: String,
    websiteField: MutableState<String>,
    onScrape: (String) -> Unit,
    summary: String,
    findings: SiteReadFindings?,
) {
    // Label, URL field, an optional full-value line, an optional hint, and the read button. The
    // results card appears once a summary arrives.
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
        LaunchedEffect(websiteHint) {
            // A blank hint leaves the synced value unchanged.
            if (websiteHint.isNotBlank()) {
                // syncedValue is remembered without a key and starts as "". The effect runs on
                // first composition and again each time websiteHint changes. When the hint is
                // non-blank, it copies whatever the field holds at that moment.
                syncedValue = websiteField.value
            }
        }

        // The field writes websiteField directly with no trimming, so leading and trailing spaces
        // are kept and also reach Save and onScrape.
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
        // The length is measured after trimming, so surrounding spaces don't count: a 29-character
        // address shows this line and a 28-character one does not.
        if (trimmedValue.length > 28) {
            Text(
                text = "Full address: $trimmedValue",
                color = TextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.testTag("website_full_value"),
            )
        }

        // Shown while the field still holds the value last synced in.
        if (websiteHint.isNotBlank() && websiteField.value == syncedValue) {
            // Typing anything different from syncedValue hides the hint, and typing the same text
            // back shows it again. Before the effect has run, syncedValue is empty, so an empty
            // field also counts as a match.
            Text(
                websiteHint,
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

        // This sends the field's current text, untrimmed, not the saved websiteHint. An address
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
            Text("Read my site", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        // The card appears only for a non-blank summary. Inside it, the sections appear only when
        // findings is non-null, so a summary with null findings shows just the heading and the
        // summary text.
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
                // The heading colour comes from the LocalAppColors theme accent, while the rest of
                // this file uses fixed theme colours.
                Text(
                    "WHAT IT FOUND",
                    color = LocalAppColors.current.accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                Text(summary, color = TextPrimary, fontSize = 12.sp)
                if (findings != null) {
                    Spacer(Modifier.height(2.dp))
                    ScrapeSection(
                        title = "SERVICES & PRICES",
                        value = findings.details,
                        fallback = "No services or prices found on the site",
                        testTag = "scrape_details_section",
                    )
                    // Facts shown before the list is expanded
                    val knowledgeCap = 6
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
                        // An empty knowledge list shows this message, and the cap and more link
                        // below are skipped.
                        if (findings.knowledge.isEmpty()) {
                            Text("No facts found on the site", color = TextSecondary, fontSize = 12.sp)
                        } else {
                            // Tap expands the whole list inline.
                            var expanded by remember(findings) { mutableStateOf(false) }
                            // The expanded state is keyed on findings, so a new findings object
                            // starts collapsed again, and nothing here collapses it after a tap.
                            // For example, 10 facts with a cap of 6 show the first 6.
                            val visibleFacts = if (expanded) findings.knowledge else findings.knowledge.take(knowledgeCap)
                            visibleFacts.forEach { line ->
                                Text("• $line", color = TextPrimary, fontSize = 12.sp)
                            }
                            // hidden counts the facts left out: 10 - 6 = 4 gives "+4 more". Once
                            // expanded it is 10 - 10 = 0, so the link disappears.
                            val facts = findings.knowledge.size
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
                        title = "OPENING HOURS",
                        value = findings.hours,
                        fallback = "No opening hours found on the site",
                        testTag = "scrape_hours_section",
                    )
                    // A blank phone passes "" so the fallback shows. Otherwise the suffix follows
                    // findings.phoneFilledField as given, because this item only reports it and
                    // never writes the own-phone state.
                    ScrapeSection(
                        title = "PHONE ON THE SITE",
                        // Says whether the found number went into the phone field
                        value = if (findings.phone.isBlank()) "" else
                            if (findings.phoneFilledField) "${findings.phone} — put in Your own phone above"
                            else "${findings.phone} — your own phone box already had a number, so I left it alone",
                        fallback = "No phone number found on the site",
                        testTag = "scrape_phone_section",
                    )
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

@Composable
private fun RowScope.HoursHintText(hoursSummary: String) {
                                    // Only two outcomes: a non-blank summary gives the already-set
                                    // text, and anything else, including a whitespace-only
                                    // summary, gives the set-each-day prompt.
                                    val hint = when {
                                        hoursSummary.isNotBlank() -> "🗓 Already set — tap to edit"
                                        else -> "🗓 Set each day'hoursSummary hours →"
                                    }
                                    // No colour is set here, so the text takes the Button's
                                    // contentColor, TextPrimary.
                                    Text(
                                        hint,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }

/**
 * Values are sent exactly as typed, with no trimming or required-field check. The button does not
 * call onDismiss itself, so whether the dialog closes after saving is left to the caller.
 */
@Composable
private fun LazyItemScope.SaveButtonItem(
    onSave: (String, String, String, String, String) -> Unit,
    name: MutableState<String>,
    type: MutableState<String>,
    address: MutableState<String>,
    website: MutableState<String>,
    ownPhone: MutableState<String>
) {
    // onSave takes five Strings by position, so swapping two arguments still compiles; keep name
    // through ownPhone in the order the callback expects. The values are read inside the click
    // lambda, so they reflect the states at tap time.
    Button(
        onClick = {
            onSave(name.value, type.value, address.value, website.value, ownPhone.value)
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .testTag("save_business_details_btn"),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
    ) { Text("Save") }
}

/**
 * Each setter assigns MutableState.value, which makes composables reading that name recompose
 * with the new text.
 */
private fun setFirstValue(state: MutableState<String>, s: String) { state.value = s }

/**
 * setSecondValue through setFifthValue and setSearchValue have the same body as setFirstValue.
 * Which value each one changes depends only on the state object passed in.
 */
private fun setSecondValue(state: MutableState<String>, s: String) { state.value = s }

private fun setThirdValue(state: MutableState<String>, s: String) { state.value = s }

private fun setFourthValue(state: MutableState<String>, s: String) { state.value = s }

private fun setFifthValue(state: MutableState<String>, s: String) { state.value = s }

private fun setSearchValue(state: MutableState<String>, s: String) { state.value = s }

