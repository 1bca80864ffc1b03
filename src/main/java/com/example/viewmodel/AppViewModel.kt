/*
 * A single Android view model holds all of the app's screen state in one MutableStateFlow of
 * AppUiState and exposes it read-only as uiState; every user action is a method that changes that
 * state. Most actions follow the same path: update state at once, often optimistically, launch in
 * viewModelScope, run the request on Dispatchers.IO, then fold the Result into state or a notice,
 * sometimes restoring earlier state on failure. The plain vars accessToken, clientRowId,
 * baseKnowledge and lastKnownPlan are shared session context. adoptSession and signOut clear them,
 * and applyClientRow fills them during loadLiveCalls, the master refresh. One MediaPlayer slot is
 * shared by voice previews and call recordings, and a LiveKit Room driven by simJob backs the
 * simulated call.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.LiveBackend
import com.example.data.Push
import com.example.data.SupabaseLiveBackend
import com.example.model.AgentSettings
import com.example.model.AgentVoice
import com.example.model.AppNotice
import com.example.model.Appearance
import com.example.model.AppointmentItem
import com.example.model.AppointmentStatus
import com.example.model.BOOKING_NO_CODE
import com.example.model.BookingMove
import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.TranscriptMessage
import com.example.model.ClientFacts
import com.example.model.DeletionReply
import com.example.model.FaqItem
import com.example.model.IntegrationConnector
import com.example.model.MusePlan
import com.example.model.MuseTurn
import com.example.model.NOTHING_LANDED
import com.example.model.NOTHING_SAVED
import com.example.model.NoticeKind
import com.example.model.Period
import com.example.model.PricingPlan
import com.example.model.SaveStatus
import com.example.model.SimCallLine
import com.example.model.SimCallPhase
import com.example.model.SimCallState
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import com.example.model.bookingWhenLabel
import com.example.model.fieldsLanded
import com.example.model.museReplyLines
import com.example.model.parseDeletionCancel
import com.example.model.parseDeletionRequest
import com.example.model.parseDeletionStatus
import com.example.model.planFeatures
import com.example.model.planGated
import com.example.model.slotWhenLabel
import com.example.onboarding.AppConfigHolder
import com.example.onboarding.Cycle
import com.example.onboarding.OnbData
import com.example.onboarding.OnbSession
import com.example.onboarding.OnboardingApi
import com.example.onboarding.OnboardingController
import com.example.ui.AndroidConfigCache
import com.example.ui.AndroidOnbHttp
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's one view model: session, live data, every user action. The network legs are
 * extension functions on this class in this package, run on the IO dispatcher.
 */
class AppViewModel @JvmOverloads constructor(
    application: Application,
    val backend: LiveBackend = SupabaseLiveBackend,
    internal val onbApi: OnboardingApi = OnboardingApi(AndroidOnbHttp()),
    internal val clock: () -> Long = System::currentTimeMillis,
) : AndroidViewModel(application) {

    /**
     * Private preferences hold the refresh token under "refresh_token", plus the appearance,
     * period and notifications choices that seed the first state below and survive sign-out.
     */
    internal val prefs: SharedPreferences = application.getSharedPreferences("askmuse", Context.MODE_PRIVATE)
    /**
     * The first state is built from preferences. Appearance is decoded from its stored key, with
     * the legacy dark flag also passed in. The period is decoded against today's date in the
     * America/Halifax zone. Notifications default to on when never set.
     */
    internal val _uiState = MutableStateFlow(
        AppUiState(
            appearance = Appearance.decode(prefs.getString(Appearance.PREF_KEY, null), prefs.getBoolean(Appearance.LEGACY_DARK_KEY, false)),
            period = Period.decode(prefs.getString(PERIOD_KEY, null), LocalDate.now(ZoneId.of("America/Halifax"))),
            notificationsEnabled = prefs.getBoolean(NOTIFY_KEY, true),
        )
    )
    /**
     * Screens collect this read-only view. Writes go through the internal _uiState, here or in
     * code with internal access.
     */
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * A blank token means signed out, and loadLiveCalls refuses to run while it is blank.
     * saveClientFields can replace it after a session refresh.
     */
    internal var accessToken = ""
    /**
     * This is the id of the client row that saveClientFields patches, taken from the row's "id"
     * column. It is cleared on adopt and sign-out, so a new session never writes to the previous
     * account's row.
     */
    internal var clientRowId = ""
    /**
     * Holds the row's "knowledge" text. saveFaqs keeps the part before the FAQ block from it and
     * replaces only the FAQ block.
     */
    internal var baseKnowledge = ""
    /**
     * Holds the plan string of the last applied client row. It stays null until a row arrives and
     * after sign-out.
     */
    internal var lastKnownPlan: String? = null

    /**
     * Backs AppConfigHolder's cached load at startup and the refresh that follows.
     */
    private val configCache = AndroidConfigCache(application)
    /**
     * Holds the LiveKit room of the simulated call, or null when no call is up. It is released by
     * markSimCallEnded and onCleared.
     */
    private var room: Room? = null
    /**
     * Holds the coroutine that connects the simulated call. Its event and duration collectors are
     * launched inside it, so cancelling it stops them too.
     */
    private var simJob: Job? = null
    /**
     * One MediaPlayer serves both voice previews and call recordings. play() releases the old one
     * before making a new one.
     */
    private var player: MediaPlayer? = null

    /** The plans on sale, from the config pack. */
    val pricingPlans: List<PricingPlan>
        get() = AppConfigHolder.current.plans.map { PricingPlan(it.id, it.name, "%.2f".format(it.monthly)) }

    /** The receptionist voices on offer. */
    val availableVoices: List<AgentVoice> = listOf(
        AgentVoice(AgentSettings().selectedVoiceId, "Muse", "Warm and clear", "North American"),
        AgentVoice("b7d50908-b17c-442d-ad8d-810c63997ed9", "Clara", "Calm and professional", "British"),
        AgentVoice("5619d38c-cf51-4d8e-9575-48f61a280413", "Owen", "Friendly and upbeat", "North American", gender = "Male"),
        AgentVoice("fb26447f-308b-471e-8b00-8e9f04284eb5", "Juliette", "Bright and welcoming", "Canadian French", language = "fr"),
    )

    /** The languages the line speaks: English, then the extra ones the client row can hold. */
    val voiceLanguages: List<VoiceLanguage> = listOf(VoiceLanguage("en", "English", "English")) +
        OnbData.LANGUAGES.zip(listOf("fr", "es", "hi", "pa")) { l, code -> VoiceLanguage(code, l.row, l.label) }

    /** The voices on offer, by language code. */
    val voicesByLanguage: Map<String, List<AgentVoice>> = availableVoices.groupBy { it.language }

    /**
     * Startup order matters. The cached config loads synchronously first, so pricingPlans and
     * other config readers have values at once. The server refresh then runs in the background and
     * only sets pushArmed and configFromServer.
     */
    init {
        AppConfigHolder.loadCached(configCache)
        viewModelScope.launch {
            val cfg = AppConfigHolder.refresh(onbApi, configCache)
            _uiState.update { it.copy(pushArmed = cfg.pushArmed, configFromServer = cfg.fromServer) }
        }
        // Session restore starts straight away and does not wait for the config refresh.
        resumeSession()
    }

    // ── Session ─────────────────────────────────────────────────────────────

    /** Launch-time restore from the saved refresh token; an unreachable server holds it for a retry. */
    internal fun resumeSession() {
        // With no saved refresh token there is nothing to restore, and isRestoringSession is never
        // raised.
        val rt = prefs.getString("refresh_token", null) ?: return
        _uiState.update { it.copy(isRestoringSession = true) }
        viewModelScope.launch {
            // A success adopts the returned tokens, and adoptSession stores the new refresh token.
            // An IOException counts as offline: the token is kept and offlineSessionPending lets
            // retryResumeSession try again. Any other failure counts as a rejected token, which is
            // deleted so later launches stop retrying it.
            withContext(Dispatchers.IO) { refreshSessionRequest(rt) }.fold(
                onSuccess = { s ->
                    _uiState.update { it.copy(isRestoringSession = false, offlineSessionPending = false) }
                    adoptSession(s.accessToken, s.refreshToken, s.email)
                },
                onFailure = { e ->
                    val offline = e is IOException
                    if (!offline) prefs.edit().remove("refresh_token").apply()
                    _uiState.update { it.copy(isRestoringSession = false, offlineSessionPending = offline) }
                },
            )
        }
    }

    /**
     * Runs the same path as launch, so it does nothing if the failed restore already removed the
     * token.
     */
    fun retryResumeSession() = resumeSession()

    fun signInWithEmail(email: String, password: String) {
        // A second tap while a sign-in is in flight is ignored.
        if (_uiState.value.isSigningIn) return
        _uiState.update { it.copy(isSigningIn = true, signInError = null) }
        // The email is trimmed, but the password is passed exactly as typed.
        viewModelScope.launch { completeSignIn(email.trim(), password) }
    }

    /** Takes over a session minted elsewhere (sign-up, restore). */
    fun adoptSession(accessToken: String, refreshToken: String, email: String) {
        // Row-derived session fields are cleared here, so no save can reach the previous account's
        // row before loadLiveCalls applies the new one.
        this.accessToken = accessToken
        clientRowId = ""
        baseKnowledge = ""
        lastKnownPlan = null
        // The refresh token is persisted so resumeSession can restore this session on the next
        // launch.
        prefs.edit().putString("refresh_token", refreshToken).apply()
        _uiState.update { it.copy(isSignedIn = true, offlineSessionPending = false, userProfile = it.userProfile.copy(email = email)) }
        // Sample rows from preview mode are dropped, so they never mix with live calls.
        clearSampleContent()
        // The token is now non-blank, so the master refresh is allowed to run.
        loadLiveCalls()
    }

    /**
     * Bundles the current token, the stored refresh token (empty if none) and the profile email
     * for the onboarding flow.
     */
    fun onboardingSession(): OnbSession =
        OnbSession(accessToken, prefs.getString("refresh_token", null).orEmpty(), _uiState.value.userProfile.email)

    /**
     * After onboarding, the reload re-applies the client row. needsSetup comes back true if the
     * row's script_approved is still false.
     */
    fun setupFinished() {
        _uiState.update { it.copy(needsSetup = false) }
        loadLiveCalls()
    }

    fun signOut() {
        // The token is captured before it is cleared, so the background unregister still sends the
        // old credentials.
        val token = accessToken
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) { Push.unregister(app, token) }
        // These stops run before the state reset. The first two check a flag in the current state,
        // so after the reset they would skip releasing the player.
        stopVoicePreview()
        stopCallRecording()
        closeSimCall()
        prefs.edit().remove("refresh_token").apply()
        accessToken = ""
        clientRowId = ""
        baseKnowledge = ""
        lastKnownPlan = null
        // The fresh state keeps only the three device preferences: appearance, period and
        // notifications.
        _uiState.update { AppUiState(appearance = it.appearance, period = it.period, notificationsEnabled = it.notificationsEnabled) }
    }

    /** Browse the workspace signed out, over sample rows. */
    fun enterPreviewMode() {
        // Preview mode shows sample calls marked as not live. knowledgeLoaded is set so screens
        // stop waiting for a client row.
        _uiState.update { it.copy(previewMode = true, callsAreLive = false, callsList = sampleCalls(), knowledgeLoaded = true) }
    }

    internal fun clearSampleContent() {
        // Only rows flagged isSample are removed, so any real calls stay.
        _uiState.update { s -> s.copy(previewMode = false, callsList = s.callsList.filterNot { it.isSample }) }
    }

    /**
     * Only toggles the dialog flag; signing in itself goes through signInWithEmail.
     */
    fun openSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = true) }
    fun closeSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = false) }

    // ── Live data ───────────────────────────────────────────────────────────

    /** The master refresh: client row, calls, bookings, leads, texts, then push and deletion status. */
    fun loadLiveCalls() {
        // One refresh runs at a time, and only with a token. Calls made while a load is running
        // are dropped, not queued.
        if (_uiState.value.isLoadingCalls || accessToken.isBlank()) return
        _uiState.update { it.copy(isLoadingCalls = true) }
        viewModelScope.launch {
            // The client row is fetched first because applying it sets businessZoneId, which is
            // read afterwards for the appointment load.
            val row = withContext(Dispatchers.IO) { liveClientResult() }
            // A successful result can carry a null row, which applyClientRow treats as "no row
            // yet, needs setup".
            row.onSuccess { applyClientRow(it) }
            // The billing period start is empty when the row is missing or failed, and then every
            // loaded call counts as used below.
            val since = row.getOrNull()?.optString("current_period_start").orEmpty()
            // A failed trial lookup just leaves trialClock null rather than reporting an error.
            val trial = runCatching { onbApi.trialStatus(accessToken) }.getOrNull()
            val zone = _uiState.value.businessZoneId
            // The four lists load one after another, each on IO. Each returns a Result, so one
            // failing does not stop the rest.
            val calls = withContext(Dispatchers.IO) { liveCallsResult() }
            val appts = withContext(Dispatchers.IO) { liveAppointmentsResult(zone) }
            val leads = withContext(Dispatchers.IO) { LeadsFetch(this@AppViewModel)() }
            val texts = withContext(Dispatchers.IO) { TextsFetch(this@AppViewModel)() }
            // One update applies everything. A calls error message wins over a row error.
            // callsUsed counts calls whose startedIso is not below since as strings, so it works
            // when both use the same ISO format. With a blank since, all three of three calls
            // count.
            _uiState.update { s ->
                s.copy(
                    isLoadingCalls = false, trialClock = trial,
                    callsList = calls.getOrDefault(emptyList()), callsAreLive = calls.isSuccess,
                    callsLoadError = calls.exceptionOrNull()?.let { it.message ?: "Couldn't load calls" }
                        ?: row.exceptionOrNull()?.message,
                    appointments = appts.getOrDefault(emptyList()), appointmentsLoadError = appts.exceptionOrNull()?.message,
                    leads = leads.getOrDefault(emptyList()), leadsLoadError = leads.exceptionOrNull()?.message,
                    texts = texts.getOrDefault(emptyList()), textsLoaded = true, textsLoadError = texts.exceptionOrNull()?.message,
                    userProfile = s.userProfile.copy(callsUsed = calls.getOrDefault(emptyList()).count { since.isBlank() || it.startedIso >= since }),
                )
            }
            // A call id from a push is opened once its call has arrived in this load. The id is
            // cleared first so it opens only once.
            pushedCallId?.let { id -> pushedCallId = null; _uiState.value.callsList.firstOrNull { it.id == id }?.let(::selectCall) }
            // Push registration and deletion status need the row: registerPush sends the clientId
            // the row just set.
            if (row.isSuccess) {
                if (_uiState.value.notificationsEnabled) registerPush()
                loadDeletionStatus()
            }
        }
    }

    /** The connected services the dialogs read: Google Calendar, named by its account, once the row says it is connected. */
    private fun connectors(facts: ClientFacts) =
        if (facts.googleConnectedAt.isBlank()) emptyList() else listOf(IntegrationConnector("CALENDAR", true, facts.googleEmail))

    /**
     * Turns the client row into state and refreshes the session fields that saves depend on.
     */
    private fun applyClientRow(row: JSONObject?) {
        if (row == null) {
            // A null row means signed in but no client row yet. Setup is shown, and
            // knowledgeLoaded stops screens from waiting.
            _uiState.update { it.copy(needsSetup = true, knowledgeLoaded = true) }
            return
        }
        // isNull is checked first because org.json's optString renders a JSON null as the text
        // "null". Missing and null columns both become "".
        fun s(k: String) = if (row.isNull(k)) "" else row.optString(k, "")
        // Every column is rendered as a string, for the OnboardingController checks below.
        val map = row.keys().asSequence().associateWith { k -> s(k) }
        val plan = s("plan")
        // Booleans use optBoolean, which defaults to false, except notify_sms and
        // remember_callers, which default to true. review_delay_h becomes null when it is not an
        // integer.
        val facts = ClientFacts(
            loaded = true, googleEmail = s("google_email"), googleConnectedAt = s("google_connected_at"),
            webhookUrl = s("webhook_url"), webhookSecret = s("webhook_secret"), icalKey = s("ical_key"), plan = plan,
            business = s("business"), phone = s("phone"), transferNumber = s("transfer_number"),
            assignedNumber = s("assigned_number"), provisionedNumber = s("provisioned_number"), address = s("address"),
            orgEmail = s("org_email"), agentName = s("agent_name"), recordCalls = row.optBoolean("record_calls"),
            outboundContact = s("outbound_contact"), outboundScript = s("outbound_script"),
            outboundEnabled = row.optBoolean("outbound_enabled"), followupEnabled = row.optBoolean("followup_enabled"),
            reviewLink = s("review_link"), reviewDelayH = s("review_delay_h").toIntOrNull(),
            subscriptionStatus = s("subscription_status"), trialEndsAt = s("trial_ends_at"),
            currentPeriodEnd = s("current_period_end"), notifySms = row.optBoolean("notify_sms", true),
            rememberCallers = row.optBoolean("remember_callers", true), notifyPhone = s("notify_phone"),
        )
        // The session fields are refreshed here, so later saves patch this row and saveFaqs splits
        // this knowledge text.
        clientRowId = s("id")
        baseKnowledge = s("knowledge")
        lastKnownPlan = plan
        // Subscription and the no-card trial are judged from the full string map of the row.
        val subscribed = OnboardingController.subscribed(map)
        val features = planFeatures(plan, row.optBoolean("chat_enabled"))
        // Blank row values keep the current agent name, script and voice. A blank or invalid
        // timezone makes ZoneId.of throw, and the previous zone is kept. cancel_at keeps its first
        // 10 characters, the ISO date part. Languages "fr, es," split to {fr, es}, and an empty
        // set keeps the old one. An unknown voice_tone falls back to NATURAL, and speed defaults
        // to 1.0. paidPlan changes only when subscribed. totalCalls comes from the config plan
        // with the same id, or 0.
        _uiState.update { st ->
            st.copy(
                clientId = clientRowId, clientFacts = facts, knowledgeLoaded = true, integrations = connectors(facts),
                needsSetup = !row.optBoolean("script_approved"),
                hasSubscription = subscribed, noSubscription = !subscribed,
                nocardTrial = OnboardingController.nocardTrialRow(map),
                businessZoneId = runCatching { ZoneId.of(s("timezone")) }.getOrDefault(st.businessZoneId),
                cancelAtLabel = s("cancel_at").takeIf { it.isNotBlank() }?.take(10),
                billingPeriodKnown = facts.currentPeriodEnd.isNotBlank(),
                planState = if (subscribed) st.planState.copy(paidPlan = plan) else st.planState,
                businessDetails = st.businessDetails.copy(
                    businessName = facts.business, businessType = s("industry"), ownPhone = s("own_phone").ifBlank { facts.phone },
                    website = s("website"), address = facts.address,
                ),
                agentSettings = st.agentSettings.copy(
                    name = facts.agentName.ifBlank { st.agentSettings.name }, isLive = s("status") == "live",
                    phoneNumber = facts.assignedNumber, customGreeting = s("greeting"),
                    scriptPrompt = s("script").ifBlank { st.agentSettings.scriptPrompt },
                    selectedVoiceId = s("voice_id").ifBlank { st.agentSettings.selectedVoiceId },
                    voiceTuning = VoiceTuningSettings(row.optDouble("voice_speed", 1.0).toFloat(), VoiceTone.entries.firstOrNull { it.name.equals(s("voice_tone"), true) } ?: VoiceTone.NATURAL),
                    languageVoices = row.optJSONObject("language_voices")?.let { j -> j.keys().asSequence().associateWith(j::getString) } ?: st.agentSettings.languageVoices,
                    selectedLanguages = s("languages").split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                        .ifEmpty { st.agentSettings.selectedLanguages },
                ),
                forwardingSettings = st.forwardingSettings.copy(forwardToNumber = facts.assignedNumber),
                faqList = OnbData.splitKnowledge(baseKnowledge).second.map { FaqItem(it.q, it.a) },
                userProfile = st.userProfile.copy(
                    planName = features.label, planFeatures = features, recordingsLocked = planGated(plan),
                    totalCalls = AppConfigHolder.current.plans.firstOrNull { it.id == plan }?.calls ?: 0,
                ),
            )
        }
    }

    /**
     * Has no busy guard. Each call writes its own result, with textsLoaded set either way.
     */
    fun loadTexts() {
        viewModelScope.launch {
            val texts = withContext(Dispatchers.IO) { TextsFetch(this@AppViewModel)() }
            _uiState.update { it.copy(texts = texts.getOrDefault(emptyList()), textsLoaded = true, textsLoadError = texts.exceptionOrNull()?.message) }
        }
    }

    fun loadChatUsage() {
        // Ignored while a usage load is running.
        if (_uiState.value.isLoadingChatUsage) return
        _uiState.update { it.copy(isLoadingChatUsage = true) }
        viewModelScope.launch {
            val usage = withContext(Dispatchers.IO) { chatUsageResult() }
            // On failure the previous usage is kept. billingPeriodKnown can only turn true here,
            // once either the row or the usage reply knows a period end.
            _uiState.update { s ->
                s.copy(
                    isLoadingChatUsage = false, chatUsage = usage.getOrDefault(s.chatUsage),
                    chatUsageError = usage.exceptionOrNull()?.let { it.message ?: "Couldn't load chat usage" },
                    billingPeriodKnown = s.billingPeriodKnown || usage.getOrNull()?.periodEnd != null,
                )
            }
        }
    }

    /**
     * The token and clientId are captured when this is called, not when the request runs.
     */
    private fun registerPush() {
        val app = getApplication<Application>()
        val token = accessToken
        val clientId = _uiState.value.clientId
        viewModelScope.launch {
            // The notification channel is ensured before registering.
            Push.ensureChannel(app)
            val r = withContext(Dispatchers.IO) { Push.register(app, token, clientId) }
            _uiState.update { it.copy(pushRegistered = r.isSuccess, pushError = r.exceptionOrNull()?.message) }
        }
    }

    /**
     * The choice is saved and shown even when signed out; only a signed-in session goes on to
     * register or unregister.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(NOTIFY_KEY, enabled).apply()
        _uiState.update { it.copy(notificationsEnabled = enabled) }
        if (!_uiState.value.isSignedIn) return
        // Disabling clears the push flags at once, without waiting for the background unregister
        // to finish.
        if (enabled) registerPush() else {
            val app = getApplication<Application>()
            val token = accessToken
            viewModelScope.launch(Dispatchers.IO) { Push.unregister(app, token) }
            _uiState.update { it.copy(pushRegistered = false, pushError = null) }
        }
    }

    // ── Navigation, notices, links ──────────────────────────────────────────

    fun setTab(tab: NavigationTab) {
        // Leaving the Texts tab closes any open thread. Returning to Texts keeps it open.
        _uiState.update { it.copy(currentTab = tab, openThreadPeer = if (tab == NavigationTab.TEXTS) it.openThreadPeer else null) }
    }

    /**
     * Back closes an open text thread first. Otherwise it moves to backTarget's tab, and does
     * nothing if that is null.
     */
    fun navigateBack() {
        val s = _uiState.value
        if (s.currentTab == NavigationTab.TEXTS && s.openThreadPeer != null) closeThread()
        else backTarget(s.currentTab)?.let(::setTab)
    }

    /**
     * Each notice is stamped with clock() at the moment it is shown.
     */
    fun showNotice(message: String, kind: NoticeKind = NoticeKind.INFO) =
        _uiState.update { it.copy(notice = AppNotice(message, kind, clock())) }

    fun clearNotice() = _uiState.update { it.copy(notice = null) }

    /**
     * Any failure to start the viewer is swallowed by startOutside.
     */
    fun openExternal(url: String) = startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun openWebDashboard() = openExternal(WEB_DASHBOARD_URL)

    /**
     * The choice is persisted before state changes, so it survives a restart.
     */
    fun setAppearance(a: Appearance) {
        prefs.edit().putString(Appearance.PREF_KEY, a.key).apply()
        _uiState.update { it.copy(appearance = a) }
    }

    /**
     * The period is stored in its encoded form and decoded again at startup.
     */
    fun setPeriod(period: Period) {
        prefs.edit().putString(PERIOD_KEY, period.encode()).apply()
        _uiState.update { it.copy(period = period) }
    }

    /** Today on the business's calendar, not the device's. */
    fun businessToday(): LocalDate = Instant.ofEpochMilli(clock()).atZone(_uiState.value.businessZoneId).toLocalDate()

    // ── Calls ───────────────────────────────────────────────────────────────

    fun selectCategory(category: CallCategory) = _uiState.update { it.copy(selectedCategory = category) }
    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }
    /**
     * A null call closes the call detail.
     */
    fun selectCall(call: CallRecord?) = _uiState.update { it.copy(activeCallDetail = call) }

    /** A pushed call not loaded yet (a cold start) opens when the next load brings it. */
    private var pushedCallId: String? = null

    /** Opens a pushed call's detail (the notification's call_id). */
    fun openCallFromPush(callId: String) {
        // Jumps to the Calls tab first, so the detail opens over the call list.
        setTab(NavigationTab.CALLS)
        val call = _uiState.value.callsList.firstOrNull { it.id == callId }
        // The id is kept only when the call is not loaded yet. A found call clears any older
        // pending id.
        pushedCallId = if (call == null) callId else null
        call?.let(::selectCall)
    }

    /**
     * Marks the call as unhandled, through the same optimistic path as toggleCallHandled.
     */
    fun markMissedCall(call: CallRecord) = setCallHandled(call.id, false)
    fun toggleCallHandled(callId: String) {
        // Flips the call's current handled value. An unknown id does nothing.
        _uiState.value.callsList.firstOrNull { it.id == callId }?.let { setCallHandled(callId, !it.isHandled) }
    }

    /**
     * Optimistic update: the flag changes at once in the list and in the open detail. A failure
     * writes the opposite value back and shows an error.
     */
    private fun setCallHandled(callId: String, handled: Boolean) {
        fun put(v: Boolean) = _uiState.update { s ->
            s.copy(
                callsList = s.callsList.map { if (it.id == callId) it.copy(isHandled = v) else it },
                activeCallDetail = s.activeCallDetail?.let { if (it.id == callId) it.copy(isHandled = v) else it },
            )
        }
        put(handled)
        viewModelScope.launch {
            // The write runs on IO and is passed this view model, which it can use for the session
            // token.
            withContext(Dispatchers.IO) { updateCallHandled(com.example.data.SupabaseApi, this@AppViewModel, callId, handled) }
                .onFailure { put(!handled); showNotice(it.message ?: "Couldn't update the call", NoticeKind.ERROR) }
        }
    }

    /** Deletes a call from the history; it comes back if the server refuses. */
    fun deleteCall(callId: String) {
        // The list is snapshotted before removal and put back whole if the server refuses.
        val before = _uiState.value.callsList
        _uiState.update { s -> s.copy(callsList = s.callsList.filterNot { it.id == callId }) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { com.example.data.SupabaseApi.deleteCall(accessToken, callId) }
                .onFailure { e -> _uiState.update { it.copy(callsList = before) }; showNotice(e.message ?: "Couldn't delete the call", NoticeKind.ERROR) }
        }
    }

    /**
     * Leaves local state as it is and only reports the outcome as a notice.
     */
    fun saveNote(call: CallRecord, note: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { com.example.data.SupabaseApi.updateCallNote(accessToken, call.id, note) }.fold(
                onSuccess = { showNotice("Note saved", NoticeKind.SUCCESS) },
                onFailure = { showNotice(it.message ?: "Couldn't save the note", NoticeKind.ERROR) },
            )
        }
    }

    // ── Chat with the receptionist by text ──────────────────────────────────

    fun openTalkToCourtney() = _uiState.update { it.copy(isTalkToCourtneyOpen = true) }
    /**
     * Closing also clears the conversation, so each opening starts fresh.
     */
    fun closeTalkToCourtney() = _uiState.update { it.copy(isTalkToCourtneyOpen = false, talkSimulationMessages = emptyList(), isSimulatingVoiceInput = false) }

    fun sendTalkMessage(text: String) {
        // A blank message exits the whole function without sending.
        val said = text.trim().ifEmpty { return }
        // Gives the device-local time as hours and minutes: 14:05:09 prints as "14:05:09", and
        // take(5) leaves "14:05".
        val time = { java.time.LocalTime.now().withNano(0).toString().take(5) }
        // isSimulatingVoiceInput serves as the busy indicator while the reply is pending.
        _uiState.update { it.copy(talkSimulationMessages = it.talkSimulationMessages + TranscriptMessage("You", said, time()), isSimulatingVoiceInput = true) }
        // History is read after the update, so the request includes the message just added.
        val history = _uiState.value.talkSimulationMessages
        viewModelScope.launch {
            val reply = withContext(Dispatchers.IO) { com.example.data.SupabaseApi.receptionistReply(accessToken, history) }
            // The speaker label falls back to "Receptionist" when the agent has no name.
            val name = _uiState.value.agentSettings.name.ifBlank { "Receptionist" }
            // The reply is appended to the state as it is when the reply arrives. A failure leaves
            // the messages as they are and shows a notice.
            _uiState.update { s ->
                s.copy(isSimulatingVoiceInput = false, talkSimulationMessages = reply.fold({ s.talkSimulationMessages + TranscriptMessage("$name (AI)", it, time()) }, { s.talkSimulationMessages }))
            }
            reply.onFailure { showNotice(it.message ?: "She couldn't answer just now", NoticeKind.ERROR) }
        }
    }

    /** Text-back to an answered caller: opens their thread. */
    fun replyToAnsweredCall(call: CallRecord) {
        // Closes the call detail before switching tabs, so the thread is not hidden behind it.
        _uiState.update { it.copy(activeCallDetail = null) }
        setTab(NavigationTab.TEXTS)
        // Uses the caller number, or the phone number when that is blank, as the thread peer.
        openThread(call.callerNumber.ifBlank { call.phoneNumber })
    }

    fun sendCallerSms(callId: String, text: String) {
        // An id not in the loaded list does nothing.
        val call = _uiState.value.callsList.firstOrNull { it.id == callId } ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { sendCallerSmsRequest(call.callerNumber.ifBlank { call.phoneNumber }, text) }.fold(
                onSuccess = { showNotice("Text sent to ${call.callerName}", NoticeKind.SUCCESS) },
                onFailure = { showNotice(it.message ?: "Couldn't send the text", NoticeKind.ERROR) },
            )
        }
    }

    fun syncLeadToCrm(callId: String) {
        val call = _uiState.value.callsList.firstOrNull { it.id == callId } ?: return
        val url = _uiState.value.clientFacts.webhookUrl
        // Without a saved webhook no request is made; only an error notice is shown.
        if (url.isBlank()) return showNotice("Add a webhook under Integrations first", NoticeKind.ERROR)
        viewModelScope.launch {
            // The success value, shown as the HTTP status, is whatever postLeadToCrm returns.
            withContext(Dispatchers.IO) { postLeadToCrm(url, call) }.fold(
                onSuccess = { showNotice("Sent to your CRM (HTTP $it)", NoticeKind.SUCCESS) },
                onFailure = { showNotice(it.message ?: "Couldn't reach your CRM", NoticeKind.ERROR) },
            )
        }
    }

    /**
     * An unknown id sets followUpCall to null, so no follow-up dialog shows.
     */
    fun scheduleLeadFollowUp(callId: String) =
        _uiState.update { s -> s.copy(followUpCall = s.callsList.firstOrNull { it.id == callId }) }

    /**
     * The dialog is cleared before scheduling. Without a connected calendar integration, the
     * calendar app gets an insert intent lasting 30 minutes, so the end is startMillis + 1,800,000
     * ms.
     */
    fun confirmFollowUp(startMillis: Long) {
        val call = _uiState.value.followUpCall ?: return
        _uiState.update { it.copy(followUpCall = null) }
        // Without Google Calendar the phone's calendar app saves the call-back, as the dialog says.
        if (_uiState.value.integrations.none { it.type == "CALENDAR" && it.isConnected }) return startOutside(
            Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, "Call back ${call.callerName}")
                .putExtra(CalendarContract.Events.DESCRIPTION, "${call.phoneNumber} — ${call.summary}")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startMillis + 30 * 60_000L)
        )
        // With Google Calendar connected, the server side adds the call-back.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { confirmLeadFollowUpRequest(call, startMillis) }.fold(
                onSuccess = { showNotice("Call-back with ${call.callerName} is on your calendar", NoticeKind.SUCCESS) },
                onFailure = { showNotice(it.message ?: "Couldn't add the call-back", NoticeKind.ERROR) },
            )
        }
    }

    fun dismissFollowUp() = _uiState.update { it.copy(followUpCall = null) }

    fun playCallRecording(callId: String) {
        // Does nothing while the plan locks recordings.
        if (_uiState.value.userProfile.recordingsLocked) return
        // Stops any recording already playing, so only one plays at a time.
        stopCallRecording()
        _uiState.update { it.copy(recordingLoadingCallId = callId) }
        viewModelScope.launch {
            // The server returns a URL the player streams from. The playing id is set once
            // preparation has started.
            withContext(Dispatchers.IO) { playCallRecordingRequest(callId) }.fold(
                onSuccess = { url ->
                    play { setDataSource(url) }
                    _uiState.update { it.copy(recordingLoadingCallId = null, playingRecordingCallId = callId) }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(recordingLoadingCallId = null) }
                    showNotice(e.message ?: "Couldn't play the recording", NoticeKind.ERROR)
                },
            )
        }
    }

    fun stopCallRecording() {
        // Guarded by the recording flag. Releasing the shared player also stops whatever that
        // player was playing.
        if (_uiState.value.playingRecordingCallId == null) return
        player?.release()
        player = null
        _uiState.update { it.copy(playingRecordingCallId = null) }
    }

    /** Writes the loaded calls to a CSV in the cache and offers it to share. */
    fun exportCalls() {
        // The CSV is built on IO from the calls loaded at that moment. Success both shows a notice
        // and offers the share sheet.
        viewModelScope.launch {
            val file = withContext(Dispatchers.IO) { runCatching { exportCallsCsv(getApplication(), _uiState.value.callsList) } }
            _uiState.update { it.copy(isExportCsvSuccess = file.isSuccess) }
            file.fold({ showNotice("Exported to ${it.name}", NoticeKind.SUCCESS); shareCsv(it) }, { showNotice(it.message ?: "Export failed", NoticeKind.ERROR) })
        }
    }

    /**
     * The FileProvider authority is the package name plus ".fileprovider", which has to match the
     * provider the app declares. The read-grant flag lets the chosen app open the cached file.
     */
    private fun shareCsv(file: java.io.File) = runCatching {
        val app = getApplication<Application>()
        val send = Intent(Intent.ACTION_SEND).setType("text/csv").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file))
        startOutside(Intent.createChooser(send, null))
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context. Any
     * failure, such as no app to handle the intent, is swallowed.
     */
    private fun startOutside(intent: Intent) {
        runCatching { getApplication<Application>().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * The shared player is released and rebuilt. Completion and error both call both stop methods,
     * and each acts only if its own flag is set. Returning true from the error listener marks the
     * error handled, so MediaPlayer does not also call the completion listener.
     */
    private fun play(source: MediaPlayer.() -> Unit) {
        player?.release()
        player = MediaPlayer().apply {
            source()
            setOnCompletionListener { stopVoicePreview(); stopCallRecording() }
            setOnErrorListener { _, _, _ -> stopVoicePreview(); stopCallRecording(); true }
            prepareAsync()
            // Playback starts only once the asynchronous prepare finishes.
            setOnPreparedListener { it.start() }
        }
    }

    // ── Texts ───────────────────────────────────────────────────────────────

    fun openThread(peer: String) = _uiState.update { it.copy(openThreadPeer = peer) }
    /**
     * Closing a thread keeps the Texts tab open.
     */
    fun closeThread() = _uiState.update { it.copy(openThreadPeer = null) }

    fun sendThreadReply(peer: String, body: String) {
        // Blank bodies and taps while a send is running are ignored. The body is trimmed before
        // sending.
        if (_uiState.value.isSendingText || body.isBlank()) return
        _uiState.update { it.copy(isSendingText = true) }
        viewModelScope.launch {
            // After a successful send the texts are fetched again, so the new message shows. A
            // failed refetch leaves the list as it was, with no notice.
            withContext(Dispatchers.IO) { sendThreadReplyRequest(peer, body.trim()) }.fold(
                onSuccess = {
                    withContext(Dispatchers.IO) { TextsRefetch(this@AppViewModel)() }
                        .onSuccess { rows -> _uiState.update { it.copy(texts = rows, textsLoadError = null) } }
                },
                onFailure = { showNotice(it.message ?: "Couldn't send the text", NoticeKind.ERROR) },
            )
            // Runs after either branch, so the busy flag never stays set.
            _uiState.update { it.copy(isSendingText = false) }
        }
    }

    // ── Bookings ────────────────────────────────────────────────────────────

    private fun appointment(id: String) = _uiState.value.appointments.firstOrNull { it.id == id }

    /**
     * Each key keeps only its latest status, which replaces the one before.
     */
    private fun setSave(key: String, status: SaveStatus) = _uiState.update { it.copy(saves = it.saves + (key to status)) }

    /**
     * Tapping the open booking closes it. Either way, any move in progress is reset.
     */
    fun toggleBooking(id: String) = _uiState.update {
        it.copy(openBookingId = if (it.openBookingId == id) null else id, bookingMove = BookingMove())
    }

    fun openBookingMove(id: String) {
        // An unknown id does nothing.
        val item = appointment(id) ?: return
        // Without a confirmation code the move cannot start, so an error is shown without any
        // network call.
        if (item.confirmationCode.isBlank()) return _uiState.update { it.copy(bookingMove = BookingMove(apptId = id, error = BOOKING_NO_CODE)) }
        _uiState.update { it.copy(bookingMove = BookingMove(apptId = id, loading = true)) }
        viewModelScope.launch {
            val zone = _uiState.value.businessZoneId
            // The ticket's slots are labelled in the business zone. mintedAt records when this
            // ticket was fetched.
            withContext(Dispatchers.IO) { BookingTicketFetch(this@AppViewModel, item)() }.fold(
                onSuccess = { t ->
                    val slots = t.slots.map { (iso, _) -> iso to slotWhenLabel(iso, zone) }
                    _uiState.update { it.copy(bookingMove = BookingMove(id, t.ticket, slots, mintedAt = clock())) }
                },
                onFailure = { e -> _uiState.update { it.copy(bookingMove = BookingMove(apptId = id, error = e.message ?: "Couldn't open this booking")) } },
            )
        }
    }

    /**
     * Only records the chosen slot's ISO start; confirmBookingMove sends it.
     */
    fun pickBookingSlot(isoStart: String) = _uiState.update { it.copy(bookingMove = it.bookingMove.copy(pick = isoStart)) }

    fun confirmBookingMove(id: String) {
        // The move is captured before the moving flag is set, and that snapshot is what gets sent.
        val move = _uiState.value.bookingMove
        val item = appointment(id) ?: return
        // Needs a picked slot, and ignores taps while a move is already running.
        if (move.pick.isBlank() || move.moving) return
        _uiState.update { it.copy(bookingMove = move.copy(moving = true)) }
        setSave(BOOKING_MOVE, SaveStatus(saving = true, message = "Moving…"))
        viewModelScope.launch {
            val zone = _uiState.value.businessZoneId
            // Success reports the new time, clears the move and reloads the bookings. Failure
            // keeps the pick, so the user can retry.
            withContext(Dispatchers.IO) { confirmBookingMoveRequest(move, item) }.fold(
                onSuccess = {
                    setSave(BOOKING_MOVE, SaveStatus(ok = true, message = "Moved to " + slotWhenLabel(move.pick, zone)))
                    _uiState.update { it.copy(bookingMove = BookingMove()) }
                    reloadAppointments()
                },
                onFailure = { e ->
                    setSave(BOOKING_MOVE, SaveStatus(message = e.message ?: "Couldn't move the booking"))
                    _uiState.update { it.copy(bookingMove = it.bookingMove.copy(moving = false)) }
                },
            )
        }
    }

    /**
     * An unknown id does nothing.
     */
    fun cancelBooking(id: String) {
        val item = appointment(id) ?: return
        setSave(BOOKING_CANCEL, SaveStatus(saving = true, message = "Cancelling…"))
        viewModelScope.launch {
            // Success marks the booking CANCELLED locally instead of reloading the list.
            withContext(Dispatchers.IO) { cancelBookingRequest(item) }.fold(
                onSuccess = {
                    setSave(BOOKING_CANCEL, SaveStatus(ok = true, message = "Cancelled — the customer is told by text"))
                    replaceAppointment(id) { it.copy(status = AppointmentStatus.CANCELLED) }
                },
                onFailure = { e -> setSave(BOOKING_CANCEL, SaveStatus(message = e.message ?: "Couldn't cancel the booking")) },
            )
        }
    }

    /**
     * Reloads using the current business zone. A failure leaves an empty list and sets the load
     * error.
     */
    private suspend fun reloadAppointments() {
        val appts = withContext(Dispatchers.IO) { liveAppointmentsResult(_uiState.value.businessZoneId) }
        _uiState.update { it.copy(appointments = appts.getOrDefault(emptyList()), appointmentsLoadError = appts.exceptionOrNull()?.message) }
    }

    /**
     * Applies the same change to the list entry and to the open detail, so the two stay the same.
     */
    private fun replaceAppointment(id: String, f: (AppointmentItem) -> AppointmentItem) = _uiState.update { s ->
        s.copy(
            appointments = s.appointments.map { if (it.id == id) f(it) else it },
            selectedAppointmentDetail = s.selectedAppointmentDetail?.let { if (it.id == id) f(it) else it },
        )
    }

    /**
     * Only opens the dialog; open slots load when a date is picked.
     */
    fun openAddAppointmentDialog() {
        _uiState.update { it.copy(isAddAppointmentDialogOpen = true) }
    }

    /** Opens the booking dialog for a caller from the call detail. */
    fun addAppointment(call: CallRecord) {
        // Closes the call detail and opens the booking dialog; the call itself is not passed on to
        // the dialog state.
        _uiState.update { it.copy(activeCallDetail = null, isAddAppointmentDialogOpen = true) }
    }

    /**
     * Closing also resets the slot picker, so the next opening starts empty.
     */
    fun closeAddAppointmentDialog() = _uiState.update {
        it.copy(isAddAppointmentDialogOpen = false, openSlots = emptyList(), openSlotsDate = "", openSlotsLoading = false, openSlotsClosed = false)
    }

    /**
     * Books against the current clientId. Success closes the dialog, shows the label and reloads
     * the bookings.
     */
    fun addNewAppointment(callerName: String, callerPhone: String, startIso: String, label: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { bookAppointmentRequest(_uiState.value.clientId, startIso, callerName, callerPhone) }.fold(
                onSuccess = {
                    closeAddAppointmentDialog()
                    showNotice("Booked $label", NoticeKind.SUCCESS)
                    reloadAppointments()
                },
                onFailure = { showNotice(it.message ?: "Couldn't book that time", NoticeKind.ERROR) },
            )
        }
    }

    /**
     * Picking a day clears the old slots and marks loading.
     */
    fun loadOpenSlots(date: String) {
        _uiState.update { it.copy(openSlotsDate = date, openSlotsLoading = true, openSlotsClosed = false, openSlots = emptyList()) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { OpenSlotsFetch(this@AppViewModel, date)() }
            // Stale answers are dropped: after picking day A and then day B, a late answer for day
            // A no longer matches openSlotsDate and is ignored.
            _uiState.update { s ->
                if (s.openSlotsDate != date) s
                else s.copy(openSlotsLoading = false, openSlots = r.getOrNull()?.slots.orEmpty(), openSlotsClosed = r.getOrNull()?.closed == true)
            }
            r.onFailure { showNotice(it.message ?: "Couldn't load open times", NoticeKind.ERROR) }
        }
    }

    /**
     * startInReschedule lets the detail open straight into rescheduling.
     */
    fun openAppointmentDetail(item: AppointmentItem, startInReschedule: Boolean = false) =
        _uiState.update { it.copy(selectedAppointmentDetail = item, appointmentDetailStartInReschedule = startInReschedule) }

    /**
     * Clears both the detail and its reschedule flag.
     */
    fun closeAppointmentDetail() =
        _uiState.update { it.copy(selectedAppointmentDetail = null, appointmentDetailStartInReschedule = false) }

    /**
     * Changes only local state, on the open appointment; nothing here sends the notes to the
     * server.
     */
    fun setAppointmentNotes(notes: String) {
        val id = _uiState.value.selectedAppointmentDetail?.id ?: return
        replaceAppointment(id) { it.copy(notes = notes) }
    }

    /**
     * The request is keyed by the booking's confirmation code. An unknown id does nothing.
     */
    fun rescheduleAppointment(id: String, newStartIso: String, newLabel: String) {
        val item = appointment(id) ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { rescheduleAppointmentRequest(item.confirmationCode, newStartIso) }.fold(
                onSuccess = {
                    val at = runCatching { Instant.parse(newStartIso).atZone(_uiState.value.businessZoneId) }.getOrNull()
                    replaceAppointment(id) {
                        // The date and time are recomputed in the business zone. An instant at
                        // 14:30 UTC, in a zone at UTC−3, gives timeIso "11:30". If newStartIso
                        // cannot be parsed, the old date and time stay.
                        it.copy(
                            startsAtIso = newStartIso, dateTimeString = newLabel,
                            dateIso = at?.toLocalDate()?.toString() ?: it.dateIso, timeIso = at?.toLocalTime()?.toString()?.take(5) ?: it.timeIso,
                        )
                    }
                    closeAppointmentDetail()
                    showNotice("Moved to $newLabel", NoticeKind.SUCCESS)
                },
                onFailure = { showNotice(it.message ?: "Couldn't move the appointment", NoticeKind.ERROR) },
            )
        }
    }

    /**
     * Goes through the same optimistic status path as confirm and cancel.
     */
    fun completeAppointment(id: String) = setAppointmentStatus(id, AppointmentStatus.COMPLETED)

    /**
     * The list is snapshotted before removal, and the open detail is closed. A failure puts the
     * list back, but the detail stays closed.
     */
    fun deleteAppointment(id: String) {
        val before = _uiState.value.appointments
        _uiState.update { s -> s.copy(appointments = s.appointments.filterNot { it.id == id }, selectedAppointmentDetail = null) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { com.example.data.SupabaseApi.deleteAppointment(accessToken, id) }
                .onFailure { e -> _uiState.update { it.copy(appointments = before) }; showNotice(e.message ?: "Couldn't delete the appointment", NoticeKind.ERROR) }
        }
    }

    fun confirmAppointment(id: String) = setAppointmentStatus(id, AppointmentStatus.CONFIRMED)
    fun cancelAppointment(id: String) = setAppointmentStatus(id, AppointmentStatus.CANCELLED)

    /**
     * The old status is kept so a failed write can restore it. The status is sent as its
     * lowercased name, so CONFIRMED goes as "confirmed".
     */
    private fun setAppointmentStatus(id: String, status: AppointmentStatus) {
        val before = appointment(id) ?: return
        replaceAppointment(id) { it.copy(status = status) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { persistAppointmentStatusRequest(id, status.name.lowercase()) }
                .onFailure { e -> replaceAppointment(id) { it.copy(status = before.status) }; showNotice(e.message ?: "Couldn't update the appointment", NoticeKind.ERROR) }
        }
    }

    /**
     * The reminder is built here from the business name and the booking time, labelled in the
     * business zone.
     */
    fun sendAppointmentReminderSms(id: String) {
        val item = appointment(id) ?: return
        // For example: "Reminder: your appointment with <business> is <label>."
        val text = "Reminder: your appointment with ${_uiState.value.businessDetails.businessName} is " +
            bookingWhenLabel(item, _uiState.value.businessZoneId) + "."
        viewModelScope.launch {
            withContext(Dispatchers.IO) { sendAppointmentReminderSmsRequest(item.clientPhone, text) }.fold(
                onSuccess = { showNotice("Reminder sent to ${item.clientName}", NoticeKind.SUCCESS) },
                onFailure = { showNotice(it.message ?: "Couldn't send the reminder", NoticeKind.ERROR) },
            )
        }
    }

    // ── Hours and calendar ──────────────────────────────────────────────────

    fun openCalendarSyncDialog() = _uiState.update { it.copy(isCalendarSyncDialogOpen = true) }
    /**
     * Only closes the dialog.
     */
    fun closeCalendarSyncDialog() = _uiState.update { it.copy(isCalendarSyncDialogOpen = false) }
    /**
     * These availability setters change only local state.
     */
    fun updateTimeZone(timeZone: String) = _uiState.update { it.copy(availabilityConfig = it.availabilityConfig.copy(timeZone = timeZone)) }
    fun updateSlotDuration(minutes: Int) = _uiState.update { it.copy(availabilityConfig = it.availabilityConfig.copy(slotDurationMinutes = minutes)) }
    fun updateBufferMinutes(minutes: Int) = _uiState.update { it.copy(availabilityConfig = it.availabilityConfig.copy(bufferMinutes = minutes)) }

    /**
     * Toggles membership: a listed day is removed and an unlisted one is added.
     */
    fun toggleWorkingDay(day: String) = _uiState.update {
        val days = it.availabilityConfig.workingDays
        it.copy(availabilityConfig = it.availabilityConfig.copy(workingDays = if (day in days) days - day else days + day))
    }

    /**
     * Every working day gets the same hours. Days not in workingDays drop out of dayHours.
     */
    fun applyHoursPreset(start: String, end: String) = _uiState.update {
        val c = it.availabilityConfig
        it.copy(availabilityConfig = c.copy(startTime = start, endTime = end, dayHours = c.workingDays.associateWith { start to end }))
    }

    /** One day's hours; the overall hours become the most common pair. */
    fun setDayHours(day: String, start: String, end: String) = _uiState.update {
        // Sets one day's hours, then makes the overall start and end the most common pair.
        val c = it.availabilityConfig
        val hours = c.dayHours + (day to (start to end))
        // hours always holds at least the day just set, so the maximum exists. With Mon and Tue at
        // 09:00–17:00 and Wed at 10:00–18:00, the overall hours become 09:00–17:00. In a tie, the
        // first pair met in iteration order wins.
        val (s, e) = hours.values.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        it.copy(availabilityConfig = c.copy(dayHours = hours, startTime = s, endTime = e))
    }

    /**
     * The server returns a sign-in URL, which opens in the browser.
     */
    fun connectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { connectGoogleCalendarRequest() }.fold(
                onSuccess = ::openExternal,
                onFailure = { showNotice(it.message ?: "Couldn't start Google sign-in", NoticeKind.ERROR) },
            )
        }
    }

    /** The calendar dialog's booking link, lead time and window are columns of the client row. */
    fun setCalendarUrl(url: String) = saveClientFields(SAVE_CALENDAR, mapOf("booking_url" to url.trim()))
    /**
     * Each of these calendar settings is saved as one column under the SAVE_CALENDAR status key.
     */
    fun setLeadDays(days: Int) = saveClientFields(SAVE_CALENDAR, mapOf("lead_days" to days))
    fun setWindowDays(days: Int) = saveClientFields(SAVE_CALENDAR, mapOf("window_days" to days))

    /**
     * The zone is set locally, the calendar id is saved if one was given, and Google sign-in
     * starts. None of these steps waits for the others.
     */
    fun connectCalendarOAuth(calendarId: String, timeZone: String) {
        updateTimeZone(timeZone)
        if (calendarId.isNotBlank()) saveClientFields(SAVE_CALENDAR, mapOf("google_calendar_id" to calendarId.trim()))
        connectGoogleCalendar()
    }

    /**
     * Changes only local availability flags.
     */
    fun saveCalendarSync(smsConfirmation: Boolean, emailInvite: Boolean, googleSync: Boolean) = _uiState.update {
        it.copy(availabilityConfig = it.availabilityConfig.copy(
            sendSmsConfirmationToClient = smsConfirmation, sendCalendarInviteEmail = emailInvite, googleCalendarSync = googleSync))
    }

    /**
     * Success clears the Google fields and integrations, so confirmFollowUp falls back to the
     * phone's calendar app.
     */
    fun disconnectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { googleDisconnectResult() }.fold(
                onSuccess = {
                    _uiState.update { it.copy(clientFacts = it.clientFacts.copy(googleConnectedAt = "", googleEmail = ""), integrations = emptyList()) }
                    showNotice("Google Calendar disconnected", NoticeKind.SUCCESS)
                },
                onFailure = { showNotice(it.message ?: "Couldn't disconnect Google Calendar", NoticeKind.ERROR) },
            )
        }
    }

    // ── Muse ────────────────────────────────────────────────────────────────

    fun museTyped(text: String) = _uiState.update { it.copy(museInput = text) }

    /**
     * Switches to the Muse tab, fills the input and sends it, as if typed there.
     */
    fun askMuseFromHome(text: String) {
        setTab(NavigationTab.MUSE)
        museTyped(text)
        museSend()
    }

    /** Sends the typed request; the turn on screen moves to the history first. */
    fun museSend() {
        // The state is read before the update, so musePending below is the value from before this
        // send.
        val s = _uiState.value
        val text = s.museInput.trim()
        // Blank input, or input sent while a request is running, is ignored.
        if (text.isBlank() || s.museBusy) return
        // The turn on screen moves into history with reply lines built from its plan, done,
        // awaiting and message. On the first send museSaid is blank, so nothing is archived.
        _uiState.update {
            it.copy(
                museBusy = true, museInput = "", museSaid = text, musePlan = null, museDone = emptyList(), museAwaiting = emptyList(),
                museMsg = "", museMsgIsError = false,
                museHistory = if (it.museSaid.isBlank()) it.museHistory
                else it.museHistory + MuseTurn(it.museSaid, museReplyLines(it.museSaid, it.musePlan, it.museDone, it.museAwaiting, it.museMsg)),
            )
        }
        viewModelScope.launch {
            // The previous pending text goes along as context. A reply that MusePlan.from cannot
            // parse goes to onFailure.
            withContext(Dispatchers.IO) { MuseSendFetch(accessToken, text, s.musePending)() }.mapCatching { MusePlan.from(it) }.fold(
                onSuccess = { plan ->
                    _uiState.update {
                        // Changes that need confirming wait for museApply. The text is kept as
                        // pending only while the plan still asks questions.
                        it.copy(musePlan = plan, museAwaiting = plan.changes.filter { c -> c.confirm }, musePending = if (plan.asks.isEmpty()) "" else text)
                    }
                    val now = plan.changes.filterNot { it.confirm }
                    if (now.isEmpty()) _uiState.update { it.copy(museBusy = false) } else applyMuse(text, now)
                },
                onFailure = { e -> _uiState.update { it.copy(museBusy = false, museMsg = e.message ?: "Muse couldn't answer", museMsgIsError = true) } },
            )
        }
    }

    /** Applies the changes waiting for the owner's yes. */
    fun museApply() {
        // Does nothing when nothing is awaiting or a request is running.
        val s = _uiState.value
        if (s.museAwaiting.isEmpty() || s.museBusy) return
        _uiState.update { it.copy(museBusy = true) }
        // The state captured at the start is used, so the changes applied are those awaiting at
        // the tap.
        viewModelScope.launch { applyMuse(s.museSaid, s.museAwaiting) }
    }

    /**
     * On success each change's label and new value join museDone, and the change leaves
     * museAwaiting. A full refresh then reloads the row the changes touched.
     */
    private suspend fun applyMuse(said: String, changes: List<com.example.model.MuseChange>) {
        withContext(Dispatchers.IO) { MuseApplyFetch(this@AppViewModel, accessToken, said, changes)() }.fold(
            onSuccess = {
                _uiState.update { s ->
                    s.copy(
                        museBusy = false, museDone = s.museDone + changes.map { it.label to it.to }, museAwaiting = s.museAwaiting - changes.toSet(),
                        liveApplied = "Live on your line now", museMsg = "", museMsgIsError = false,
                    )
                }
                loadLiveCalls()
            },
            onFailure = { e -> _uiState.update { it.copy(museBusy = false, museMsg = e.message ?: "Couldn't apply that", museMsgIsError = true) } },
        )
    }

    // ── Business details, client-row saves, webhook ────────────────────────

    fun openBusinessDetailsDialog() = _uiState.update { it.copy(isBusinessDetailsDialogOpen = true) }
    /**
     * Only closes the dialog; saveBusinessDetails also closes it.
     */
    fun closeBusinessDetailsDialog() = _uiState.update { it.copy(isBusinessDetailsDialogOpen = false) }

    /**
     * Updates the screen at once, then saves the five columns under the "business" status key.
     */
    fun saveBusinessDetails(name: String, type: String, address: String, website: String, phone: String) {
        _uiState.update {
            it.copy(
                isBusinessDetailsDialogOpen = false,
                businessDetails = it.businessDetails.copy(businessName = name, businessType = type, ownPhone = phone, website = website, address = address),
            )
        }
        saveClientFields("business", mapOf("business" to name, "industry" to type, "own_phone" to phone, "website" to website, "address" to address))
    }

    /** Reads the site and pre-fills the empty business fields. */
    fun scrapeWebsite(website: String) {
        // The typed site is kept as a hint before the read begins.
        _uiState.update { it.copy(websiteHint = website) }
        viewModelScope.launch {
            // The phone is used only when the owner's phone is blank. The summary lists the parts
            // found, so details plus phone give "Found details, phone". Knowledge text becomes one
            // entry per non-blank line.
            withContext(Dispatchers.IO) { scrapeWebsiteAutoFillResult(website) }.fold(
                onSuccess = { j ->
                    val d = _uiState.value.businessDetails
                    val phone = j.optString("phone", "")
                    val filled = d.ownPhone.isBlank() && phone.isNotBlank()
                    val f = com.example.model.SiteReadFindings(website, j.optString("details", ""), j.optString("knowledge", "").lines().filter { it.isNotBlank() }, j.optString("hours", ""), phone, filled)
                    _uiState.update {
                        it.copy(
                            scrapeFindings = f,
                            scrapeSummary = listOf("details" to f.details, "hours" to f.hours, "phone" to f.phone, "FAQ" to f.knowledge.joinToString())
                                .filter { p -> p.second.isNotBlank() }.joinToString(prefix = "Found ") { p -> p.first },
                            businessDetails = if (filled) d.copy(ownPhone = phone) else d,
                        )
                    }
                },
                onFailure = { showNotice(it.message ?: "Couldn't read that site", NoticeKind.ERROR) },
            )
        }
    }

    /** Writes the FAQ block of the knowledge text, keeping the text before it. */
    fun saveFaqs(faqs: List<FaqItem>) = saveClientFields(
        "faq", mapOf("knowledge" to OnbData.joinKnowledge(OnbData.splitKnowledge(baseKnowledge).first, faqs.map { OnbData.Faq(it.question, it.answer) })),
    )

    /**
     * A blank address is sent as null, which clears the webhook column.
     */
    fun saveWebhook(url: String) {
        val u = url.trim()
        saveClientFields(SAVE_WEBHOOK, mapOf("webhook_url" to u.ifEmpty { null }))
    }

    /**
     * Reports under the webhook save key.
     */
    fun testIntegrationWebhook(integrationId: String) {
        val url = _uiState.value.clientFacts.webhookUrl
        // Without a saved webhook no request is made.
        if (url.isBlank()) return setSave(SAVE_WEBHOOK, SaveStatus(message = "Save a webhook address first"))
        setSave(SAVE_WEBHOOK, SaveStatus(saving = true, message = "Sending a test…"))
        viewModelScope.launch {
            // The time is measured with clock() around the request on IO, so the reported
            // milliseconds include waiting for the network.
            val started = clock()
            val r = withContext(Dispatchers.IO) { postTestPing(url) }
            setSave(SAVE_WEBHOOK, r.fold({ SaveStatus(ok = true, message = "Answered $it in ${clock() - started} ms") }, { SaveStatus(message = it.message ?: "No answer") }))
        }
    }

    /**
     * Writes columns of the client row, reads them back, and reports under [key] in saves. A failed
     * write is retried once after a session refresh.
     */
    fun saveClientFields(key: String, fields: Map<String, Any?>) {
        // The status shows "Saving…" at once, before the coroutine runs.
        setSave(key, SaveStatus(saving = true, message = "Saving…"))
        viewModelScope.launch {
            // Null values become JSONObject.NULL, so the column is cleared rather than left out of
            // the patch.
            val patch = JSONObject().apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
            // The row id is captured now, so a session change during the save does not change its
            // target.
            val rowId = clientRowId
            val result = withContext(Dispatchers.IO) {
                // The write path is chosen by whether any key is in REST_ONLY_COLS. On any
                // failure, the saved refresh token is traded for a fresh session. The original
                // error is rethrown when there is no token or no session comes back. The new
                // tokens are stored before one retry.
                saveClientFieldsWrite(fields.keys.any { it in REST_ONLY_COLS }, patch, rowId).recoverCatching { e ->
                    val s = FreshSessionFetch(prefs.getString("refresh_token", null) ?: throw e)() ?: throw e
                    accessToken = s.accessToken
                    prefs.edit().putString("refresh_token", s.refreshToken).apply()
                    PersistRetryFetch(this@AppViewModel, patch, rowId)().getOrThrow()
                }.mapCatching { n ->
                    if (n == 0) error(NOTHING_SAVED)
                    // The columns are read back and compared. Only an explicit false from
                    // fieldsLanded is an error; null passes.
                    if (fieldsLanded(backend.readClientColumns(accessToken, rowId, fields.keys.toList()).getOrThrow(), fields) == false) error(NOTHING_LANDED)
                }
            }
            // Success re-reads the row, so state matches what the server now holds.
            result.fold(
                onSuccess = {
                    setSave(key, SaveStatus(ok = true, message = "Saved"))
                    withContext(Dispatchers.IO) { liveClientResult() }.getOrNull()?.let(::applyClientRow)
                },
                onFailure = { setSave(key, SaveStatus(message = it.message ?: "Couldn't save")) },
            )
        }
    }

    // ── Call forwarding ─────────────────────────────────────────────────────

    fun openCallForwardingDialog() = _uiState.update { it.copy(isCallForwardingDialogOpen = true) }
    /**
     * Only closes the dialog.
     */
    fun closeCallForwardingDialog() = _uiState.update { it.copy(isCallForwardingDialogOpen = false) }

    /**
     * Changes only local forwarding settings and shows the chosen mode; nothing is saved to the
     * server here.
     */
    fun saveForwardingSettings(forwardMode: String, carrier: String) {
        _uiState.update { it.copy(isCallForwardingDialogOpen = false, forwardingSettings = it.forwardingSettings.copy(forwardMode = forwardMode, carrier = carrier)) }
        showNotice("Forwarding set to $forwardMode", NoticeKind.SUCCESS)
    }

    // ── Voice ───────────────────────────────────────────────────────────────

    fun openVoiceConfigDialog() = _uiState.update { it.copy(isVoiceConfigDialogOpen = true) }

    /**
     * Any preview still playing stops when the dialog closes.
     */
    fun closeVoiceConfigDialog() {
        stopVoicePreview()
        _uiState.update { it.copy(isVoiceConfigDialogOpen = false) }
    }

    /**
     * Changes only the agent settings inside state.
     */
    private fun updateAgent(f: (AgentSettings) -> AgentSettings) = _uiState.update { it.copy(agentSettings = f(it.agentSettings)) }

    /**
     * Each voice change updates the screen, then saves under the shared "voice" key, so they all
     * share one status.
     */
    fun changeVoice(voiceId: String) {
        updateAgent { it.copy(selectedVoiceId = voiceId) }
        saveClientFields("voice", mapOf("voice_id" to voiceId))
    }

    fun updateTuning(speed: Float) {
        updateAgent { it.copy(voiceTuning = it.voiceTuning.copy(speed = speed)) }
        // The speed is widened to Double before it goes into the JSON patch.
        saveClientFields("voice", mapOf("voice_speed" to speed.toDouble()))
    }

    fun applyVoiceTone(tone: VoiceTone) {
        // The tone's suggested speed is used only when that option is on. Otherwise the current
        // speed stays.
        val speed = if (_uiState.value.useToneSuggestedSpeed) tone.suggestedSpeed else _uiState.value.agentSettings.voiceTuning.speed
        updateAgent { it.copy(voiceTuning = it.voiceTuning.copy(tone = tone, speed = speed)) }
        // The tone is saved as its lowercased name, with the speed used.
        saveClientFields("voice", mapOf("voice_tone" to tone.name.lowercase(), "voice_speed" to speed.toDouble()))
    }

    fun resetVoiceDefaults() {
        // The defaults come from a fresh AgentSettings, the same values a new agent starts with.
        val d = AgentSettings()
        updateAgent { it.copy(selectedVoiceId = d.selectedVoiceId, voiceTuning = VoiceTuningSettings()) }
        saveClientFields("voice", mapOf("voice_id" to d.selectedVoiceId, "voice_speed" to d.voiceTuning.speed.toDouble(), "voice_tone" to d.voiceTuning.tone.name.lowercase()))
    }

    fun selectLanguageVoice(languageId: String, voiceId: String) {
        updateAgent { it.copy(languageVoices = it.languageVoices + (languageId to voiceId)) }
        // The state is read after the update, so the saved JSON holds the whole map, including the
        // new entry.
        saveClientFields("voice", mapOf("language_voices" to JSONObject(_uiState.value.agentSettings.languageVoices)))
    }

    /**
     * Only records the choice; applyVoiceTone reads it.
     */
    fun setUseToneSuggestedSpeed(enabled: Boolean) = _uiState.update { it.copy(useToneSuggestedSpeed = enabled) }

    /**
     * The default text is the voice's own sample text, or the default sample text of a blank
     * AgentVoice when the id is unknown.
     */
    fun playVoicePreview(voiceId: String, language: String = "en", text: String = availableVoices.firstOrNull { it.id == voiceId }?.sampleText ?: AgentVoice("", "", "", "").sampleText) {
        // Both kinds of playback stop first, so only one plays.
        stopVoicePreview()
        stopCallRecording()
        // The active voice is marked now, so the UI shows which preview is loading.
        _uiState.update { it.copy(isPlayingVoicePreview = true, activePreviewVoiceId = voiceId) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The audio is written to one cache file, overwritten each time. It plays only if
                // this voice is still the active preview, so a stop or another pick meanwhile
                // wins.
                playVoicePreviewRequest(voiceId, _uiState.value.agentSettings, text, language).mapCatching { bytes ->
                    File(getApplication<Application>().cacheDir, "voice-preview.mp3").apply { writeBytes(bytes) }
                }
            }.fold(
                onSuccess = { f -> if (_uiState.value.activePreviewVoiceId == voiceId) play { setDataSource(f.path) } },
                onFailure = { stopVoicePreview(); showNotice(it.message ?: "Couldn't play the preview", NoticeKind.ERROR) },
            )
        }
    }

    /**
     * Guarded by the preview flag, like stopCallRecording is by its own.
     */
    fun stopVoicePreview() {
        if (!_uiState.value.isPlayingVoicePreview) return
        player?.release()
        player = null
        _uiState.update { it.copy(isPlayingVoicePreview = false, activePreviewVoiceId = null) }
    }

    // ── Simulated call ──────────────────────────────────────────────────────

    /** Rings the receptionist over LiveKit ("hear my line"). */
    fun startSimulatedCall() {
        // Only one simulated call at a time.
        if (_uiState.value.simCall != null) return
        // The call screen appears at once, with the agent's name, before connecting.
        _uiState.update { it.copy(simCall = SimCallState(agentName = it.agentSettings.name)) }
        // Fetches the room URL and token, connects and turns the microphone on. The state then
        // goes to CONNECTED with the countdown set to the allowed maximum.
        simJob = viewModelScope.launch {
            try {
                val call = withContext(Dispatchers.IO) { fetchSimulatedCallResult() }.getOrThrow()
                val r = LiveKit.create(getApplication<Application>())
                room = r
                r.connect(call.url, call.token)
                r.localParticipant.setMicrophoneEnabled(true)
                _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.CONNECTED, secondsLeft = call.maxSeconds)) }
                // These collectors are children of simJob, so cancelling the job stops them.
                launch { collectSimCallEvents(r) }
                launch { pollSimCallDuration(call.maxSeconds) }
            } catch (e: Exception) {
                // Cancellation is rethrown, so a hang-up during connect is not shown as FAILED.
                if (e is CancellationException) throw e
                // Any other error releases a half-made room and shows FAILED with the error
                // message.
                room?.release()
                room = null
                _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.FAILED, error = e.message ?: "Couldn't reach your line")) }
            }
        }
    }

    fun toggleSimCallMute() {
        // With no call this returns. Otherwise the mute state flips.
        val muted = !(_uiState.value.simCall?.isMuted ?: return)
        _uiState.update { it.copy(simCall = it.simCall?.copy(isMuted = muted)) }
        // The microphone follows the new state asynchronously.
        viewModelScope.launch { room?.localParticipant?.setMicrophoneEnabled(!muted) }
    }

    /** Hangs up a live call; on an ended or failed one, closes the screen. */
    fun endSimulatedCall() {
        // A connecting or connected call is hung up, leaving the ENDED screen. Any other phase
        // closes the screen.
        when (_uiState.value.simCall?.phase) {
            SimCallPhase.CONNECTING, SimCallPhase.CONNECTED -> markSimCallEnded()
            else -> closeSimCall()
        }
    }

    /**
     * The job is cleared first, the state goes to ENDED and the room is released before the job is
     * cancelled.
     */
    internal fun markSimCallEnded() {
        val job = simJob
        simJob = null
        _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.ENDED, isAgentSpeaking = false)) }
        room?.release()
        room = null
        job?.cancel()
    }

    /**
     * Ends the call if needed, then removes the call screen.
     */
    private fun closeSimCall() {
        markSimCallEnded()
        _uiState.update { it.copy(simCall = null) }
    }

    // ── Plan, billing ───────────────────────────────────────────────────────

    fun openPlanSheet() = _uiState.update { it.copy(planSheetOpen = true, planState = it.planState.copy(error = null, busy = false)) }

    /** Closes the sheet; after a checkout was opened, re-reads the row for the new plan. */
    fun closePlanSheet() {
        // opened is set once a checkout link was opened. Only then does closing reload the row to
        // pick up a new plan.
        val opened = _uiState.value.planState.opened
        _uiState.update { it.copy(planSheetOpen = false, planState = it.planState.copy(opened = false)) }
        if (opened) loadLiveCalls()
    }

    /**
     * Changes only the billing cycle in the plan sheet.
     */
    fun setPlanCycle(cycle: Cycle) = _uiState.update { it.copy(planState = it.planState.copy(cycle = cycle)) }

    fun choosePlan(planId: String) {
        // Taps while a checkout is being set up are ignored.
        if (_uiState.value.planState.busy) return
        _uiState.update { it.copy(planState = it.planState.copy(chosen = planId, busy = true, error = null)) }
        viewModelScope.launch {
            // The checkout URL opens in the browser, and opened tells closePlanSheet to reload.
            // Failure clears busy and shows the error.
            choosePlanRequest(accessToken, planId).fold(
                onSuccess = { url ->
                    openExternal(url)
                    _uiState.update { it.copy(planState = it.planState.copy(busy = false, opened = true)) }
                },
                onFailure = { e -> _uiState.update { it.copy(planState = it.planState.copy(busy = false, error = e.message ?: "Checkout failed")) } },
            )
        }
    }

    // ── Account deletion ────────────────────────────────────────────────────

    private fun loadDeletionStatus() {
        // Only a Status reply changes state; any other reply is ignored.
        viewModelScope.launch {
            val (code, body) = withContext(Dispatchers.IO) { deletionStatus() }
            val r = parseDeletionStatus(code, body)
            if (r is DeletionReply.Status) _uiState.update { it.copy(deletionStatus = r.status) }
        }
    }

    /**
     * When scheduled, the known armed flag is kept (true if unknown), requested becomes true and
     * the delete-after time is stored. A refusal shows its message as an error.
     */
    fun requestAccountDeletion(typed: String) = deletionOp {
        when (val r = withContext(Dispatchers.IO) { requestAccountDeletionRequest(typed) }.let { (c, b) -> parseDeletionRequest(c, b) }) {
            is DeletionReply.Scheduled -> it.copy(
                deletionStatus = com.example.model.DeletionStatus(it.deletionStatus?.armed ?: true, true, r.deleteAfter),
                deletionMessage = r.message, deletionMessageIsError = false,
            )
            is DeletionReply.Refused -> it.copy(deletionMessage = r.message, deletionMessageIsError = true)
            else -> it
        }
    }

    /**
     * When cancelled, requested is cleared and the delete-after time removed. A refusal shows as
     * an error.
     */
    fun cancelAccountDeletion() = deletionOp {
        when (val r = withContext(Dispatchers.IO) { cancelAccountDeletionRequest() }.let { (c, b) -> parseDeletionCancel(c, b) }) {
            is DeletionReply.Cancelled -> it.copy(
                deletionStatus = it.deletionStatus?.copy(requested = false, deleteAfter = null),
                deletionMessage = "Deletion cancelled. Your account stays.", deletionMessageIsError = false,
            )
            is DeletionReply.Refused -> it.copy(deletionMessage = r.message, deletionMessageIsError = true)
            else -> it
        }
    }

    /**
     * One deletion action at a time. The old message clears when it starts.
     */
    private fun deletionOp(step: suspend (AppUiState) -> AppUiState) {
        if (_uiState.value.deletionBusy) return
        _uiState.update { it.copy(deletionBusy = true, deletionMessage = null) }
        viewModelScope.launch {
            // The step gets the state at the start, and the state it returns is written back
            // whole, with busy cleared.
            val next = step(_uiState.value)
            _uiState.value = next.copy(deletionBusy = false)
        }
    }

    /**
     * Frees the player and the room when the view model goes away.
     */
    override fun onCleared() {
        player?.release()
        room?.release()
    }

    /**
     * Three sample calls, one each for leads, booked and spam. Each is flagged isSample so
     * clearSampleContent can remove it.
     */
    private fun sampleCalls(): List<CallRecord> = listOf(
        CallRecord("sample-1", "Dana Whitfield", "DW", "(902) 555-0143", "Today, 9:12 AM", "Asked for a quote on a kitchen repaint; wants a call back after 4.",
            CallCategory.LEADS, 184, false, emptyList(), serviceInterest = "Interior painting", isSample = true),
        CallRecord("sample-2", "Marcus Lee", "ML", "(902) 555-0178", "Today, 11:40 AM", "Booked an estimate for Thursday at 10.",
            CallCategory.BOOKED, 142, true, emptyList(), bookedTime = "Thu 10:00 AM", isSample = true),
        CallRecord("sample-3", "Unknown caller", "?", "(800) 555-0100", "Yesterday, 3:05 PM", "Recorded sales pitch; hung up.",
            CallCategory.SPAM, 21, true, emptyList(), isSample = true),
    )

    /**
     * The preference keys used for the period and the notifications choice.
     */
    companion object {
        private const val PERIOD_KEY = "period"
        private const val NOTIFY_KEY = "notifications_enabled"

        /** Upserts transcript segments by id, keeping the order lines first arrived in. */
        fun mergeTranscript(existing: List<SimCallLine>, segments: List<Triple<String, String, Boolean>>, isAssistant: Boolean): List<SimCallLine> =
            segments.fold(existing) { lines, (id, text, final) ->
                val line = SimCallLine(id, text = text, isAgent = isAssistant, isFinal = final)
                // A line with a known id is replaced in place, and a new id is appended. For
                // example, [a:"Hi"] with (a,"Hi there",final) and (b,"Ok") gives [a:"Hi there",
                // b:"Ok"]. isAssistant applies to every line in the batch.
                if (lines.any { it.id == id }) lines.map { if (it.id == id) line else it } else lines + line
            }
    }
}
