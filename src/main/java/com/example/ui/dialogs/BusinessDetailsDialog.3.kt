package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.BusinessDetails
import com.example.model.RECEPTIONIST_PRESETS
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary

// The list item that draws the business type label, its "required" badge,
// the preset dropdown card and the free-text field for a custom type.
@Composable
internal fun LazyItemScope.BusinessTypeSection(
    details: BusinessDetails,
    typeText: MutableState<String>
) {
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
        var isCustomType by remember(details.businessType) {
            // Keyed on details.businessType, so this flag is recomputed only when the saved type
            // changes. Typing in the text field or picking a menu item does not reset it. A blank
            // saved type starts in preset mode.
            mutableStateOf(
                details.businessType.isNotBlank() &&
                    RECEPTIONIST_PRESETS.none { it.industry == details.businessType }
            )
        }
        // Not keyed, so the menu always starts closed and keeps its open state across changes to
        // details.
        var menuExpanded by remember { mutableStateOf(false) }

        // The Box holds the card and the menu together so the DropdownMenu opens anchored to the
        // card rather than to the list item.
        Box(modifier = Modifier.fillMaxWidth()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp))
                    .clickable { menuExpanded = true }
                    .testTag("biz_type_dropdown"),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = InputBackground)
            ) {
                // In custom mode the card shows only "Custom", and the typed value appears in the
                // text field below. In preset mode an empty typeText leaves the card blank.
                Text(
                    text = if (isCustomType) "Custom" else typeText.value,
                    color = TextPrimary,
                    modifier = Modifier.padding(14.dp)
                )
            }

            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                modifier = Modifier.background(ObsidianSurface)
            ) {
                // Picking a preset overwrites typeText with that industry name, so any custom text
                // typed earlier is lost.
                RECEPTIONIST_PRESETS.forEach { preset ->
                    DropdownMenuItem(
                        text = { Text(preset.industry, color = TextPrimary) },
                        onClick = {
                            typeText.value = preset.industry
                            isCustomType = false
                            menuExpanded = false
                        }
                    )
                }
                // Picking "Custom" leaves typeText unchanged. If a preset was chosen before, the
                // text field opens already holding that preset's name.
                DropdownMenuItem(
                    text = { Text("Custom", color = TextPrimary) },
                    onClick = {
                        isCustomType = true
                        menuExpanded = false
                    }
                )
            }
        }

        // The free-text field exists only in custom mode, and every keystroke writes straight into
        // typeText.
        if (isCustomType) {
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
