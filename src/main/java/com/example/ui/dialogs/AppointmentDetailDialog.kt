package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import com.example.model.AppointmentItem
import com.example.model.AppointmentStatus
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.AmberGold
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianCard
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * One booking: its details and notes, a reschedule picker over the open slots of a picked day,
 * and the confirm / reminder / done / cancel / delete actions. Picking a day asks for its openings via [onDateSelected].
 */
@Composable
fun AppointmentDetailDialog(
    appointment: AppointmentItem,
    onReschedule: (startIso: String, label: String) -> Unit,
    onCancelAppointment: () -> Unit,
    onConfirm: () -> Unit,
    onSendReminder: () -> Unit,
    onMarkDone: () -> Unit,
    onDeleteAppointment: () -> Unit,
    onDismiss: () -> Unit,
    startInReschedule: Boolean,
    openSlots: List<Pair<String, String>>,
    openSlotsDate: String,
    openSlotsLoading: Boolean,
    openSlotsClosed: Boolean,
    onNotesChange: (String) -> Unit,
    onDateSelected: (String) -> Unit
) {
    var rescheduling by remember(appointment.id) { mutableStateOf(startInReschedule) }
    var day by remember(appointment.id) { mutableStateOf(openSlotsDate.takeIf { it.isNotBlank() }?.let(LocalDate::parse)) }
    var pick by remember(appointment.id) { mutableStateOf<Pair<String, String>?>(null) }
    val active = appointment.status != AppointmentStatus.CANCELLED
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.88f).dp)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("appointment_detail_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(appointment.clientName, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(appointment.serviceRequested, color = TextSecondary, fontSize = 12.sp)
                    }
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_appointment_detail_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "${appointment.dateTimeString} · ${appointment.durationMinutes} min",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        appointment.status.name,
                        color = if (active) CyanAccent else RoseBadge,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        modifier = Modifier.testTag("appointment_status")
                    )
                    listOf(appointment.clientPhone, appointment.clientEmail, "Booked by ${appointment.bookedBy}")
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, color = TextSecondary, fontSize = 12.sp) }
                    if (appointment.confirmationCode.isNotBlank()) {
                        Text("Code ${appointment.confirmationCode}", color = TextMuted, fontSize = 11.sp)
                    }
                }
                OutlinedTextField(
                    value = appointment.notes,
                    onValueChange = onNotesChange,
                    label = { Text("Notes", color = TextMuted, fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth().testTag("appointment_notes_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )
                if (active && rescheduling) {
                    Text("PICK A NEW TIME", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    ApptMonthCalendar(selectedDate = day, accent = CyanAccent) { date ->
                        day = date
                        pick = null
                        onDateSelected(date.toString())
                    }
                    val picked = day
                    when {
                        picked == null -> Text("Pick a day to see real openings from your line.", color = TextMuted, fontSize = 11.sp)
                        openSlotsLoading || openSlotsDate != picked.toString() -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = CyanAccent)
                            Text("Checking your line's openings…", color = TextSecondary, fontSize = 11.sp)
                        }
                        openSlotsClosed -> Text("Closed that day", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        openSlots.isEmpty() -> Text(
                            "Fully booked — every time that day is taken. Try another day.",
                            color = AmberGold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        else -> openSlots.chunked(3).forEach { chunk ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                chunk.forEach { slot ->
                                    val isSel = pick?.first == slot.first
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(if (isSel) CyanGlow.copy(alpha = 0.25f) else ObsidianCard)
                                            .border(1.dp, if (isSel) CyanAccent else ObsidianCardBorder, RoundedCornerShape(8.dp))
                                            .clickable { pick = slot.first to "${picked.format(DateTimeFormatter.ofPattern("EEE, MMM d"))} · ${slot.second}" }
                                            .padding(vertical = 8.dp)
                                            .testTag("slot_chip_${slotChipTag(slot.second)}"),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(slot.second, color = if (isSel) CyanAccent else TextPrimary, fontSize = 11.sp)
                                    }
                                }
                                repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    pick?.let { (startIso, label) ->
                        Button(
                            onClick = { onReschedule(startIso, label) },
                            modifier = Modifier.fillMaxWidth().testTag("appointment_reschedule_confirm_btn"),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.Black)
                        ) { Text("Move to $label", fontWeight = FontWeight.Bold) }
                    }
                }
                if (appointment.status != AppointmentStatus.CONFIRMED) {
                    OutlinedButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth().testTag("appointment_confirm_btn")) {
                        Text("Confirm", color = TextPrimary)
                    }
                }
                if (active) {
                    if (!rescheduling) {
                        Button(
                            onClick = { rescheduling = true },
                            modifier = Modifier.fillMaxWidth().testTag("appointment_reschedule_btn"),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                        ) { Text("Reschedule", fontWeight = FontWeight.Bold) }
                    }
                    OutlinedButton(onClick = onSendReminder, modifier = Modifier.fillMaxWidth().testTag("appointment_reminder_btn")) {
                        Text("Send reminder text", color = TextPrimary)
                    }
                    OutlinedButton(onClick = onMarkDone, modifier = Modifier.fillMaxWidth().testTag("appointment_done_btn")) {
                        Text("Mark done", color = TextPrimary)
                    }
                    OutlinedButton(onClick = onCancelAppointment, modifier = Modifier.fillMaxWidth().testTag("appointment_cancel_btn")) {
                        Text("Cancel appointment", color = RoseBadge)
                    }
                }
                OutlinedButton(onClick = onDeleteAppointment, modifier = Modifier.fillMaxWidth().testTag("appointment_delete_btn")) {
                    Text("Delete", color = RoseBadge)
                }
            }
        }
    }
}
