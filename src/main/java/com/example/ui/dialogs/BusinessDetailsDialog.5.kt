package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// List item asking for the owner's own phone number: label, input field and hint.
@Composable
private fun LazyItemScope.OwnPhoneItem(state: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "YOUR OWN PHONE",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The field shows only what phoneText reads back from state, so an edit that setPhoneText
        // does not store is never displayed. The clip comes before background so the fill takes
        // the rounded shape. UI tests find the field by the "biz_phone_input" tag, so renaming it
        // breaks them.
        OutlinedTextField(
            value = phoneText(state),
            onValueChange = { setPhoneText(state, it) },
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
        // This hint separates this number from the one customers call, so the owner does not enter
        // the wrong one.
        Text(
            "Not the number customers ring \u2014 yours. Saved with your business profile so AskMuse can reach you.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}
