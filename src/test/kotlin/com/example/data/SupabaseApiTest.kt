/*
 * Exercises SupabaseApi against BackendStub, reset to its seed before each test, and signs in the
 * seed owner for a token. Each test covers one area: sessions, own-row reads, client updates,
 * booking tickets, open slots, texts and Muse edits, account deletion and push tokens. setPaid
 * from AppJobTest writes straight into the store to make the account paid, the only way any test
 * here gets it.
 */
package com.example.data

import com.example.AppJobTest.Companion.setPaid
import com.example.model.AppointmentStatus
import com.example.model.CallCategory
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** SupabaseApi against the backend stand-in (org.json needs Android's classes, hence Robolectric). */
@RunWith(RobolectricTestRunner::class)
class SupabaseApiTest {
    private val email = "owner@harbour-plumbing.example"
    /**
     * The seed owner's client row id; "c-other" below is an id the owner doesn't own.
     */
    private val row = "c-harbour"
    /**
     * Zone in which appointments are read and the next Monday is worked out.
     */
    private val zone = ZoneId.of("America/Toronto")

    @Before fun seed() { BackendStub.start(); BackendStub.reset() }

    /**
     * Each call signs in again and gets a new access token.
     */
    private fun token() = SupabaseApi.signIn(email, "harbour-pass-1").getOrThrow().accessToken

    @Test fun signInRefreshAndRecovery() {
        assertEquals("Invalid login credentials", SupabaseApi.signIn(email, "wrong").exceptionOrNull()?.message)
        val s = SupabaseApi.signIn(email, "harbour-pass-1").getOrThrow()
        assertEquals(email, s.email)
        // A refresh hands out a new access token.
        val next = SupabaseApi.refresh(s.refreshToken).getOrThrow()
        assertNotEquals(s.accessToken, next.accessToken)
        assertTrue(SupabaseApi.refresh(s.refreshToken).isFailure) // refresh tokens rotate
        assertTrue(SupabaseApi.requestPasswordReset(email).isSuccess)
    }

    @Test fun readsAreTheSignedInAccountsOwn() {
        val t = token()
        val calls = SupabaseApi.fetchCalls(t).getOrThrow()
        // The seed calls come back in this order, the first one filed under LEADS.
        assertEquals(listOf("call-1", "call-2", "call-3"), calls.map { it.id })
        assertEquals(CallCategory.LEADS, calls[0].category)
        assertEquals(2, SupabaseApi.fetchLeads(t, row).getOrThrow().size)
        assertEquals(listOf("in", "out", "in"), SupabaseApi.fetchMessages(t, row).getOrThrow().map { it.direction })
        val appt = SupabaseApi.fetchAppointments(t, row, zone).getOrThrow().last()
        assertEquals(listOf("2026-12-18", "10:00", "HP-4821"), listOf(appt.dateIso, appt.timeIso, appt.confirmationCode))
        // Another client's id gives an empty list, not a failure.
        assertTrue(SupabaseApi.fetchLeads(t, "c-other").getOrThrow().isEmpty())
        // An unknown token fails outright.
        assertTrue(SupabaseApi.fetchCalls("at-forged").isFailure)
    }

    @Test fun clientUpdatesLandButBillingColumnsDoNot() {
        val t = token()
        // Both calls return the count of rows changed: 1 for the owner's row, whether the id is
        // given or left null.
        assertEquals(1, SupabaseApi.updateClient(t, JSONObject().put("greeting", "Hi there"), null).getOrThrow())
        assertEquals(1, SupabaseApi.patchClient(t, JSONObject().put("notify_sms", false), row).getOrThrow())
        val back = SupabaseApi.fetchClientColumns(t, row, listOf("greeting", "notify_sms")).getOrThrow()
        assertEquals("Hi there", back.getString("greeting"))
        assertFalse(back.getBoolean("notify_sms"))
        // A row the owner doesn't own changes nothing and returns 0, not a failure.
        assertEquals(0, SupabaseApi.updateClient(t, JSONObject().put("greeting", "x"), "c-other").getOrThrow())
        // A billing column can't be patched: the call fails and subscription_status stays empty.
        assertTrue(SupabaseApi.patchClient(t, JSONObject().put("subscription_status", "active"), row).isFailure)
        assertEquals("", SupabaseApi.fetchClient(t).getOrThrow()!!.getString("subscription_status"))
    }

    @Test fun bookingTicketMovesOnceThenCancels() {
        // A ticket is opened from the confirmation code alone, with no token; each slot is a pair
        // whose first part is the start sent back when moving.
        val tk = SupabaseApi.openAppointmentTicket("HP-4821").getOrThrow()
        val to = tk.slots.first().first
        // The move returns the new start, which is the requested one.
        assertEquals(to, SupabaseApi.rescheduleByTicket(tk.ticket, to).getOrThrow())
        assertTrue(SupabaseApi.cancelByTicket(tk.ticket).isFailure) // a used ticket is stale
        assertTrue(SupabaseApi.openAppointmentTicket("HP-0000").isFailure)
        // A fresh ticket for the same code can still cancel.
        SupabaseApi.cancelByTicket(SupabaseApi.openAppointmentTicket("HP-4821").getOrThrow().ticket).getOrThrow()
        val appt = SupabaseApi.fetchAppointments(token(), row, zone).getOrThrow().first { it.id == "appt-1" }
        // The cancelled appointment keeps the start it was moved to.
        assertEquals(to to AppointmentStatus.CANCELLED, appt.startsAtIso to appt.status)
    }

    @Test fun openSlotsFollowTheHoursAndABookingTakesOne() {
        val t = token()
        // TemporalAdjusters.next is strictly after today, so on a Monday this is a week ahead.
        val monday = LocalDate.now(zone).with(TemporalAdjusters.next(DayOfWeek.MONDAY)).toString()
        // Monday plus six days is the following Sunday, which reports closed.
        assertTrue(SupabaseApi.fetchOpenSlots(t, LocalDate.parse(monday).plusDays(6).toString()).getOrThrow().closed)
        val open = SupabaseApi.fetchOpenSlots(t, monday).getOrThrow().slots
        assertEquals(20, open.size) // 8:00 AM to 6:00 PM, every 30 minutes
        // The second part of each slot is its label, ending in the time of day.
        assertTrue(open.first().second.endsWith("8:00 AM"))
        val booked = SupabaseApi.bookAppointment(row, open.first().first, "Ann Lee", "+14165550155").getOrThrow()
        assertTrue(booked.confirmationCode.startsWith("HP-"))
        // Booking the first slot leaves 19 of the 20.
        assertEquals(19, SupabaseApi.fetchOpenSlots(t, monday).getOrThrow().slots.size)
        // The same slot can't be booked twice.
        assertTrue(SupabaseApi.bookAppointment(row, open.first().first, "Bo Chen", "+14165550166").isFailure)
    }

    @Test fun textsAndMuseChangesLand() {
        val t = token()
        // A text sent to a number is added to the end of the client's message thread.
        SupabaseApi.sendLineSms(t, "+14165550111", "On our way").getOrThrow()
        assertEquals("On our way", SupabaseApi.fetchMessages(t, row).getOrThrow().last().body)
        // askMuse proposes changes; the first one's field and value are applied with askMuseApply.
        val change = SupabaseApi.askMuse(t, "set greeting to Hello from Harbour", "").getOrThrow().getJSONArray("changes").getJSONObject(0)
        SupabaseApi.askMuseApply(t, "set greeting", listOf(change.getString("field") to change.get("value"))).getOrThrow()
        assertEquals("Hello from Harbour", SupabaseApi.fetchClient(t).getOrThrow()!!.getString("greeting"))
    }

    @Test fun accountDeletionIsRequestedThenCancelledAndRefusedWhilePaid() {
        val t = token()
        // Reads the requested flag from the status call's response body.
        fun requested() = JSONObject(SupabaseApi.accountDeleteOp(t, "account-delete-status").second).getBoolean("requested")
        // The confirmation must name this business: one naming another gets 400, while different
        // case and a doubled space are still accepted.
        assertEquals(400, SupabaseApi.accountDeleteOp(t, "account-delete-request", "DELETE Other Co").first)
        assertEquals(200, SupabaseApi.accountDeleteOp(t, "account-delete-request", "DELETE harbour  plumbing").first)
        assertTrue(requested())
        assertEquals(200, SupabaseApi.accountDeleteOp(t, "account-delete-cancel").first)
        assertFalse(requested())
        setPaid(email)
        // Once the plan is paid, a new request gets 409.
        assertEquals(409, SupabaseApi.accountDeleteOp(t, "account-delete-request", "DELETE Harbour Plumbing").first)
    }

    @Test fun pushTokenBindsToTheOwnClientOnly() {
        val t = token()
        assertTrue(SupabaseApi.upsertPushToken(t, "fcm-1", row).isSuccess)
        // Binding the same token twice succeeds both times; binding to a client the owner doesn't
        // own fails.
        assertTrue(SupabaseApi.upsertPushToken(t, "fcm-1", row).isSuccess)
        assertTrue(SupabaseApi.upsertPushToken(t, "fcm-2", "c-other").isFailure)
        assertTrue(SupabaseApi.deletePushToken(t, "fcm-1").isSuccess)
    }
}
