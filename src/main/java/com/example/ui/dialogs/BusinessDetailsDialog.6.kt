package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readInputText(state: MutableState<String>): String = state.value

private fun onTextValueChange(state: MutableState<String>, value: String) {
    writeState(state, value)
}

private fun onAddressValueChange(state: MutableState<String>, value: String) {
    writeAddress(state, value)
}

/**
 * Writing a MutableState makes every composable that reads it recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only ever sets the flag to true; clearing it takes a separate writeFlag call.
 */
private fun raiseFlag(state: MutableState<Boolean>) {
    writeFlag(state, true)
}

/**
 * Reads the state when called, so content gets the current text, not a value captured earlier.
 */
private fun invokeWithText(content: (String) -> Unit, state: MutableState<String>) = content(readState(state))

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
        // The clip must come before the background so the fill is cut to the 10 dp rounded
        // corners; swapping them would paint square corners behind the outline. The field shows
        // whatever the state holds at each recomposition, so typing appears only once
        // onAddressValueChange stores it, and singleLine keeps Enter from adding a newline.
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

@Composable
private fun hoursItem(spacing: String, orgOnly: () -> Unit, selfOnly: LazyItemScope) {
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
        // isNotBlank also treats whitespace-only text as empty, so a bare "Currently:" line never
        // shows.
        if (spacing.isNotBlank()) {
            Text(
                text = "Currently: $spacing",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("hours_current_line")
            )
        }
        // The click goes straight to orgOnly. The button's RowScope is handed to
        // hoursButtonContent along with the same spacing text, and heightIn keeps the button at
        // least 46 dp tall even when that content is shorter.
        Button(
            onClick = orgOnly,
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
            content = { hoursButtonContent(spacing, this) }
        )
        Text(
            text = "Days and per-day times live in Calendar & Availability — they change what she offers on the very next call.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}
