package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Body of the business details dialog. The editable fields live in caller-owned MutableState, so
 * edits stay visible to the caller once the dialog closes.
 */
@Composable
fun BusinessDetailsDialogContent(
    details: BusinessDetails,
    findings: SiteReadFindings,
    address: String,
    category: String,
    footer: String,
    name: MutableState<String>,
    phone: MutableState<String>,
    website: MutableState<String>,
    hours: MutableState<String>,
    notes: MutableState<String>,
    onReadSite: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onRow: (String, String, String, String, String) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // A bounded max height lets the LazyColumn scroll inside the card. Unbounded height would make
    // it throw. For example, an 800dp-tall screen gives a 736dp cap.
    val maxHeight = configuration.screenHeightDp.dp * 0.92f

    // Clip and border use the same 20dp shape so the outline follows the clipped edge. The
    // container color repeats the background so no default color shows.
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
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Items have no keys, so their position sets both display order and identity.
            // Off-screen items may leave composition, and typed text survives that only because
            // the state is hoisted.
            item { BusinessDetailsHeader(onClose) }
            item { BusinessDetailsNotesItem(notes) }
            item { BusinessDetailsInfoItem(details, name) }
            item { BusinessDetailsPhoneItem(phone) }
            item { BusinessDetailsFindingsItem(address, hours, onReadSite, category, findings) }
            item { BusinessDetailsWebsiteItem(website) }
            item { BusinessDetailsSaveItem(footer, onSave) }
            item { BusinessDetailsActions(onRow, notes, name, phone, hours, website) }
        }
    }
}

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
        // Tests find nodes by these tags, so changing a tag string breaks the tests that look it
        // up.
        IconButton(onClick = onClose, modifier = Modifier.testTag("close_business_details_btn")) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
        }
    }
}
