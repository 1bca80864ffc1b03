package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.example.model.AppNotice
import com.example.model.AppointmentItem
import com.example.model.NoticeKind
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextPrimary
import com.example.viewmodel.AppViewModel

/**
 * Each top-level helper forwards one UI action to the view model unchanged. The appointment
 * helpers pass only the item's id.
 */
fun useToneSpeedSuggested(model: AppViewModel, enabled: Boolean) { model.setUseToneSuggestedSpeed(enabled) }

fun closeVoiceConfig(model: AppViewModel) { model.closeVoiceConfigDialog() }

fun toggleSimMute(model: AppViewModel) { model.toggleSimCallMute() }

fun endSimCall(model: AppViewModel) { model.endSimulatedCall() }

fun toggleWorkingDay(model: AppViewModel, day: String) { model.toggleWorkingDay(day) }

fun applyHoursPreset(model: AppViewModel, start: String, end: String) { model.applyHoursPreset(start, end) }

fun setDayHours(model: AppViewModel, day: String, start: String, end: String) { model.setDayHours(day, start, end) }

fun updateSlotDuration(model: AppViewModel, minutes: Int) { model.updateSlotDuration(minutes) }

fun updateBufferMinutes(model: AppViewModel, minutes: Int) { model.updateBufferMinutes(minutes) }

fun updateTimeZone(model: AppViewModel, timeZone: String) { model.updateTimeZone(timeZone) }

fun closeCalendarSync(model: AppViewModel) { model.closeCalendarSyncDialog() }

fun rescheduleAppointment(model: AppViewModel, item: AppointmentItem, newStartIso: String, newLabel: String) { model.rescheduleAppointment(item.id, newStartIso, newLabel) }

fun confirmAppointment(model: AppViewModel, item: AppointmentItem) { model.confirmAppointment(item.id) }

fun cancelAppointment(model: AppViewModel, item: AppointmentItem) { model.cancelAppointment(item.id) }

fun sendAppointmentReminder(model: AppViewModel, item: AppointmentItem) { model.sendAppointmentReminderSms(item.id) }

fun loadOpenSlots(model: AppViewModel, date: String) { model.loadOpenSlots(date) }

fun closeAppointmentDetail(model: AppViewModel) { model.closeAppointmentDetail() }

fun addNewAppointment(model: AppViewModel, callerName: String, callerPhone: String, startIso: String, label: String) { model.addNewAppointment(callerName, callerPhone, startIso, label) }

/**
 * This does the same as loadOpenSlots, under a name used by the add-appointment flow.
 */
fun loadOpenSlotsForAdd(model: AppViewModel, isoDate: String) { model.loadOpenSlots(isoDate) }

fun closeAddAppointment(model: AppViewModel) { model.closeAddAppointmentDialog() }

fun clearNotice(model: AppViewModel) { model.clearNotice() }

@Composable
private fun NoticeOverDialogs(
    notice: AppNotice,
    onDismiss: () -> Unit
) {
    // Taps outside the banner do not close it, so only a tap on the banner or a dismiss request
    // from the dialog calls onDismiss. Turning off the platform default width lets the banner span
    // the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val view = LocalView.current
        // SideEffect runs after every successful composition, so these window settings are applied
        // again on each recomposition. If the view's parent is not a DialogWindowProvider, the
        // safe cast yields null and the window keeps its default dim, position and focus.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                // No dimming behind the banner.
                setDimAmount(0f)
                // Pin to the top of the screen.
                setGravity(android.view.Gravity.TOP)
                // Keep focus with the window underneath.
                addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }
        NoticeBanner(notice, onDismiss)
    }
}

@Composable
private fun NoticeBanner(
    notice: AppNotice,
    onDismiss: () -> Unit
) {
    // This `when` is exhaustive over NoticeKind, so adding a kind requires a new branch here.
    // SUCCESS and ERROR use their accent color at 16% alpha as the fill; INFO uses the opaque card
    // color.
    val (bg, border) = when (notice.kind) {
        NoticeKind.SUCCESS -> EmeraldGreen.copy(alpha = 0.16f) to EmeraldGreen
        NoticeKind.ERROR   -> RoseBadge.copy(alpha = 0.16f)    to RoseBadge
        NoticeKind.INFO    -> ObsidianCard                     to CyanAccent
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = ObsidianSurface,
        shadowElevation = 6.dp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("top_notice")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                notice.message,
                color = TextPrimary,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 17.sp
            )
        }
    }
}
