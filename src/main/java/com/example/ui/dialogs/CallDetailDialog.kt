package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.CallRecord
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianCardHover
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.CyanGlow

/**
 * One call: who called, what it was about, the transcript as chat bubbles, a note, and the
 * follow-up actions. The actions carry no call; the caller acts on the call it shows.
 */
@Composable
fun CallDetailDialog(
    call: CallRecord,
    onDismiss: () -> Unit,
    onAddAppointment: () -> Unit,
    onSaveNote: (String) -> Unit,
    onMarkMissed: () -> Unit,
    onReplyAnswered: () -> Unit,
    onScheduleFollowUp: () -> Unit,
    onSyncToCrm: () -> Unit,
    businessName: String
) {
    val accent = LocalAppColors.current.accent
    var note by remember(call.id) { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("call_detail_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(call.callerName, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "${call.phoneNumber} · ${call.timestamp} · %d:%02d".format(call.durationSeconds / 60, call.durationSeconds % 60),
                                color = TextSecondary,
                                fontSize = 12.sp
                            )
                            if (businessName.isNotBlank()) Text("Called $businessName", color = TextMuted, fontSize = 11.sp)
                        }
                        IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_call_detail_btn")) {
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "${call.category.name} · " + if (call.isHandled) "Handled" else "Needs you",
                            color = if (call.isHandled) EmeraldGlow else AmberLight,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            modifier = Modifier.testTag("call_detail_status")
                        )
                        Text(call.summary, color = TextPrimary, fontSize = 13.sp, lineHeight = 18.sp)
                        call.bookedTime?.let { Text("Booked: $it", color = EmeraldGlow, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                        call.serviceInterest?.let { Text("Interested in: $it", color = TextSecondary, fontSize = 12.sp) }
                        call.leadEmail?.let { Text("Email: $it", color = TextSecondary, fontSize = 12.sp) }
                    }
                }
                item {
                    Text("TRANSCRIPT", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
                if (call.transcript.isEmpty()) {
                    item { Text("No transcript for this call", color = TextMuted, fontSize = 12.sp) }
                }
                items(call.transcript) { message ->
                    // Case-sensitive substring match: any sender containing "(AI)" anywhere counts as AI.
                    val isAi = message.sender.contains("(AI)")
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                        horizontalAlignment = if (isAi) Alignment.Start else Alignment.End
                    ) {
                        // Header, e.g. sender "Agent (AI)" and timestamp "12:00" give "Agent (AI) · 12:00".
                        Text(
                            text = message.sender + " · " + message.timestamp,
                            color = if (isAi) accent else AmberLight,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(2.dp))
                        // The small 2.dp corner is at the bottom of the bubble's own side: bottom-start for
                        // AI, bottom-end for others.
                        val bubbleShape = RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 10.dp,
                            bottomEnd = if (isAi) 10.dp else 2.dp,
                            bottomStart = if (isAi) 2.dp else 10.dp
                        )
                        Box(
                            modifier = Modifier
                                .clip(bubbleShape)
                                .background(if (isAi) ObsidianCard else ObsidianCardHover)
                                .border(1.dp, if (isAi) ObsidianBorderGlow else ObsidianCardBorder, RoundedCornerShape(10.dp))
                                .padding(10.dp)
                        ) {
                            Text(text = message.message, color = TextPrimary, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it },
                            label = { Text("Note") },
                            modifier = Modifier.fillMaxWidth().testTag("call_note_input"),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = TextPrimary,
                                unfocusedTextColor = TextPrimary,
                                focusedBorderColor = CyanAccent,
                                unfocusedBorderColor = ObsidianCardBorder
                            )
                        )
                        OutlinedButton(
                            onClick = { onSaveNote(note.trim()) },
                            enabled = note.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().testTag("save_call_note_btn")
                        ) { Text("Save note") }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = onAddAppointment,
                            modifier = Modifier.fillMaxWidth().testTag("call_add_appointment_btn"),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                        ) { Text("Book an appointment", fontWeight = FontWeight.Bold) }
                        OutlinedButton(
                            onClick = onReplyAnswered,
                            modifier = Modifier.fillMaxWidth().testTag("call_reply_btn")
                        ) { Text("Text them back") }
                        OutlinedButton(onClick = onScheduleFollowUp, modifier = Modifier.fillMaxWidth().testTag("call_followup_btn")) { Text("Schedule a call-back") }
                        OutlinedButton(onClick = onSyncToCrm, modifier = Modifier.fillMaxWidth().testTag("call_crm_btn")) { Text("Send to CRM") }
                        // Only a handled call can be put back on the needs-you list.
                        if (call.isHandled) {
                            OutlinedButton(
                                onClick = onMarkMissed,
                                modifier = Modifier.fillMaxWidth().testTag("call_mark_missed_btn")
                            ) { Text("Mark as missed", color = RoseBadge) }
                        }
                    }
                }
            }
        }
    }
}
