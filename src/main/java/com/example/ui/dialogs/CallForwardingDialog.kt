/*
 * Shows a dialog where the user picks which calls to forward, the GSM dial code for that pick, and
 * a button that hands the pick back through onSave. The chosen mode is local state seeded from
 * settings.forwardMode. On every recomposition the code is recomputed from
 * settings.forwardToNumber and that mode. Whether the code is blank decides the instruction text
 * and whether the test-dial button appears. Nothing is saved until Save is tapped; a dismiss
 * request or the close button only calls onDismiss.
 */
package com.example.ui.dialogs

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.CallForwardingSettings
import com.example.model.gsmForwardCode
import com.example.ui.theme.*

@Composable
fun CallForwardingDialog(
    settings: CallForwardingSettings,
    onSave: (forwardMode: String, carrier: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on settings.forwardMode, so if the caller passes a different saved mode the state
    // resets to it and drops an unsaved tap; otherwise the pick survives recomposition. The mode
    // is held as the option label string itself, so a forwardMode that matches neither label
    // leaves no card highlighted.
    var selectedMode by remember(settings.forwardMode) { mutableStateOf(settings.forwardMode) }
    val context = LocalContext.current
    // Recomputed on each recomposition, so tapping a mode card updates the shown code at once
    // without any extra state.
    val code = gsmForwardCode(settings.forwardToNumber, selectedMode)
    // A blank code is the only signal used for "no number yet". It switches the card header and
    // body and removes the test-dial item.
    val hasCode = code.isNotBlank()

    // Turning off the platform default width lets the Card's fillMaxWidth(0.95f) decide the dialog
    // width instead of the narrower system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Caps the card at 92% of screen height; for example, an 800dp tall screen gives a 736dp
        // maximum, and anything taller scrolls inside the LazyColumn.
        val maxDialogHeight = LocalConfiguration.current.screenHeightDp.dp * 0.92f
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = maxDialogHeight)
                .clip(RoundedCornerShape(20.dp))
                .background(ObsidianBackground)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("call_forwarding_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            // Every section, including the Save button, is a lazy item, so on short screens all of
            // it scrolls together within the capped card height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text("Call forwarding", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "Let it catch what you miss — or every call.",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                        // Closing calls only onDismiss, so any mode tapped since opening is
                        // discarded, not saved.
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("close_call_forwarding_btn")
                        ) { CloseIcon() }
                    }
                }

                item {
                    // Mode picker
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "WHICH CALLS TO SEND",
                            color = SapphireAura,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        // The labels double as the saved mode values: selectedMode is set to a
                        // label and passed to onSave, and the text branch below matches "Every
                        // call" exactly. Renaming a label changes what gets saved and what
                        // matches.
                        val options = listOf(
                            "Only the ones I miss" to "You answer first. When you are busy, declined, or away, it picks up after a few rings.",
                            "Every call" to "It answers straight away. Use this after hours or when you want all calls handled."
                        )
                        // A card is selected only when its label equals selectedMode exactly; that
                        // drives the border, fill and title colour together.
                        options.forEach { (label, description) ->
                            val selected = selectedMode == label
                            // The whole card is the tap target. Tapping the already selected
                            // option leaves selectedMode as it is.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(ObsidianSurface)
                                    .border(1.dp, if (selected) CyanAccent else ObsidianCardBorder, RoundedCornerShape(12.dp))
                                    .clickable { selectedMode = label },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (selected) CyanGlow.copy(alpha = 0.12f) else ObsidianSurface
                                )
                            ) {
                                Column(
                                    modifier = Modifier.padding(14.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // Title colour follows the same selected flag as the border,
                                    // so the highlight stays consistent across the card.
                                    Text(label, color = if (selected) CyanAccent else TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text(description, color = TextSecondary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                item {
                    // Forwarding instructions, or a notice while no number is assigned
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(InputBackground)
                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp)),
                        colors = CardDefaults.cardColors(containerColor = InputBackground)
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The header and the body below both switch on hasCode, so the
                            // number-missing notice and the code never show together.
                            Text(
                                if (hasCode) "QUICK DIAL GSM CODE" else "NO NUMBER TO FORWARD TO YET",
                                color = SapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            if (hasCode) {
                                Text(
                                    text = code,
                                    color = EmeraldGlow,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp,
                                    modifier = Modifier.testTag("forwarding_gsm_code")
                                )
                                // Any mode other than "Every call", including an unknown stored
                                // value, gets the conditional-forwarding text.
                                Text(
                                    text = when (selectedMode) {
                                        "Every call" ->
                                            "Dial this from your cell phone once and every call goes straight to your receptionist — good for after hours or vacations."
                                        else ->
                                            "Dial this from your cell phone once to activate conditional forwarding automatically on Rogers, Bell, Telus, AT&T or T-Mobile."
                                    },
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )
                                // The turn-off codes are fixed text; they do not change with
                                // selectedMode or the forwarding number.
                                Text(
                                    "Turn off any time: dial ##21# (every call) or ##004# (missed calls).",
                                    color = TextMuted,
                                    fontSize = 11.sp
                                )
                            } else {
                                // Shown whenever the computed code is blank, which keeps the user
                                // from being given anything to dial before a number exists.
                                Text(
                                    "Your receptionist line hasn't been assigned a number yet, so there is nothing to " +
                                    "forward your calls to. The code to dial appears here the moment your number is " +
                                    "live — don't forward to any other number in the meantime.",
                                    color = TextSecondary,
                                    fontSize = 12.sp,
                                    modifier = Modifier.testTag("forwarding_no_number")
                                )
                            }
                        }
                    }
                }

                // The test-dial item is added only when a code exists, so the button is never
                // offered in the no-number state.
                if (hasCode) {
                    item {
                        // Test Dialer Button — wrapped in runCatching to ensure no crashes
                        Button(
                            onClick = {
                                runCatching {
                                    // Keeps only digits and '+', so a formatted number such as "+1
                                    // (23) 4-5" becomes "+12345" before going into the tel: URI.
                                    // The button dials this forwarding number, not the GSM code
                                    // shown above.
                                    val cleanNumber = settings.forwardToNumber.filter { it.isDigit() || it == '+' }
                                    // ACTION_DIAL opens the dialer with the number filled in but
                                    // does not place the call, so no call permission is needed.
                                    // runCatching swallows a failure such as no app handling the
                                    // intent, and the tap then does nothing.
                                    val intent = Intent(Intent.ACTION_DIAL).apply {
                                        data = Uri.parse("tel:$cleanNumber")
                                    }
                                    // Uses the context read from LocalContext during composition;
                                    // it is captured by the click lambda.
                                    context.startActivity(intent)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("test_dial_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ObsidianCard,
                                contentColor = TextPrimary
                            ),
                            border = androidx.compose.foundation.BorderStroke(1.dp, ObsidianBorderGlow)
                        ) {
                            DialTestButtonLabel()
                        }
                    }
                }

                item {
                    // Save Button — scrolls with the rest of the content
                    Button(
                        onClick = { onSave(selectedMode, settings.carrier) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("save_forwarding_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CyanGlow,
                            contentColor = Color.White
                        )
                    ) {
                        SaveButtonLabel()
                    }
                }
            }
        }
    }
}

/**
 * Close glyph for the header button. Its content description is what accessibility services read,
 * since the button has no text.
 */
@Composable
private fun CloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

/**
 * Called inside the Button content lambda, so the icon, spacer and text are laid out in the
 * button's row. The icon has no content description because the "Test dial" text already labels
 * the button.
 */
@Composable
private fun DialTestButtonLabel() {
    Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Test dial", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Label for the Save button; styling only, with no logic.
 */
@Composable
private fun SaveButtonLabel() {
    Text("Save", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
