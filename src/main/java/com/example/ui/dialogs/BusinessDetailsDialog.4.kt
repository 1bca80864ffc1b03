package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.RECEPTIONIST_PRESETS
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

@Composable
private fun ColumnScope.IndustrySelectorRow(
    otherSelected: MutableState<Boolean>,
    selectedIndustry: MutableState<String>,
) {
    // The "Other" flag outranks any stored industry, so custom text never shows here; a blank
    // industry with no flag shows the prompt.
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
        // Secondary color marks only the prompt case, mirroring the else branch above.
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
 * Each choice closes the menu, and picking a preset clears the "Other" flag so the chosen preset
 * is displayed.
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
            OtherOptionLabel()
        },
        onClick = {
            menuExpanded.value = false
            if (RECEPTIONIST_PRESETS.any { it.industry == selectedIndustry.value }) {
                // Only a preset name is cleared, so it is not carried over as the custom industry;
                // a value matching no preset is kept when "Other" is picked again.
                selectedIndustry.value = ""
            }
            otherSelected.value = true
        },
        modifier = Modifier.testTag("biz_type_other"),
    )
}
