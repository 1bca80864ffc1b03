/*
 * Shows a modal dialog that collects a business name, phone number and opening schedule and passes
 * the three strings to a callback. Each field is backed by its own remembered Compose state, and
 * every keystroke writes straight back into that state. The save button reads the current values
 * at click time and is enabled only while the name and phone are non-empty. Closing the dialog is
 * left to the caller through the two callbacks.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Saving does not close the dialog by itself: onSave only receives the values, so the caller must
 * stop composing this dialog (or call its own dismiss logic) for it to go away. onDismissRequest
 * is what the platform Dialog invokes on a back press or an outside tap.
 */
@Composable
fun BusinessDetailsDialog(
    onDismissRequest: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    // Prompt state for the base business details
    var name by remember { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so the typed values survive recomposition
    // but reset once the dialog leaves composition, for example when it is reopened later.
    var phone by remember { mutableStateOf("") }
    // Pre-filled with the same text the placeholder shows, so that placeholder is only seen after
    // the user clears the field completely.
    var openingHours by remember { mutableStateOf("Mon-Fri 9am-6pm") }

    // The Surface inside supplies the rounded card, border and shadow, because Dialog itself draws
    // no container of its own.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = ObsidianCard,
            border = BorderStroke(1.dp, ObsidianCardBorder),
            shadowElevation = 24.dp
        ) {
            // A LazyColumn lets the form scroll when the soft keyboard or a small screen leaves
            // too little height. The 20dp spacing applies between the four item blocks, not
            // between the widgets inside each block.
            LazyColumn(
                modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = "Tell Acme Voice About Your Business",
                            style = TextStyle(color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        )
                        Text(
                            text = "These details are loaded automatically on startup. Your call can start once they're saved.",
                            style = TextStyle(color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                        )
                    }
                }

                // Input 1: Business Name
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "BUSINESS NAME",
                                color = SapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                            // The badge is purely visual. What actually gates saving is the
                            // enabled condition on the save button, which checks both name and
                            // phone.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(AmberCore.copy(alpha = 0.2f))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text("REQUIRED", color = AmberLight, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // clip is applied before background so the fill follows the 10dp rounded
                        // corners instead of painting a square behind the outline. The testTag
                        // gives UI tests a stable handle on the field.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(InputBackground)
                                .testTag("biz_name_input"),
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedBorderColor = ObsidianCardBorder,
                                focusedBorderColor = CyanAccent,
                                unfocusedTextColor = TextPrimary,
                                focusedTextColor = TextPrimary
                            )
                        )
                        // The name is stored exactly as typed, with no trimming or reformatting,
                        // so the wording the user enters here is the wording the callback
                        // receives.
                        Text(
                            "It says this out loud when it answers. Write it how you would say it, not how it appears on your paperwork.",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                    }
                }

                // Input 2: Business Phone
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "BUSINESS PHONE",
                            style = TextStyle(color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        )
                        // No format check is applied, so any text is accepted and passed on. The
                        // placeholder is only a hint and is never submitted: with the field left
                        // empty, phone stays "" and the save button stays disabled.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            placeholder = { Text("+1-780-555-0199", color = TextSecondary.copy(alpha = 0.6f), fontSize = 13.sp) },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(InputBackground)
                                .testTag("biz_phone_input"),
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedBorderColor = ObsidianCardBorder,
                                focusedBorderColor = AmberCore,
                                unfocusedTextColor = TextPrimary,
                                focusedTextColor = TextPrimary,
                                unfocusedPlaceholderColor = TextSecondary.copy(alpha = 0.5f)
                            )
                        )
                    }
                }

                // Input 3: Opening Hours
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "DEFAULT OPENING SCHEDULE",
                            style = TextStyle(color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        )
                        // This field has no effect on whether the button is enabled. An empty
                        // schedule is therefore allowed and is passed to onSave as an empty
                        // string.
                        OutlinedTextField(
                            value = openingHours,
                            onValueChange = { openingHours = it },
                            placeholder = { Text("Mon-Fri 9am-6pm", color = TextSecondary.copy(alpha = 0.6f), fontSize = 13.sp) },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(InputBackground)
                                .testTag("biz_hours_input"),
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedBorderColor = ObsidianCardBorder,
                                focusedBorderColor = AmberCore,
                                unfocusedTextColor = TextPrimary,
                                focusedTextColor = TextPrimary,
                                unfocusedPlaceholderColor = TextSecondary.copy(alpha = 0.5f)
                            )
                        )
                    }
                }

                // Submission button
                item {
                    // The arguments are passed positionally as name, phone and openingHours, so
                    // callers must read them in that order. isNotEmpty does not trim, so a name of
                    // " " with phone "1" enables the button and is saved as-is. Clicking again
                    // calls onSave again with the current values, because nothing disables the
                    // button after a save.
                    Button(
                        onClick = { onSave(name, phone, openingHours) },
                        enabled = name.isNotEmpty() && phone.isNotEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .testTag("save_biz_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CyanAccent,
                            contentColor = ObsidianBackground
                        )
                    ) {
                        // The label follows the button's contentColor, ObsidianBackground, because
                        // no colour is set on this Text.
                        Text("SAVE BUSINESS INFO", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
