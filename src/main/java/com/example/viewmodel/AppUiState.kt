package com.example.viewmodel

import com.example.model.AgentSettings
import com.example.model.AppNotice
import com.example.model.Appearance
import com.example.model.AppointmentItem
import com.example.model.AvailabilityConfig
import com.example.model.BusinessDetails
import com.example.model.CallCategory
import com.example.model.CallForwardingSettings
import com.example.model.CallRecord
import com.example.model.ComplianceSettings
import com.example.model.FaqItem
import com.example.model.HourlyTrafficData
import com.example.model.IntegrationConnector
import com.example.model.Lead
import com.example.model.MuseChange
import com.example.model.MuseTurn
import com.example.model.SimCallState
import com.example.model.SmsAutomationRule
import com.example.model.TranscriptMessage
import com.example.model.UserProfile
import com.example.model.threadsOf
import com.example.onboarding.PlanState

data class AppUiState(
    val currentTab: NavigationTab = NavigationTab.MUSE,
    val appearance: Appearance = Appearance.SYSTEM,

    // Live push: whether this device holds a push registration.
    val pushRegistered: Boolean = false,

    // Last failure registering this device for live push, else null.
    val pushError: String? = null,

    // Core Profiles/Data
    val userProfile: UserProfile = UserProfile(),
    val agentSettings: AgentSettings = AgentSettings(),
    val businessDetails: BusinessDetails = BusinessDetails(),
    val forwardingSettings: CallForwardingSettings = CallForwardingSettings(),
    val complianceSettings: ComplianceSettings = ComplianceSettings(),
    
    // Calls List
    val callsList: List<CallRecord> = emptyList(),
    val selectedCategory: CallCategory = CallCategory.ALL,
    val searchQuery: String = "",
    val activeCallDetail: CallRecord? = null,
    
    // Voice Sim & Modals
    val isTalkToCourtneyOpen: Boolean = false,
    val talkSimulationMessages: List<TranscriptMessage> = emptyList(),
    val isSimulatingVoiceInput: Boolean = false,
    val isPlayingVoicePreview: Boolean = false,
    val isSignInDialogOpen: Boolean = false,
    val isBusinessDetailsDialogOpen: Boolean = false,
    val isCallForwardingDialogOpen: Boolean = false,
    val isExportCsvSuccess: Boolean = false,
    val isSimulatingIncomingCall: Boolean = false,
    val isVoiceConfigDialogOpen: Boolean = false,
    val activePreviewVoiceId: String? = null,

    // Advanced Configuration Lists
    val faqList: List<FaqItem> = emptyList(),
    val smsRules: List<SmsAutomationRule> = emptyList(),
    val integrations: List<IntegrationConnector> = emptyList(),
    
    // Dashboard Calculations
    val hourlyTraffic: List<HourlyTrafficData> = emptyList(),
    val appointments: List<AppointmentItem> = emptyList(),
    val leads: List<Lead> = emptyList(),
    val leadsLoadError: String? = null,
    val availabilityConfig: AvailabilityConfig = AvailabilityConfig(),
    
    // Dialog states
    val isCalendarSyncDialogOpen: Boolean = false,
    val selectedAppointmentDetail: AppointmentItem? = null,
    val appointmentDetailStartInReschedule: Boolean = false,
    val isAddAppointmentDialogOpen: Boolean = false,

    // Transient notice for the UI; null when there is none.
    val notice: AppNotice? = null,

    // Confirmation that a change was applied on the live line; null when there is none.
    val liveApplied: String? = null,

    // The last completed Voice call, used to offer a text-back follow-up; null when there is none.
    val followUpCall: CallRecord? = null,

    // Whether to offer replying faster next time, after a call where the caller sounded rushed.
    val useToneSuggestedSpeed: Boolean = false,

    // Real-call simulator (bottom-sheet incoming-call screen). null = no simulated call in progress.
    val simCall: SimCallState? = null,

    // Whether the account has a subscription.
    val hasSubscription: Boolean = false,

    // True when the signed-in account has no billing plan.
    val noSubscription: Boolean = false,

    // The account's business timezone; calendar times are shown in this zone.
    val businessZoneId: java.time.ZoneId = java.time.ZoneId.of("America/Halifax"),

    // Exact label of when a cancellation lapses; null when unknown.
    val cancelAtLabel: String? = null,

    // One-line summary of site-scrape findings. Blank until a scrape finds something.
    val scrapeSummary: String = "",

    // The structured findings from the last site scrape. Null until a scrape finds something.
    val scrapeFindings: com.example.model.SiteReadFindings? = null,

    // The website/hours hint the owner typed. Blank until a hint is provided.
    val websiteHint: String = "",

    // Open-slot lookup: the YYYY-MM-DD date last queried and the free slots returned.
    // Empty until a lookup is run.
    val openSlotsDate: String = "",
    val openSlots: List<Pair<String, String>> = emptyList(),
    val openSlotsLoading: Boolean = false,
    val openSlotsClosed: Boolean = false,

    // Call recordings: the call id currently playing and the one currently being fetched.
    // Null = none.
    val playingRecordingCallId: String? = null,
    val recordingLoadingCallId: String? = null,

    // Auth: isSignedIn is true for any valid session; needsSetup marks an account that hasn't
    // finished setup.
    val isSignedIn: Boolean = false,
    val needsSetup: Boolean = false,

    // No-card trial and its clock; trialClock is null when there is none.
    val nocardTrial: Boolean = false,
    val trialClock: com.example.onboarding.TrialClock? = null,

    // Plan sheet visibility and its state.
    val planSheetOpen: Boolean = false,
    val planState: PlanState = PlanState(),

    // Live-push arming, and whether the config came from the server.
    val pushArmed: Boolean = false,
    val configFromServer: Boolean = false,

    // True while a sign-in request is in flight.
    val isSigningIn: Boolean = false,

    // Human-readable reason a sign-in attempt failed; null on success or when no attempt has failed.
    val signInError: String? = null,

    // Call history: true while loading from the server.
    val isLoadingCalls: Boolean = false,

    // True when the account has real call history.
    val callsAreLive: Boolean = false,

    // Explicit opt-in to browse demo call history.
    val previewMode: Boolean = false,

    // Human-readable reason call history failed to load; null on success or when no
    // attempt has failed.
    val callsLoadError: String? = null,

    // True once the knowledge data has loaded.
    val knowledgeLoaded: Boolean = false,

    // Signed in, but the session's config has not loaded yet.
    val offlineSessionPending: Boolean = false,

    // True while the launch session restore is in flight.
    val isRestoringSession: Boolean = false,

    // The current client id.
    val clientId: String = "",

    // Chat-usage meter: usage and error, null until fetched. isLoadingChatUsage is a refresh in flight.
    val chatUsage: com.example.model.ChatUsage? = null,
    val chatUsageError: String? = null,
    val isLoadingChatUsage: Boolean = false,
    val billingPeriodKnown: Boolean = false,

    // Forgot-password recovery: true while a request is in flight; the outcome is a
    // message (recoveryMessage) or an error (recoveryError).
    val isRecoveringPassword: Boolean = false,
    val recoveryMessage: String? = null,
    val recoveryError: String? = null,

    // Appointments: human-readable reason the calendar failed to load; null on success or when no
    // attempt has failed.
    val appointmentsLoadError: String? = null,

    // Which appointment's detail sheet is open, by booking id; null when no sheet is open.
    val openBookingId: String? = null,

    // Move-booking flow's working state.
    val bookingMove: com.example.model.BookingMove = com.example.model.BookingMove(),

    // Per-row save status for inline-edit dialogs, keyed by a per-section id.
    val saves: Map<String, com.example.model.SaveStatus> = emptyMap(),
    val clientFacts: com.example.model.ClientFacts = com.example.model.ClientFacts(),

    // Muse chat: input, busy flag, plan, reply and pending text, status message, changes awaiting
    // confirmation, applied changes and prior turns.
    val museInput: String = "",
    val museBusy: Boolean = false,
    val musePlan: com.example.model.MusePlan? = null,
    val museSaid: String = "",
    val musePending: String = "",
    val museMsg: String = "",
    val museMsgIsError: Boolean = false,
    val museAwaiting: List<MuseChange> = emptyList(),
    val museDone: List<Pair<String, String>> = emptyList(),
    val museHistory: List<MuseTurn> = emptyList(),

    // Reporting range; defaults to this month.
    val period: com.example.model.Period = com.example.model.Period.thisMonth(java.time.LocalDate.now()),

    // Text messages; grouped into threads by [threads].
    val texts: List<com.example.model.TextMessage> = emptyList(),
    // Reason the texts failed to load; null when no attempt has failed.
    val textsLoadError: String? = null,
    // True once a texts load attempt has completed.
    val textsLoaded: Boolean = false,
    // The peer of the open chat thread.
    val openThreadPeer: String? = null,
    // True while a text send is in flight.
    val isSendingText: Boolean = false,

    // Data deletion: status, busy flag and feedback message.
    val deletionStatus: com.example.model.DeletionStatus? = null,
    val deletionBusy: Boolean = false,
    val deletionMessage: String? = null,
    val deletionMessageIsError: Boolean = false,

    val notificationsEnabled: Boolean = true
) {
    // Text messages grouped into threads.
    val threads: List<com.example.model.TextThread>
        get() = threadsOf(texts)

    /** The navigation tabs available for the account's plan features. */
    val tabs: List<NavigationTab>
        get() = tabsFor(userProfile.planFeatures)
}
