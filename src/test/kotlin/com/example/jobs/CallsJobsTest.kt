/*
 * Runs the calls screen end to end on a signed-in paid account with a tall screen qualifier:
 * loading, filtering, the detail dialog and its actions, push-opened calls, recordings, CSV
 * export, deletion and the web-leads switch. Tests act through the UI and confirm results on
 * screen and in backend rows read with a lazily obtained token. Server-side changes made directly
 * by a test reach the app only through refresh, which goes through Bookings' Refresh and back to
 * Calls. Outbound webhook posts go to a local HTTP server started on a free port.
 */
package com.example.jobs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppJobTest
import com.example.BuildConfig
import com.example.data.AskMusePushService
import com.example.data.SupabaseApi
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.backend.BackendStub
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A tall screen, so the whole seed history shows without scrolling. */
@Config(qualifiers = "h900dp")
class CallsJobsTest : AppJobTest() {
    override val signedIn = true
    override val paid = true
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val token by lazy { SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow().accessToken }

    /** The stand-in's stored row for call [id], or null once it is gone. */
    private fun row(id: String): JSONObject? = JSONArray(URL("${BuildConfig.SUPABASE_URL}/rest/v1/calls?id=eq.$id").openConnection()
        .apply { setRequestProperty("Authorization", "Bearer $token") }.getInputStream().reader().readText()).optJSONObject(0)
    /**
     * Waits up to 10 s until no node with the tag is left in the unmerged tree.
     */
    private fun gone(tag: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isEmpty() }
    /** The bar's slot reads "Calls" once the account's plan has loaded (before that it leads to Leads). */
    private fun openCalls() { await(hasText("Calls") and hasAnyAncestor(hasTestTag("nav_tab_calls"))).tap(); awaitTag("call_row_call-1") }
    private fun openCall(id: String = "call-1") { openCalls(); awaitTag("call_row_$id").tap(); awaitTag("call_detail_dialog") }
    private fun refresh() { awaitTag("nav_tab_bookings").tap(); awaitText("Refresh").tap(); openCalls() }

    @Test fun callsAndAccountLoadAndRefresh() {
        openCalls()
        awaitText("Dana Reyes"); awaitTag("call_row_call-3")
        // Deletes call-3 directly on the server, so only the refresh can make its row disappear.
        SupabaseApi.deleteCall(token, "call-3").getOrThrow()
        refresh()
        gone("call_row_call-3")
    }

    @Test fun callsFilterByCategoryAndSearch() {
        openCalls()
        // The chip label carries its count. The seed has one spam call, call-3, so call-1 leaves
        // the list and call-3 stays.
        awaitText("Spam · 1").tap()
        gone("call_row_call-1"); awaitTag("call_row_call-3")
        awaitTag("category_chip_all").tap()
        awaitTag("calls_search").performTextInput("kitchen")
        gone("call_row_call-2"); awaitTag("call_row_call-1")
        // Text input appends, so the query becomes "kitchen nothing", which matches no call.
        awaitTag("calls_search").performTextInput(" nothing")
        awaitText("No calls match.")
    }

    @Test fun aPushedCallAlertOpensItsCall() { // tapped as the app starts, before the calls have loaded
        // The push service is created by Robolectric and given a message carrying call_id.
        // single() requires exactly one posted notification, and its content intent is read back
        // as the tapped intent.
        Robolectric.buildService(AskMusePushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("title" to "Missed call", "body" to "Sam Okafor", "call_id" to "call-2")))
        val tapped = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
        val launched = rule.activity.intent // the scenario finds its activity by this intent when it closes
        try {
            // onNewIntent is protected on Activity, so it is invoked by reflection on the UI
            // thread, delivering the tapped intent as a running activity would receive it.
            rule.runOnUiThread { Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(rule.activity, tapped) }
            awaitTag("call_detail_dialog"); awaitText("Sam Okafor")
        } finally { rule.activity.intent = launched }
    }

    @Test fun aCallOpensWithItsTranscript() {
        openCall()
        awaitText("Muse (AI) · 14:05"); awaitText("My kitchen tap is leaking."); awaitText("Called Harbour Plumbing")
        awaitTag("close_call_detail_btn").tap()
        gone("call_detail_dialog")
    }

    @Test fun aRecordingPlaysOnAPlanWithRecordings() {
        // Gives every media source a duration of 142,000 ms, so the shadow player can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(142_000, 0) }
        openCalls()
        await(hasContentDescription("Recordings are not on your plan"))
        // Moves the seed account to the growth plan; the refresh reloads the plan so the play
        // button replaces the locked one.
        setPaid(SEED_EMAIL, "growth")
        refresh()
        awaitTag("call_play_call-1").tap()
        // Play turns into Stop, and tapping Stop brings Play back, checked through content
        // descriptions.
        await(hasContentDescription("Stop recording")).tap()
        await(hasContentDescription("Play recording"))
    }

    @Test fun aHandledCallIsMarkedMissed() {
        openCall("call-2")
        awaitTag("call_mark_missed_btn").tap()
        awaitText("BOOKED · Needs you")
        // Marking the call missed must store handled = false; while the row is null the comparison
        // stays false and the wait keeps polling.
        rule.waitUntil(10_000) { row("call-2")?.optBoolean("handled") == false }
    }

    @Test fun aNoteIsSavedOnACall() {
        openCall()
        awaitTag("call_note_input").performTextInput("Bring a 3/8 cartridge")
        awaitTag("save_call_note_btn").tap()
        awaitText("Note saved")
        assertEquals("Bring a 3/8 cartridge", row("call-1")?.optString("note"))
    }

    @Test fun aCallerIsTextedBack() {
        openCall()
        awaitTag("call_reply_btn").tap()
        gone("call_detail_dialog")
        awaitTag("thread_reply_field").performTextInput("We can come Thursday at 10")
        awaitTag("thread_send").tap()
        await(hasText("We can come Thursday at 10") and hasAnyAncestor(hasTestTag("thread_messages")))
    }

    @Test fun aCallBackGoesToThePhoneCalendarWithoutGoogle() {
        // A zone where it is now past noon, so 9 AM today is already gone.
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the current UTC hour, so local time is always 12:mm. For example,
        // at 15:40 UTC the offset is -3 and local time is 12:40. The offset stays within -11 to
        // +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        try {
            openCall()
            awaitTag("call_followup_btn").tap()
            awaitText("Opens your phone's calendar app")
            val today = LocalDate.now()
            // Picks 9 AM two days ahead and then switches to today, where 9 AM has passed, so the
            // custom confirm must be disabled.
            awaitTag("followup_day_${today.plusDays(2)}").tap(); awaitTag("followup_hour_9").tap()
            awaitTag("followup_day_$today").tap()
            awaitTag("followup_custom_confirm_btn").assertIsNotEnabled()
            // Falls back to the one-hour preset, which still closes the dialog.
            awaitTag("followup_in_1h").tap()
        } finally { TimeZone.setDefault(zone) }
        gone("followup_time_dialog")
        // The follow-up leaves as an ACTION_INSERT calendar intent titled after the caller; the
        // zone was restored before these checks.
        val event = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals("Call back Dana Reyes", event.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test fun anAppointmentIsBookedFromACall() {
        openCall()
        awaitTag("call_add_appointment_btn").tap()
        awaitTag("add_appointment_dialog")
        gone("call_detail_dialog")
    }

    @Test fun aCallGoesToTheAccountsCrmWebhook() {
        val got = StringBuilder()
        val crm = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Records the body and answers 200, which the app reports back as the HTTP status.
            createContext("/") { ex -> got.append(ex.requestBody.reader().readText()); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
        try {
            openCall()
            awaitTag("call_crm_btn").tap()
            awaitText("Add a webhook under Integrations first")
            // Without a webhook the CRM button only shows a hint. After webhook_url is patched to
            // the local server and the app refreshes, the same button posts the call.
            SupabaseApi.patchClient(token, JSONObject().put("webhook_url", "http://localhost:${crm.address.port}/hook"), "c-harbour").getOrThrow()
            awaitTag("close_call_detail_btn").tap()
            refresh()
            openCall()
            awaitTag("call_crm_btn").tap()
            awaitText("Sent to your CRM (HTTP 200)")
            // The posted JSON must name the seeded caller.
            assertEquals("Dana Reyes", JSONObject(got.toString()).getString("name"))
        } finally { crm.stop(0) }
    }

    @Test fun callsExportAsCsvAndShare() {
        openCalls()
        awaitTag("calls_export_btn").tap()
        awaitText("Exported to receptionist-calls.csv")
        // The CSV is written under the cache's exports folder. The started activity wraps the
        // share in EXTRA_INTENT, an ACTION_SEND whose stream is the file's FileProvider content
        // URI.
        assertTrue(File(app.cacheDir, "exports/receptionist-calls.csv").readText().contains("Dana Reyes"))
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content://com.example.fileprovider/exports/receptionist-calls.csv", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test fun aCallIsDeleted() {
        openCalls()
        awaitTag("call_delete_call-3").tap()
        awaitTag("call_delete_confirm").tap()
        gone("call_row_call-3")
        // Deletion has reached the server once the row query returns an empty array.
        rule.waitUntil(10_000) { row("call-3") == null }
    }

    @Test fun callsSwitchToWebLeadsAndBack() {
        // 9:20 in Toronto, written with its offset, shows as 9:20 in the business's Toronto zone.
        OkHttpClient().newCall(Request.Builder().url("${BuildConfig.SUPABASE_URL}/rest/v1/leads?id=eq.lead-2").header("Authorization", "Bearer $token")
            .patch("""{"submitted_at":"2026-12-13T09:20:00-05:00"}""".toRequestBody()).build()).execute().use { assertEquals(204, it.code) }
        // The refresh loads the patched lead; the web-leads chip then reads a count of 2, and the
        // lead's time must show in the business zone.
        refresh()
        awaitText("Web leads · 2").tap()
        awaitText("Priya Shah"); awaitText("Dec 13, 9:20 AM")
        awaitTag("calls_filter_calls").tap()
        awaitTag("call_row_call-1")
    }
}
