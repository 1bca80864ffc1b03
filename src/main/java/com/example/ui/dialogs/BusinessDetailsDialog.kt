package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings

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
            color = com.example.ui.theme.sapphireAura,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        val displayValue = if (value.isBlank()) fallback else value
        val valueColor = if (value.isBlank()) com.example.ui.theme.textSecondary else com.example.ui.theme.textPrimary
        Text(
            text = displayValue,
            color = valueColor,
            fontSize = 12.sp,
        )
    }
}

/**
 * Dialog for editing a contact's business details. The editable fields are
 * seeded from [details] and re-seeded whenever the matching value in
 * [details] changes.
 */
@Composable
fun BusinessDetailsDialog(
    details: BusinessDetails,
    onSave: (String, String, String, String, String) -> Unit,
    onScrapeWebsite: (String) -> Unit,
    onDismiss: () -> Unit,
    scrapedName: String = "",
    findings: SiteReadFindings? = null,
    scrapedWebsite: String = "",
    onRetry: () -> Unit = {},
    scrapedPhone: String = "",
) {
    var businessName by remember(details.businessName) { mutableStateOf(details.businessName) }
    var businessType by remember(details.businessType) { mutableStateOf(details.businessType) }
    var ownPhone by remember(details.ownPhone) { mutableStateOf(details.ownPhone) }
    var website by remember(details.website) { mutableStateOf(details.website) }
    var address by remember(details.address) { mutableStateOf(details.address) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        businessDetailsDialogContent(
            details = details,
            businessName = { businessName },
            businessType = { businessType },
            ownPhone = { ownPhone },
            website = { website },
            address = { address },
            scrapedName = scrapedName,
            scrapedWebsite = scrapedWebsite,
            scrapedPhone = scrapedPhone,
            findings = findings,
            onDismiss = onDismiss,
            onSave = onSave,
            onScrapeWebsite = onScrapeWebsite,
            onRetry = onRetry,
        )
    }
}
