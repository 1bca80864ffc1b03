/*
 * Drives the bookings, appointment-detail, setup-hours and integrations screens through the
 * Compose rule on a signed-in paid account, then checks each result against what the backend
 * stored, read back through SupabaseApi or raw REST calls. One access token is obtained lazily per
 * test instance and shared by every direct backend call. Finding a node goes through
 * awaitScrolled, which waits for it and scrolls any lazy list that can reach it. Some tests seed
 * rows of their own before the UI reads them (bookings starting now, a Google connection), and a
 * local HTTP server receives the webhook test ping.
 */
package com.example.jobs

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppJobTest
import com.example.BuildConfig
import com.example.data.SupabaseApi
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Bookings and integrations, run as the paid seed account against the stand-in. */
class BookingsJobsTest : AppJobTest() {
    override val signedIn = true
    override val paid = true
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Signing in happens only when a test first calls the backend directly; getOrThrow fails the
     * test at that point if sign-in fails.
     */
    private val token by lazy { SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow().accessToken }

    /** Waits for [m], scrolling the lazy lists on screen to it (their off-screen items are not composed). */
    private fun awaitScrolled(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Every node exposing ScrollToIndex counts as a scrollable list, searched in the unmerged
        // tree so nested lists are found too.
        val lists = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex), useUnmergedTree = true)
        // Each poll first checks whether the target is already composed and only then tries the
        // lists. performScrollToNode throws when a list has no matching item, so runCatching turns
        // that into false and the next list is tried. The wait ends once any list succeeds, or
        // fails after 30 s.
        rule.waitUntil(30_000) {
            rule.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() ||
                lists.fetchSemanticsNodes().indices.any { i -> runCatching { lists[i].performScrollToNode(m) }.isSuccess }
        }
        // When several nodes match, the first one is returned and the rest are ignored.
        return rule.onAllNodes(m, true)[0]
    }
    private fun tag(t: String) = awaitScrolled(hasTestTag(t))
    private fun text(t: String) = awaitScrolled(hasText(t, substring = true))
    /**
     * The text may sit on the tagged node itself or on one of its children, so both are accepted,
     * matched by substring.
     */
    private fun shows(tag: String, text: String) = awaitScrolled(hasTestTag(tag) and (hasText(text, true) or hasAnyDescendant(hasText(text, true))))
    /**
     * Matches on a tag prefix, for items whose full tag depends on runtime data, such as whichever
     * slot chip is offered first.
     */
    private fun firstTag(prefix: String) =
        await(SemanticsMatcher("tag $prefix…") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }, 30_000)
    /**
     * Goes to Home first so the avatar menu button is on screen, then opens the menu entry by tag.
     */
    private fun menu(item: String) { tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap(); tag(item).tap() }
    /**
     * Each poll idles the main looper so posted work runs, then takes the next started activity
     * from the Robolectric shadow. The loop exits only once one is recorded, and a timeout throws
     * first, so the !! cannot see null.
     */
    private fun opened(): Intent { var i: Intent? = null; rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); i = shadowOf(app).nextStartedActivity; i != null }; return i!! }
    /**
     * Fetches the seeded client's bookings with the Toronto zone passed in, and dateIso is
     * compared with local dates.
     */
    private fun stored() = SupabaseApi.fetchAppointments(token, "c-harbour", ZoneId.of("America/Toronto")).getOrThrow()
    private fun client() = SupabaseApi.fetchClient(token).getOrThrow()!!
    /**
     * Throws while the clipboard is empty; callers wrap it in runCatching and poll.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Starts tomorrow and takes the first day with ISO weekday 1 to 5. For example, run on a
     * Friday, Saturday is skipped (6), Sunday is skipped (7), and Monday is returned.
     */
    private fun nextWeekday() = generateSequence(LocalDate.now().plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }

    /** A booking starting now, so it is on Home's "Today's bookings", stored as the line would store it. */
    private fun bookToday(id: String, code: String) {
        // Writes the row straight to the appointments REST endpoint with the user's token, so the
        // app only sees it after a reload.
        val c = URL("${BuildConfig.SUPABASE_URL}/rest/v1/appointments").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token"); c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use {
            // Times are truncated to the minute, so the booking starts in the current minute and
            // falls on today's list; the confirmation code is part of the customer name, which
            // keeps each row distinct.
            it.write(JSONObject().put("id", id).put("client_id", "c-harbour").put("customer_name", "Cal $code").put("customer_phone", "+14165550133")
                .put("starts_at", Instant.now().truncatedTo(ChronoUnit.MINUTES).toString()).put("status", "confirmed").put("confirmation_code", code).toString().toByteArray())
        }
        // Only 201 Created is accepted, so a failed insert stops the test before any UI step runs.
        assertEquals(201, c.responseCode)
    }

    @Test fun browseBookingsAndCallTheCustomer() {
        tag("nav_tab_bookings").tap()
        // In the seed data appt-1 is upcoming and appt-2 is past; expanding appt-1 shows its
        // service line and a clickable phone number.
        shows("booking_kind_appt-1", "Upcoming")
        shows("booking_kind_appt-2", "Past")
        tag("booking_head_appt-1").tap()
        text("Water heater check")
        await(hasText("+14165550122") and hasClickAction()).tap()
        opened().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+14165550122", it.dataString) }
    }

    @Test fun bookAnOpenSlot() {
        tag("nav_tab_bookings").tap()
        tag("bookings_add_btn").tap()
        tag("input_apt_client_name").performTextInput("Lee Park")
        tag("input_apt_client_phone").performTextInput("+14165550177")
        // Finds the first weekday of next month by walking forward from day 1; if the 1st is a
        // Saturday, the 3rd (a Monday) is chosen. The calendar is then moved one month ahead to
        // show that day.
        val day = generateSequence(YearMonth.now().plusMonths(1).atDay(1)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }
        awaitScrolled(hasContentDescription("Next month")).tap()
        tag("month_cal_day_$day").tap()
        // Takes any offered slot, so the test does not depend on which hours are free.
        firstTag("slot_chip_").tap()
        tag("submit_add_appointment_btn").tap()
        // The match is limited to the bookings list so the name typed into the form cannot satisfy
        // it.
        awaitScrolled(hasText("Lee Park") and hasAnyAncestor(hasTestTag("bookings_list")))
        // The stored row must carry the picked date and a non-blank confirmation code.
        assertTrue(stored().any { it.clientName == "Lee Park" && it.dateIso == day.toString() && it.confirmationCode.isNotBlank() })
    }

    @Test fun moveABooking() {
        tag("nav_tab_bookings").tap()
        tag("booking_head_appt-1").tap()
        tag("booking_move_open").tap()
        tag("booking_slot_0").tap()
        tag("booking_move_go").tap()
        shows("booking_move_msg", "Moved to")
        // Only checks that the start left its seeded value, not which slot it moved to.
        assertTrue(stored().first { it.id == "appt-1" }.startsAtIso != "2026-12-18T15:00:00Z")
    }

    @Test fun cancelABooking() {
        tag("nav_tab_bookings").tap()
        tag("booking_head_appt-1").tap()
        tag("booking_cancel_btn").tap()
        tag("booking_cancel_yes").tap()
        shows("booking_kind_appt-1", "Cancelled")
        assertEquals("CANCELLED", stored().first { it.id == "appt-1" }.status.name)
    }

    @Test fun appointmentDetailActionsAndReminder() {
        // Two bookings starting now: t1 goes through every detail action, and t2 is used only for
        // deletion.
        bookToday("appt-t1", "HP-5101"); bookToday("appt-t2", "HP-5102")
        // Refreshing on Bookings reloads the rows inserted behind the app before Home is opened.
        tag("nav_tab_bookings").tap(); tag("bookings_refresh_btn").tap()
        tag("nav_tab_home").tap()
        tag("home_booking_appt-t1").tap()
        tag("appointment_notes_input").performTextInput("Gate code 4411")
        text("Gate code 4411")
        tag("appointment_reminder_btn").tap()
        // The reminder is checked on the server: within 10 s a message to the booking's customer
        // number must appear whose body starts with "Reminder:".
        rule.waitUntil(10_000) { SupabaseApi.fetchMessages(token, "c-harbour").getOrThrow().any { it.peer == "+14165550133" && it.body.startsWith("Reminder:") } }
        // Walks the status buttons in order (done, confirm, cancel, confirm), so each button is
        // used and the booking ends confirmed before rescheduling. Each step waits for both the
        // on-screen status and the stored status name.
        for ((btn, status) in listOf("done" to "COMPLETED", "confirm" to "CONFIRMED", "cancel" to "CANCELLED", "confirm" to "CONFIRMED")) {
            tag("appointment_${btn}_btn").tap()
            shows("appointment_status", status)
            rule.waitUntil(10_000) { stored().first { it.id == "appt-t1" }.status.name == status }
        }
        tag("appointment_reschedule_btn").tap()
        val day = nextWeekday()
        tag("month_cal_day_$day").tap()
        firstTag("slot_chip_").tap()
        tag("appointment_reschedule_confirm_btn").tap()
        // The reschedule counts as done once the stored date equals the picked weekday.
        rule.waitUntil(10_000) { stored().first { it.id == "appt-t1" }.dateIso == day.toString() }
        tag("home_booking_appt-t2").tap()
        tag("appointment_delete_btn").tap()
        // Deletion is proved when the fetch no longer returns appt-t2.
        rule.waitUntil(10_000) { stored().none { it.id == "appt-t2" } }
    }

    @Test fun connectGoogleCalendarOpensItsSignIn() {
        menu("menu_integrations")
        tag("google_connect_btn").tap()
        // The intent must view a URL starting with the backend's google-oauth function path; the
        // rest of the URL is not checked.
        opened().let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.startsWith(BuildConfig.SUPABASE_URL + "/functions/v1/google-oauth")) }
    }

    @Test fun disconnectGoogleCalendar() {
        // Marks the client as Google-connected on the server before any screen reads it.
        SupabaseApi.updateClient(token, JSONObject().put("google_email", "harbour@gmail.example").put("google_connected_at", "2026-12-01T10:00:00Z"), null).getOrThrow()
        tag("nav_tab_bookings").tap(); awaitScrolled(hasTestTag("bookings_refresh_btn") and isEnabled()).tap() // after the first load
        menu("menu_setup"); tag("setup_business_btn").tap(); tag("open_calendar_hours_btn").tap()
        shows("calendar_sync_status", "Google Calendar · harbour@gmail.example")
        tag("close_calendar_sync_btn").tap(); tag("sub_back_btn").tap(); tag("menu_integrations").tap()
        text("harbour@gmail.example")
        tag("google_disconnect_btn").tap()
        tag("confirm_google_disconnect_btn").tap()
        shows("gcal_state", "Not connected")
        // After the disconnect, the stored google_email must read back empty.
        assertEquals("", client().optString("google_email"))
    }

    @Test fun webhookSaveTestPingCopyAndTurnOff() {
        // A copy-on-write list is used because the server's handler thread adds to it while the
        // test thread reads it.
        val hits = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Port 0 lets the OS pick a free port, read back from server.address. The handler records
        // each body and answers 204 with length -1, meaning no response body.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/hook") { ex -> hits += ex.requestBody.readBytes().decodeToString(); ex.sendResponseHeaders(204, -1); ex.close() }
            start()
        }
        val url = "http://localhost:${server.address.port}/hook"
        menu("menu_integrations")
        tag("webhook_url_input").performTextInput(url)
        tag("webhook_save_btn").tap()
        shows("webhook_state", "On")
        assertEquals(url, client().optString("webhook_url"))
        tag("webhook_ping_btn").tap()
        shows("webhook_msg", "Answered 204")
        // Exactly one request, carrying only the test_ping event, must have reached the server.
        assertEquals(listOf("{\"event\":\"test_ping\"}"), hits)
        tag("webhook_secret_copy").tap()
        // The clipboard may be written after the tap, so this polls until it holds the seed
        // account's webhook secret.
        rule.waitUntil { runCatching { clip() }.getOrNull() == "whsec-harbour-5d1c" }
        tag("ical_copy_btn").tap()
        // The copied feed link must equal the one icalFeedUrl builds from the client id and the
        // seeded feed key.
        rule.waitUntil { runCatching { clip() }.getOrNull() == SupabaseApi.icalFeedUrl("c-harbour", "ik-harbour-7f3a") }
        tag("webhook_off_btn").tap()
        shows("webhook_state", "Off")
        // Turning the webhook off stores JSON null rather than an empty string.
        assertTrue(client().isNull("webhook_url"))
        server.stop(0)
    }

    @Test fun workingHoursAndCalendarSync() {
        menu("menu_setup")
        tag("setup_business_btn").tap()
        tag("open_calendar_hours_btn").tap()
        // The first hours preset is expected to set the hours line to 08:00 AM – 05:00 PM.
        tag("cal_hours_0").tap()
        text("HOURS · 08:00 AM – 05:00 PM")
        // Adds Saturday to the working days, which is why the summary later reads Mon–Sat.
        tag("cal_day_Sat").tap()
        tag("cal_lead_1").tap()
        // Lead days are saved on the tap itself, before the sync settings are saved.
        rule.waitUntil(10_000) { client().optInt("lead_days") == 1 }
        // Tapping toggles SMS sync; after saving, closing and reopening the sheet, the switch must
        // read off.
        tag("cal_sync_sms").tap()
        tag("cal_save_sync_btn").tap()
        tag("close_calendar_sync_btn").tap()
        tag("setup_business_btn").tap()
        shows("hours_current_line", "Currently: Mon–Sat · 08:00 AM – 05:00 PM")
        tag("open_calendar_hours_btn").tap()
        tag("cal_sync_sms").assertIsOff()
    }
}
