package com.example.ui

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.BuildConfig
import com.example.model.VoiceTone
import com.example.ui.components.formatWorkingDays
import com.example.ui.dialogs.AddAppointmentDialog
import com.example.ui.dialogs.AppointmentDetailDialog
import com.example.ui.dialogs.BusinessDetailsDialog
import com.example.ui.dialogs.CalendarSyncDialog
import com.example.ui.dialogs.CallDetailDialog
import com.example.ui.dialogs.CallForwardingDialog
import com.example.ui.dialogs.FollowUpTimeDialog
import com.example.ui.dialogs.SignInDialog
import com.example.ui.dialogs.SimulatedCallDialog
import com.example.ui.dialogs.TalkToCourtneyDialog
import com.example.ui.dialogs.VoiceConfigurationDialog
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.SmartReceptionistTheme
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab

/**
 * Root screen. It picks the rail or bottom-bar layout by window width, then draws the notice
 * banner and every open dialog on top. The opt-in covers the animation APIs used for the notice.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AppContent(viewModel: AppViewModel) {
    // Every new uiState emission recomposes the whole tree below.
    val uiState by viewModel.uiState.collectAsState()

    // Persist user interface skin (Dark / Light) and selected workspace tab
    LaunchedEffect(uiState.isDarkMode) {
        viewModel.toggleTheme(uiState.isDarkMode)
    }

    // This runs on first composition and again whenever selectedTab changes, passing the current
    // tab back to the view model.
    LaunchedEffect(uiState.selectedTab) {
        viewModel.selectTab(uiState.selectedTab)
    }

    val selectedTab = uiState.selectedTab
    // Demo mode is on exactly when BuildConfig.LIVE_API is false.
    val isDemo = !BuildConfig.LIVE_API
    val isDarkMode = uiState.isDarkMode
    // Fixed at false, so the rail, the bottom nav and every ScreenFor call here always receive
    // false.
    val useV2 = false
    // This counts every entry in recentCalls, unfiltered, and feeds the calls badge in the bottom
    // nav.
    val latestActivityCount = uiState.recentCalls.size
    val todaysAppointmentCount = uiState.todaysAppointmentCount

    SmartReceptionistTheme(darkTheme = !uiState.isDarkMode) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // A width of exactly 650dp still counts as narrow. A 600dp window gets the scaffold,
            // while an 800dp window gets the side rail.
            val isWide = maxWidth > 650.dp
            // The banner and top bar are built once as a lambda, so both layouts show the same
            // header. In the wide layout it sits in the right-hand column, not above the rail.
            val topContent: @Composable () -> Unit = {
            Column(modifier = Modifier.fillMaxWidth()) {
                    // Demo banner — only shown outside the live build, where data is simulated
                    if (isDemo) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.11f)
                                )
                                .padding(horizontal = 16.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The icon is decorative because the text beside it carries the
                            // meaning, so it has no content description.
                            Icon(
                                Icons.Rounded.PlayCircle,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Demo mode · simulated data",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.ExtraBold,
                                color = MaterialTheme.colorScheme.primary,
                                letterSpacing = 0.6.sp
                            )
                        }
                    }

                    // The back arrow always returns to the CALLS tab, whichever tab is open.
                    SmartTopBar(
                        selectedTab = selectedTab,
                        onBackArrowClick = { viewModel.selectTab(com.example.viewmodel.NavigationTab.CALLS) },
                        businessDetails = uiState.businessDetails,
                        notificationCount = uiState.recentCalls.size,
                        isDarkMode = isDarkMode,
                        onToggleTheme = { dark -> viewModel.toggleTheme(dark) },
                        onNotificationClick = {
                            val mostRecentCall = uiState.recentCalls.firstOrNull()
                            if (mostRecentCall != null) {
                                // Only the first entry of recentCalls is opened. With no calls the
                                // tap does nothing.
                                viewModel.selectCall(mostRecentCall)
                            }
                        }
                    )
                }
            }
            if (isWide) {
                // Desktop / wide window: rail sits beside the screen content
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The onSelect lambda is remembered per viewModel, so the rail gets the same
                    // instance on every recomposition.
                    com.example.ui.v2.V2Rail(
                        currentTab = selectedTab,
                        useV2 = useV2,
                        onSelect = remember(viewModel) { { tab: com.example.viewmodel.NavigationTab -> viewModel.selectTab(tab) } }
                    )
                    // weight(1f) gives this column all the width the rail leaves over.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        topContent()
                        // weight(1f) gives the screen all the height left below topContent.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            ScreenFor(selectedTab, uiState, viewModel, useV2)
                        }
                    }
                }
            } else {
                // Mobile / narrow window: scaffold with bottom bar
                Scaffold(
                    topBar = topContent,
                    bottomBar = {
                        BottomAppBar(
                            actions = {
                                SmartBottomNav(
                                    selectedTab = selectedTab,
                                    onTabSelected = { tab -> viewModel.selectTab(tab) },
                                    callsCount = latestActivityCount,
                                    appointmentsCount = todaysAppointmentCount,
                                    useV2 = useV2
                                )
                            },
                            containerColor = Color.Transparent,
                            modifier = Modifier.background(Color.Transparent)
                        )
                    },
                    containerColor = ObsidianBackground,
                    content = { paddingValues ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues)
                        ) {
                            // The scaffold's paddingValues keep screen content clear of the top
                            // and bottom bars.
                            ScreenFor(selectedTab, uiState, viewModel, useV2)
                        }
                    }
                )
            }

        // Notice System Overlay (Success, Error, Warning banners)
        androidx.compose.animation.AnimatedVisibility(
            visible = uiState.notice != null,
            enter = androidx.compose.animation.slideInVertically(initialOffsetY = { -it }) + androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.slideOutVertically(targetOffsetY = { -it }) + androidx.compose.animation.fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            // visible only decides whether to animate in or out. The content still needs the
            // non-null notice and draws nothing once it is cleared.
            uiState.notice?.let { notice ->
                val icon = when (notice.type) {
                    "SUCCESS" -> Icons.Rounded.CheckCircle
                    "ERROR" -> Icons.Rounded.ErrorOutline
                    else -> Icons.Rounded.Info
                }
                
                // A notice that carries an action becomes tappable and follows it.
                val tappable = notice.action != null
                // This mapping must stay in step with the icon mapping above. Any type other than
                // "SUCCESS" or "ERROR" falls back to Info, with no error.
                BannerCard(
                    kind = when (notice.type) {
                        "SUCCESS" -> BannerKind.Success
                        "ERROR" -> BannerKind.Error
                        else -> BannerKind.Info
                    },
                    icon = icon,
                    title = notice.message,
                    onTap = if (tappable) { { viewModel.handleNoticeAction() } } else null,
                    trailing = {
                        IconButton(onClick = { viewModel.clearNotice() }, modifier = Modifier.size(20.dp)) {
                            // The 12dp icon sits inside a 20dp button, so the tap target is larger
                            // than the glyph.
                            Icon(Icons.Rounded.Close, contentDescription = "Dismiss", modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                )
            }
        }

        // Call Details Drawer
        if (uiState.activeCallDetail != null) {
            // The enclosing null check guarantees a value for this read.
            val call = uiState.activeCallDetail!!
            val bizName = uiState.businessDetails.businessName
            // The action callbacks re-read activeCallDetail when tapped instead of capturing call.
            // They act on whatever detail is current, and do nothing once it is cleared.
            CallDetailDialog(
                call = call,
                onDismiss = remember(viewModel) { { viewModel.selectCall(null) } },
                onAddAppointment = { uiState.activeCallDetail?.let { viewModel.addAppointment(it) } },
                onSaveNote = { note -> uiState.activeCallDetail?.let { viewModel.saveNote(it, note) } },
                onMarkMissed = { uiState.activeCallDetail?.let { viewModel.markMissedCall(it) } },
                onReplyAnswered = { uiState.activeCallDetail?.let { viewModel.replyToAnsweredCall(it) } },
                businessName = bizName
            )
        }

        // Schedule follow-up dialog
        uiState.followUpCall?.let { call ->
            val isGcalConnected = uiState.integrations.any { it.type == "CALENDAR" && it.isConnected }
            // The calendar counts as connected if any CALENDAR integration is connected. These
            // callbacks take no call, so keying them on viewModel alone is enough.
            FollowUpTimeDialog(
                call = call,
                isGcalConnected = isGcalConnected,
                onConfirm = remember(viewModel) { { timeMs -> viewModel.confirmFollowUp(timeMs) } },
                onDismiss = remember(viewModel) { { viewModel.dismissFollowUp() } }
            )
        }

        // Simulated chat with the receptionist
        if (uiState.isTalkToCourtneyOpen) {
            // A blank or whitespace-only agent name falls back to "Your receptionist".
            TalkToCourtneyDialog(
                messages = uiState.talkSimulationMessages,
                isSimulatingVoice = uiState.isSimulatingVoiceInput,
                onSendMessage = remember(viewModel) { { text -> viewModel.sendTalkMessage(text) } },
                onDismiss = remember(viewModel) { { viewModel.closeTalkToCourtney() } },
                receptionistName = uiState.agentSettings.name.ifBlank { "Your receptionist" }
            )
        }

        // Sign-in dialog
        if (uiState.isSignInDialogOpen) {
            // Sign-in status and call-loading status are passed side by side, so the dialog can
            // show a data error even when signed in.
            SignInDialog(
                // The user's own details, shown once signed in
                signedIn = uiState.userProfile,
                // Sign-in state
                isSignedIn = uiState.isSignedIn,
                isSigningIn = uiState.isSigningIn,
                signInError = uiState.signInError,
                // Call-data status
                liveMode = uiState.callsAreLive,
                dataError = uiState.callsLoadError,
                isRetrying = uiState.isLoadingCalls,
                // Starting the sign-in, and closing the dialog
                onOpenGoogleSignIn = remember(viewModel) { { email, name -> viewModel.beginGoogleSignIn(email, name) } },
                onClose = remember(viewModel) { { viewModel.closeSignInDialog() } }
            )
        }

        // Business Details Slideout
        if (uiState.isBusinessDetailsDialogOpen) {
            // The summary is empty when no working days are set. Otherwise it is the formatted
            // days plus the hours, e.g. with startTime "09:00" and endTime "17:00" it ends in " ·
            // 09:00 – 17:00".
            val wh = uiState.availabilityConfig
            // onEditWorkingHours first closes this dialog, then opens calendar sync, swapping one
            // for the other.
            BusinessDetailsDialog(
                initialDetails = uiState.businessDetails,
                onSave = remember(viewModel) { { name, industry, location, website, phone -> viewModel.saveBusinessDetails(name, industry, location, website, phone) } },
                onScrape = remember(viewModel) { { website -> viewModel.scrapeWebsite(website) } },
                onEditWorkingHours = remember(viewModel) { { viewModel.closeBusinessDetailsDialog(); viewModel.openCalendarSyncDialog() } },
                scrapeSummary = uiState.scrapeSummary,
                scrapeFindings = uiState.scrapeFindings,
                websiteHint = uiState.websiteHint,
                onDismiss = remember(viewModel) { { viewModel.closeBusinessDetailsDialog() } },
                workingHoursSummary = if (wh.workingDays.isEmpty()) "" else
                    formatWorkingDays(wh.workingDays) + " · " + wh.startTime + " – " + wh.endTime
            )
        }

        // Call Forwarding Connection Slideout
        if (uiState.isCallForwardingDialogOpen) {
            // The dialog only receives the saved settings as a starting value. Changes reach state
            // through onSave.
            CallForwardingDialog(
                initialSettings = uiState.forwardingSettings,
                onSave = remember(viewModel) { { agentNum, prompt -> viewModel.saveForwardingSettings(agentNum, prompt) } },
                onDismiss = remember(viewModel) { { viewModel.closeCallForwardingDialog() } }
            )
        }

        // Voice configuration dialog
        if (uiState.isVoiceConfigDialogOpen) {
            // The voice and language lists come straight from the view model, not from uiState.
            // Only the selections and tuning come from agentSettings.
            VoiceConfigurationDialog(
                availableVoices = viewModel.availableVoices,
                activeVoiceId = uiState.agentSettings.selectedVoiceId,
                activeTuning = uiState.agentSettings.voiceTuning,
                isPlayingPreview = uiState.isPlayingVoicePreview,
                activePreviewId = uiState.activePreviewVoiceId,
                onVoiceChange = remember(viewModel) { { id -> viewModel.changeVoice(id) } },
                onTuningChange = remember(viewModel) { { speed -> viewModel.updateTuning(speed) } },
                onToneSelect = remember(viewModel) { { tone: VoiceTone -> viewModel.applyVoiceTone(tone) } },
                onPlayPreview = remember(viewModel) { { id -> viewModel.playVoicePreview(id) } },
                onStopPreview = remember(viewModel) { { viewModel.stopVoicePreview() } },
                onReset = remember(viewModel) { { viewModel.resetVoiceDefaults() } },
                onDismiss = remember(viewModel) { { viewModel.closeVoiceConfigDialog() } },
                // Multi-language voice selection
                selectedLanguageIds = uiState.agentSettings.selectedLanguages,
                allLanguages = viewModel.voiceLanguages,
                voicesByLanguage = viewModel.voicesByLanguage,
                languageVoices = uiState.agentSettings.languageVoices,
                onLanguageVoiceSelect = remember(viewModel) { { languageId, voiceId -> viewModel.selectLanguageVoice(languageId, voiceId) } },
                onReplaceLanguageVoice = remember(viewModel) { { languageId, voice -> viewModel.replaceLanguageVoice(languageId, voice) } },
                followLanguageSpeed = uiState.useToneSuggestedSpeed,
                onFollowLanguageSpeedChange = remember(viewModel) { { on -> viewModel.setFollowLanguageSpeed(on) } },
                liveApplied = uiState.liveApplied
            )
        }

        // Simulated call overlay
        uiState.simCall?.let { call ->
            SimulatedCallDialog(
                call = call,
                onHangUp = remember(viewModel) { { viewModel.hangUpCall() } },
                onDismiss = remember(viewModel) { { viewModel.closeSimCall() } }
            )
        }

        // Calendar sync dialog
        if (uiState.isCalendarSyncDialogOpen) {
            // Only the first CALENDAR entry counts here, unlike the follow-up dialog, which
            // accepts any connected one. With none, isConnected is false and the status reads "Not
            // connected".
            val calIntegration = uiState.integrations.firstOrNull { it.type == "CALENDAR" }
            val wh = uiState.availabilityConfig
            CalendarSyncDialog(
                config = wh,
                isConnected = calIntegration?.isConnected == true,
                lastSyncStatus = calIntegration?.lastSyncStatus ?: "Not connected",
                onPublicUrlChange = remember(viewModel) { { url -> viewModel.setCalendarUrl(url) } },
                onConnectSaved = remember(viewModel) { { calId, tz -> viewModel.connectCalendarOAuth(calId, tz) } },
                onSyncSaved = remember(viewModel) { { sa, labs, cal -> viewModel.saveCalendarSync(sa, labs, cal) } },
                onLeadDaysChange = remember(viewModel) { { days -> viewModel.setLeadDays(days) } },
                onWindowDaysChange = remember(viewModel) { { days -> viewModel.setWindowDays(days) } },
                onTimeZoneChange = remember(viewModel) { { zone -> viewModel.setTimeZone(zone) } },
                onDismiss = remember(viewModel) { { viewModel.closeCalendarSyncDialog() } }
            )
        }

        // Appointment details with reschedule/cancel actions
        uiState.selectedAppointmentDetail?.let { appt ->
            AppointmentDetailDialog(
                appointment = appt,
                onReschedule = remember(viewModel, appt) { { s, e -> viewModel.rescheduleAppointment(appt.id, s, e) } },
                onCancelAppointment = remember(viewModel, appt) { { viewModel.cancelAppointment(appt.id) } },
                onMarkDone = remember(viewModel, appt) { { viewModel.completeAppointment(appt.id) } },
                onDeleteAppointment = remember(viewModel, appt) { { viewModel.deleteAppointment(appt.id) } },
                onDismiss = remember(viewModel) { { viewModel.closeAppointmentDetail() } },
                startInReschedule = uiState.appointmentDetailStartInReschedule,
                openSlots = uiState.openSlots,
                openSlotsDate = uiState.openSlotsDate,
                openSlotsLoading = uiState.openSlotsLoading,
                openSlotsClosed = uiState.openSlotsClosed,
                onNotesChange = remember(viewModel) { { notes -> viewModel.setAppointmentNotes(notes) } }
            )
        }

        // This dialog shares the openSlots fields with the appointment detail dialog. Changing the
        // date reloads those same fields.
        if (uiState.isAddAppointmentDialogOpen) {
            AddAppointmentDialog(
                onSchedule = remember(viewModel) { { summary, details, start, end -> viewModel.addAppointmentManual(summary, details, start, end) } },
                onDismiss = remember(viewModel) { { viewModel.closeAddAppointmentDialog() } },
                openSlots = uiState.openSlots,
                openSlotsDate = uiState.openSlotsDate,
                openSlotsLoading = uiState.openSlotsLoading,
                openSlotsClosed = uiState.openSlotsClosed,
                onSlotsDateChange = remember(viewModel) { { date -> viewModel.loadOpenSlots(date) } }
            )
        }

        // A notice must never sit behind an open dialog — the dialogs are full
        // screen scrims and would cover the banner, so while one is open the
        // notice is drawn again above the dialogs.
        val anyDialogOpen = uiState.activeCallDetail != null || uiState.followUpCall != null
                || uiState.isTalkToCourtneyOpen || uiState.isSignInDialogOpen || uiState.isBusinessDetailsDialogOpen
                || uiState.isCallForwardingDialogOpen || uiState.isVoiceConfigDialogOpen
                || uiState.simCall != null || uiState.isCalendarSyncDialogOpen || uiState.selectedAppointmentDetail != null
                || uiState.isAddAppointmentDialogOpen
        // This runs after every dialog is composed, so the copy is drawn above them. It is drawn
        // only while a dialog is open, and the top banner still composes underneath. Any new
        // dialog flag must be added to anyDialogOpen, or notices will hide behind it.
        uiState.notice?.takeIf { anyDialogOpen }?.let { notice ->
            NoticeOverDialogs(notice) { viewModel.clearNotice() }
        }
    }
    }
}
