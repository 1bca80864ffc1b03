package com.example.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AgentVoice
import com.example.model.AppNotice
import com.example.model.VoiceTone
import com.example.ui.v2.V2BottomBar
import com.example.ui.v2.V2SubHeader
import com.example.ui.v2.V2TopBar
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab

@Composable
fun AppContent(
    model: AppViewModel,
    taskCallActive: Boolean,
    taskCallNumber: String,
    taskCallElapsed: Int,
    taskCallHeld: Boolean,
    taskCallMuted: Boolean,
    onTaskCallEnd: () -> Unit,
    onApprovePendingCall: () -> Unit,
    onDeclinePendingCall: () -> Unit,
    pendingAgentCall: AgentCall? = null,
    onAnswerAgentCall: () -> Unit = {},
    onDeclineAgentCall: () -> Unit = {},
) {
    // Every read goes through state.value, so this composable recomposes whenever uiState emits.
    // Callbacks that read state.value see the value current at the time they run.
    val state = model.uiState.collectAsState()
    val isExpandedWidth = false
    // With isExpandedWidth fixed at false, the bottom bar shows on exactly these five top-level
    // tabs; MENU and every other tab get none.
    val showBottomBar = state.value.currentTab in listOf(
        NavigationTab.DASHBOARD,
        NavigationTab.CUSTOMERS,
        NavigationTab.OPEN_TASKS,
        NavigationTab.REPORTS,
        NavigationTab.MORE,
    ) && !isExpandedWidth
    val isHome = state.value.currentTab == NavigationTab.DASHBOARD

    PhoneContainer {
        Scaffold(
            containerColor = MaterialTheme.v2Colors.background,
            topBar = {
                if (!isExpandedWidth) {
                    // Only the dashboard gets the full top bar, with the business name, theme
                    // toggle and menu entry. Every other tab gets a sub-header whose back action
                    // calls goBack.
                    if (isHome) {
                        V2TopBar(
                            state.value.businessDetails.businessName,
                            { model.toggleTheme(it) },
                            { model.setTab(NavigationTab.MENU) },
                        )
                    } else {
                        V2SubHeader(subTitle(state.value.currentTab), { model.goBack() })
                    }
                }
            },
            bottomBar = {
                if (showBottomBar && !isExpandedWidth) {
                    // The missed-call badge flag is true only when the five-hour count is above
                    // zero. The pending-call figure is the whole queue size, though only the first
                    // entry gets a dialog below.
                    V2BottomBar(
                        state.value.currentTab,
                        state.value.callDirectory.missedCalls5hCount > 0,
                        state.value.callDirectory.missedCalls5hCount,
                        state.value.pendingCalls.size,
                        { model.setTab(it) },
                    )
                }
            },
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                ScreenFor(state.value.currentTab, state.value, model, isExpandedWidth)
            }
        }

        AnimatedVisibility(visible = state.value.notice != null) {
            // Keep the last shown notice so the banner can still be drawn while it animates out.
            var lastNotice: AppNotice? by remember { mutableStateOf(state.value.notice) }
            // When notice turns null, this keeps the old banner drawn through the exit animation.
            // The remembered value lives inside the AnimatedVisibility content, so it is dropped
            // once the exit finishes, and the next appearance starts from the new notice.
            state.value.notice?.let { lastNotice = it }
            lastNotice?.let { notice ->
                NoticeBanner(notice, { model.clearNotice() })
            }
        }

        // The sheet is composed only while a call detail is open. Each callback looks up the call
        // id from state.value when it is invoked, not when the sheet was composed.
        if (state.value.activeCallDetail != null) {
            CallDetailSheet(
                call = state.value.activeCallDetail!!,
                onClose = { model.closeCallDetail() },
                onToggleHandled = { model.toggleCallHandled(state.value.activeCallDetail!!.id) },
                onSendSms = { text -> model.sendCallerSms(state.value.activeCallDetail!!.id, text) },
                onSyncToCrm = { model.syncLeadToCrm(state.value.activeCallDetail!!.id) },
                onScheduleFollowUp = { model.scheduleLeadFollowUp(state.value.activeCallDetail!!.id) },
            )
        }

        if (state.value.showFollowUpDialog) {
            FollowUpDialog(
                onConfirm = { model.confirmLeadFollowUp(it) },
                onDismiss = { model.dismissFollowUpDialog() },
            )
        }

        if (state.value.showTalkToCourtneyDemoDialog) {
            // The listening indicator is on while either the user side or the assistant side is
            // listening.
            TalkToCourtneyDemoDialog(
                messages = state.value.demoConversation,
                listening = state.value.demoUserListening || state.value.demoAssistantListening,
                onSendUserSpeech = { model.sendUserSpeechInDemo(it) },
                onClose = { model.closeTalkToCourtneyDemo() },
            )
        }

        if (state.value.showSignInDialog) {
            SignInDialog(
                error = state.value.signInError,
                loading = state.value.signInLoading,
                onSignIn = { email, password -> model.signInWithEmail(email, password) },
                onClose = { model.closeSignInDialog() },
            )
        }

        if (state.value.showBusinessDetailsDialog) {
            // Next closes this dialog before opening calendar sync, so the two setup steps appear
            // one after the other rather than stacked.
            BusinessDetailsDialog(
                business = state.value.businessDetails,
                onSave = { name, type, phone, website, address ->
                    model.updateBusinessDetails(name, type, phone, website, address)
                },
                onAutoFillFromWebsite = { url ->
                    model.scrapeWebsiteAutoFill(url)
                },
                onNext = {
                    model.closeBusinessDetailsDialog()
                    model.openCalendarSyncDialog()
                },
                onClose = { model.closeBusinessDetailsDialog() },
            )
        }

        if (state.value.showCallForwardingDialog) {
            CallForwardingDialog(
                businessNumber = state.value.editableBusinessPhone,
                onSave = { mode, carrier ->
                    model.updateCallForwarding(mode, carrier)
                },
                onClose = { model.closeCallForwardingDialog() },
            )
        }

        if (state.value.showVoiceTestingDialog) {
            // The customer number prefers the editable business phone and falls back to the
            // external number, which may itself be null.
            VoicePreviewDialog(
                businessName = state.value.businessDetails.businessName,
                agentName = state.value.businessDetails.assistantName,
                selectedVoiceId = state.value.selectedVoiceId,
                selectedLanguage = state.value.selectedLanguageCode,
                customerNumber = state.value.editableBusinessPhone ?: state.value.externalNumberPhone,
                agentType = state.value.assistantAgentType,
                firstMessage = state.value.assistantFirstMessage,
                previewAudio = state.value.voicePreviewAudio,
                isGeneratingSpeech = state.value.isGeneratingVoicePreview,
                elevenLabsKeyPresent = state.value.elevenLabsKeyPresent,
                autoCopy = state.value.autoCopyVoicePreviews,
                onSelectVoice = { model.selectVoice(it) },
                onSpeedChange = { model.updateVoiceSpeed(it) },
                onToneChange = { tone: VoiceTone -> model.updateVoiceTone(tone) },
                onPlayPreview = { model.playVoicePreview(it) },
                onResetVoiceTuning = { model.resetVoiceTuning() },
                onClearAudio = { model.stopVoicePreview() },
                onSelectLanguageVoice = { code, id -> model.selectLanguageVoice(code, id) },
                onPlayLanguageVoice = { code: String, voice: AgentVoice ->
                    model.playVoicePreview(voice.id, code, voice.sampleText)
                },
                onClose = { model.closeVoiceTestingDialog() },
            )
        }

        if (state.value.showCalendarSyncDialog) {
            CalendarSyncDialog(
                calendly = state.value.calendlySyncEnabled,
                mindbody = state.value.mindbodySyncEnabled,
                yessiGo = state.value.yessiGoSyncEnabled,
                googleCalendarConnected = state.value.googleCalendarConnected,
                yessiGoStatus = state.value.yessiGoStatus,
                yessiGoStatusUrl = state.value.yessiGoStatusUrl,
                onSave = { calendly, mindbody, yessiGo ->
                    model.updateCalendarSync(calendly, mindbody, yessiGo)
                },
                onClose = { model.closeCalendarSyncDialog() },
            )
        }

        if (state.value.showRingEmulationDialog) {
            RingEmulationDialog(
                onSendSms = { message -> model.sendAnsweringServiceSms(message) },
                onClose = { model.closeRingEmulation() },
            )
        }

        if (state.value.showAnsweringServiceSmsOverlay) {
            SmsInboundOverlay(
                text = state.value.inboundAnsweringServiceSmsText,
                onDismiss = { model.closeAnsweringServiceSmsOverlay() },
            )
        }

        // The overlay appears only in the INCOMING state. Null caller name, number, date and time
        // are shown as empty strings.
        if (state.value.callState == CallState.INCOMING) {
            IncomingCallOverlay(
                callerName = state.value.callerName ?: "",
                callerNumber = state.value.callerNumber ?: "",
                isBusiness = state.value.isBusinessFlow,
                businessName = state.value.businessDetails.businessName,
                callDate = state.value.callCallDate ?: "",
                callTime = state.value.callCallTime ?: "",
                callType = state.value.callType,
                onAppIcon = model::onOverlayAppIcon,
                onAccept = model::answerCall,
                onDecline = model::declineCall,
                onDismiss = model::dismissOverlay,
                sourceAgentName = state.value.outboundSchedule?.agentName,
                sourceBusinessName = state.value.outboundSchedule?.businessName,
            )
        }

        // Outbound call confirmation dialog
        state.value.outboundConfirm?.let { confirm ->
            PhoneContainer {
                // AlertDialog opens in its own window, so it appears above the screen content and
                // the other overlays regardless of where it sits in this tree.
                AlertDialog(
                    modifier = Modifier.fillMaxWidth(0.9f),
                    onDismissRequest = { model.cancelOutboundCall() },
                    confirmButton = {
                        Button(
                            onClick = { model.confirmOutboundCall() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2E7D32),
                            ),
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                        ) {
                            Text("Call Now", fontFamily = InterFamily, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        }
                    },
                    dismissButton = {
                        Button(
                            onClick = { model.cancelOutboundCall() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFC62828),
                            ),
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                        ) {
                            Text("Cancel", fontFamily = InterFamily, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        }
                    },
                    title = {
                        Text(
                            "Call with Agent",
                            fontFamily = InterFamily,
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                        )
                    },
                    text = {
                        Column {
                            Text(
                                "Call the business line and start talking to their agent",
                                fontFamily = InterFamily,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            // The target name and phone are shown on two lines in one text block.
                            Text(
                                "${confirm.targetName}\n${confirm.targetPhone}",
                                fontFamily = InterFamily,
                                fontWeight = FontWeight.Medium,
                                fontSize = 15.sp,
                            )
                        }
                    },
                )
            }
        }
    }

    // This overlay sits outside PhoneContainer and is composed on every pass; its visibility
    // depends on active. The call state is passed as the enum constant's name.
    TaskCallOverlay(
        active = taskCallActive,
        number = taskCallNumber,
        callState = state.value.callState.name,
        elapsedSeconds = taskCallElapsed,
        held = taskCallHeld,
        muted = taskCallMuted,
        isDemo = state.value.isDemoMode,
        businessName = state.value.businessDetails.businessName,
        closedForSchool = state.value.businessDetails.closedForSchool,
        onToggleHandled = { model.toggleActiveCallHandled() },
        onHangUp = onTaskCallEnd,
        onToggleMute = {},
        onToggleHold = {},
        onSpeakerphone = {},
    )

    // Only the head of pendingCalls gets a dialog. Any later entries are not shown until it leaves
    // the front of the list.
    state.value.pendingCalls.firstOrNull()?.let { pending ->
        PendingCallDialog(
            pending = pending,
            onApprove = onApprovePendingCall,
            onDecline = onDeclinePendingCall,
        )
    }

    // Small always-visible tile for a ringing agent call or an active live call.
    AgentCallNotificationTile(
        pendingAgentCall = pendingAgentCall,
        activeLive = taskCallActive,
        onClick = if (pendingAgentCall != null || taskCallActive) {
            {
                // A ringing agent call takes precedence over an active live call when both are
                // present.
                if (pendingAgentCall != null) onAnswerAgentCall() else {
                    // Read the latest state when clicked rather than the value captured at composition.
                    val current = model.uiState.value
                    // The caller name falls back to the resolved agent profile's full name. The
                    // number tries the editable business phone, then the external number, then an
                    // empty string.
                    model.viewCall(
                        callerName = current.callerName
                            ?: AgentProfile.resolve(
                                current.businessDetails.assistantName,
                                current.businessDetails.industry,
                            ).fullName,
                        callerNumber = current.editableBusinessPhone ?: current.externalNumberPhone ?: "",
                        callDate = "Just now",
                        callTime = "Now",
                        status = when {
                            // The branches are checked in order, so a call that is both on hold
                            // and handled reports NOT_AVAILABLE.
                            current.callOnHold -> CallStatus.NOT_AVAILABLE
                            current.callHandled -> CallStatus.MISSED_CALL
                            else -> CallStatus.CALL_RECEIVED
                        },
                    )
                }
            }
        } else {
            // With neither a ringing call nor a live call, the tile gets no click handler. Its
            // dismiss action exists only while an agent call is ringing.
            null
        },
        onDismiss = if (pendingAgentCall != null) onDeclineAgentCall else null,
    )
}
