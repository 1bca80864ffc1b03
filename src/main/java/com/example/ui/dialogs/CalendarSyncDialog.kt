package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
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
import com.example.model.AvailabilityConfig
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

private val weekDays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
private val hourPresets = listOf("08:00 AM" to "05:00 PM", "09:00 AM" to "05:30 PM", "10:00 AM" to "06:00 PM")
private val timeZones = listOf(
    "Pacific Time (PT - US & Canada)", "Mountain Time (MT - US & Canada)", "Central Time (CT - US & Canada)",
    "Eastern Time (ET - US & Canada)", "Atlantic Time (AT - Canada)"
)

/**
 * Calendar & Availability: working days and hours, slot length and buffer, how far ahead she
 * books, the time zone, and the calendar connection and sync switches. Every change goes out
 * through its callback; the days, hours, slot and zone come back in [config].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalendarSyncDialog(
    config: AvailabilityConfig,
    isConnected: Boolean,
    lastSyncStatus: String,
    onPublicUrlChange: (String) -> Unit,
    onConnectSaved: (calendarId: String, timeZone: String) -> Unit,
    onSyncSaved: (smsConfirmation: Boolean, inviteEmail: Boolean, googleSync: Boolean) -> Unit,
    onLeadDaysChange: (Int) -> Unit,
    onWindowDaysChange: (Int) -> Unit,
    onTimeZoneChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onToggleWorkingDay: (String) -> Unit,
    onApplyHoursPreset: (start: String, end: String) -> Unit,
    onUpdateSlotDuration: (Int) -> Unit,
    onUpdateBufferMinutes: (Int) -> Unit
) {
    var publicUrl by remember { mutableStateOf("") }
    var calendarId by remember { mutableStateOf("primary") }
    // Lead time and window are not kept in the config, so nothing shows as picked until a tap.
    var leadDays by remember { mutableStateOf<Int?>(null) }
    var windowDays by remember { mutableStateOf<Int?>(null) }
    var sms by remember(config) { mutableStateOf(config.sendSmsConfirmationToClient) }
    var invite by remember(config) { mutableStateOf(config.sendCalendarInviteEmail) }
    var google by remember(config) { mutableStateOf(config.googleCalendarSync) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("calendar_sync_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Calendar & Availability", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (isConnected) "Google Calendar · $lastSyncStatus" else lastSyncStatus,
                            color = if (isConnected) EmeraldGlow else TextSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.testTag("calendar_sync_status")
                        )
                    }
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_calendar_sync_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
                    }
                }
                CalSection("DAYS SHE BOOKS")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    weekDays.forEach { d -> CalChip(d, d in config.workingDays, "cal_day_$d") { onToggleWorkingDay(d) } }
                }
                CalSection("HOURS · ${config.startTime} – ${config.endTime}")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    hourPresets.forEachIndexed { i, (start, end) ->
                        CalChip("$start – $end", config.startTime == start && config.endTime == end, "cal_hours_$i") { onApplyHoursPreset(start, end) }
                    }
                }
                config.workingDays.sortedBy { weekDays.indexOf(it) }.mapNotNull { d -> config.dayHours[d]?.let { "$d ${it.first} – ${it.second}" } }
                    .forEach { Text(it, color = TextSecondary, fontSize = 12.sp) }
                CalSection("APPOINTMENT LENGTH")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(15, 30, 45, 60).forEach { m -> CalChip("$m min", config.slotDurationMinutes == m, "cal_slot_$m") { onUpdateSlotDuration(m) } }
                }
                CalSection("BREAK BETWEEN APPOINTMENTS")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(0, 5, 10, 15, 30).forEach { m -> CalChip("$m min", config.bufferMinutes == m, "cal_buffer_$m") { onUpdateBufferMinutes(m) } }
                }
                CalSection("EARLIEST BOOKING")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(0 to "Same day", 1 to "1 day ahead", 2 to "2 days ahead").forEach { (d, label) ->
                        CalChip(label, leadDays == d, "cal_lead_$d") { leadDays = d; onLeadDaysChange(d) }
                    }
                }
                CalSection("HOW FAR AHEAD")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(7, 14, 30, 60).forEach { d -> CalChip("$d days", windowDays == d, "cal_window_$d") { windowDays = d; onWindowDaysChange(d) } }
                }
                CalSection("TIME ZONE")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    timeZones.forEachIndexed { i, z -> CalChip(z, config.timeZone == z, "cal_tz_$i") { onTimeZoneChange(z) } }
                }
                CalSection("GOOGLE CALENDAR")
                if (!isConnected) {
                    CalField(calendarId, "Calendar ID", "cal_calendar_id_input") { calendarId = it }
                    Button(
                        onClick = { onConnectSaved(calendarId.trim(), config.timeZone) },
                        enabled = calendarId.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().testTag("cal_connect_btn"),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                    ) { Text("Connect Google Calendar", fontWeight = FontWeight.Bold) }
                }
                CalField(publicUrl, "Public calendar link", "cal_public_url_input") { publicUrl = it; onPublicUrlChange(it) }
                CalSwitch("Text the client a confirmation", sms, "cal_sync_sms") { sms = it }
                CalSwitch("Email a calendar invite", invite, "cal_sync_invite") { invite = it }
                CalSwitch("Put bookings on Google Calendar", google, "cal_sync_google") { google = it }
                Button(
                    onClick = { onSyncSaved(sms, invite, google) },
                    modifier = Modifier.fillMaxWidth().testTag("cal_save_sync_btn"),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.Black)
                ) { Text("Save", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun CalSection(title: String) {
    Text(title, color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun CalChip(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) CyanAccent else TextPrimary,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) CyanGlow.copy(alpha = 0.25f) else ObsidianCard)
            .border(1.dp, if (selected) CyanAccent else ObsidianCardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag(tag)
    )
}

@Composable
private fun CalField(value: String, label: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, color = TextMuted, fontSize = 12.sp) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = CyanAccent,
            unfocusedBorderColor = ObsidianCardBorder
        )
    )
}

@Composable
private fun CalSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
