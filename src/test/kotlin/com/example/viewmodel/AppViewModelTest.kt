/*
 * Runs AppViewModel under Robolectric against BackendStub, which is started and reset before each
 * test, or against inline LiveBackend objects that override only the calls a test needs. await
 * pumps the main looper and polls the state every 10 ms, up to 600 times, then fails showing the
 * last state. signedIn waits until facts, calls and deletion status have all loaded, so tests
 * begin from a settled state. Restore tests read and edit the saved refresh token in the "askmuse"
 * shared preferences.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import com.example.data.LiveBackend
import com.example.data.SupabaseApi
import com.example.data.SupabaseLiveBackend
import com.example.model.AppointmentItem
import com.example.model.BookingMove
import com.example.model.SimCallLine
import stubs.backend.BackendStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("askmuse", Context.MODE_PRIVATE)

    @Before fun seed() {
        BackendStub.start()
        BackendStub.reset()
    }

    private fun AppViewModel.await(done: (AppUiState) -> Boolean): AppUiState {
        repeat(600) {
            // Running the main looper's queued work lets posted state updates land before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            if (done(uiState.value)) return uiState.value
            Thread.sleep(10)
        }
        error("timed out in ${uiState.value}")
    }

    private fun signedIn(backend: LiveBackend = SupabaseLiveBackend) = AppViewModel(app, backend).apply {
        signInWithEmail("owner@harbour-plumbing.example", "harbour-pass-1")
        await { it.isSignedIn && it.clientFacts.loaded && !it.isLoadingCalls && it.deletionStatus != null }
    }

    @Test fun restoreAcceptsRejectsOrHoldsTheSavedSession() {
        signedIn()
        // A new view model restores the account from the saved refresh token alone, without
        // signing in again.
        assertEquals("c-harbour", AppViewModel(app).await { it.clientFacts.loaded }.clientId)

        BackendStub.offline(true)
        // With the backend offline, restore cannot decide. It holds the session as pending, stays
        // signed out and keeps the token.
        val held = AppViewModel(app).await { !it.isRestoringSession }
        assertTrue(held.offlineSessionPending && !held.isSignedIn)
        BackendStub.offline(false)
        assertTrue(prefs.getString("refresh_token", null) != null)

        prefs.edit().putString("refresh_token", "revoked").commit()
        // A revoked token is rejected outright: the account is neither signed in nor pending, and
        // the stored token is removed.
        val rejected = AppViewModel(app).await { !it.isRestoringSession }
        assertFalse(rejected.isSignedIn || rejected.offlineSessionPending)
        assertNull(prefs.getString("refresh_token", null))
    }

    @Test fun failedSignInShowsTheServersReasonAndSignOutForgetsTheAccount() {
        val vm = AppViewModel(app)
        vm.signInWithEmail("owner@harbour-plumbing.example", "wrong")
        // The server's error text is shown exactly as it came back.
        assertEquals("Invalid login credentials", vm.await { !it.isSigningIn }.signInError)

        val owner = signedIn()
        owner.signOut()
        val out = owner.uiState.value
        assertFalse(out.isSignedIn)
        assertTrue(out.clientId.isEmpty() && out.callsList.isEmpty() && !out.clientFacts.loaded)
        assertNull(prefs.getString("refresh_token", null))
    }

    @Test fun mergeTranscriptReplacesBySegmentIdAndAppendsNewOnes() {
        val first = AppViewModel.mergeTranscript(emptyList(), listOf(Triple("a", "Hel", false)), true)
        // Segment "a" is replaced in place by the newer update's text and flags, and "b" is
        // appended after it, so order stays first-seen.
        val merged = AppViewModel.mergeTranscript(first, listOf(Triple("b", "Hi", true), Triple("a", "Hello", true)), false)
        assertEquals(listOf(SimCallLine("a", "Hello", false, true), SimCallLine("b", "Hi", false, true)), merged)
    }

    @Test fun aBookingTicketOlderThanThirteenMinutesIsReopened() = runBlocking {
        val opened = mutableListOf<String>()
        val backend = object : LiveBackend {
            override fun openAppointmentTicket(confirmationCode: String) =
                Result.success(SupabaseApi.BookingTicket("fresh")).also { opened += confirmationCode }
            override fun rescheduleByTicket(ticket: String, startsAtIso: String) = Result.success(ticket)
        }
        val now = 100_000_000L
        val vm = AppViewModel(app, backend, clock = { now })
        val item = AppointmentItem("a1", "Sam", "+1", "", "", "2026-12-18", "15:00", serviceRequested = "", confirmationCode = "HP-4821")
        // With the clock fixed, a ticket minted 12 minutes ago is reused as-is. One minted 14
        // minutes ago is reopened by confirmation code, which happens exactly once.
        val move = BookingMove("a1", "held", pick = "2026-12-19T15:00:00Z", mintedAt = now - 12 * 60_000)
        assertEquals("held", vm.confirmBookingMoveRequest(move, item).getOrThrow())
        assertEquals("fresh", vm.confirmBookingMoveRequest(move.copy(mintedAt = now - 14 * 60_000), item).getOrThrow())
        assertEquals(listOf("HP-4821"), opened)
    }

    @Test fun aSaveGoesFromSavingToSavedOrFailed() {
        var landed = true
        val gate = CountDownLatch(1)
        val backend = object : LiveBackend {
            // Blocks up to 5 s on the latch, so the test can see the saving state before letting
            // the write finish. Clearing landed makes the next save fail.
            override fun updateClient(accessToken: String, patch: JSONObject, rowId: String?) =
                if (gate.await(5, TimeUnit.SECONDS) && landed) Result.success(1) else Result.failure(Exception("permission denied"))
            override fun readClientColumns(accessToken: String, rowId: String, keys: List<String>) =
                Result.success(JSONObject().put("followup_enabled", true))
        }
        val vm = AppViewModel(app, backend)
        vm.saveClientFields(SAVE_FOLLOWUP, mapOf("followup_enabled" to true))
        // Saving is already true straight after the call, before the gate is released.
        assertTrue(vm.uiState.value.saves.getValue(SAVE_FOLLOWUP).saving)
        gate.countDown()
        assertEquals("Saved", vm.await { it.saves.getValue(SAVE_FOLLOWUP).ok }.saves.getValue(SAVE_FOLLOWUP).message)
        landed = false
        vm.saveClientFields(SAVE_FOLLOWUP, mapOf("followup_enabled" to true))
        // A failed write surfaces the exception's message as the save message.
        assertEquals("permission denied", vm.await { !it.saves.getValue(SAVE_FOLLOWUP).saving }.saves.getValue(SAVE_FOLLOWUP).message)
    }

    @Test fun musePlansAChangeAndAppliesItOnlyOnConfirm() {
        val vm = signedIn()
        vm.museTyped("set agent name to Nova")
        vm.museSend()
        // Muse first returns a plan awaiting confirmation for agent_name. The stored name stays
        // "Muse" until museApply runs.
        val planned = vm.await { it.musePlan != null && !it.museBusy }
        assertEquals(listOf("agent_name"), planned.museAwaiting.map { it.field })
        assertEquals("Muse", planned.clientFacts.agentName)
        vm.museApply()
        val applied = vm.await { it.clientFacts.agentName == "Nova" }
        assertEquals(listOf("agent name" to "Nova"), applied.museDone)
        assertTrue(applied.museAwaiting.isEmpty())
    }

    @Test fun deletionIsRefusedScheduledAndCancelled() {
        val vm = signedIn()
        assertFalse(vm.uiState.value.deletionStatus!!.requested)
        vm.requestAccountDeletion("DELETE Someone Else")
        // A confirmation naming another business is refused with an error message. The correct
        // name schedules deletion with a deleteAfter value, and cancel clears the request.
        assertTrue(vm.await { !it.deletionBusy && it.deletionMessage != null }.deletionMessageIsError)
        vm.requestAccountDeletion("DELETE Harbour Plumbing")
        val asked = vm.await { !it.deletionBusy && it.deletionStatus!!.requested }
        assertTrue(asked.deletionStatus!!.deleteAfter != null && !asked.deletionMessageIsError)
        vm.cancelAccountDeletion()
        assertEquals("Deletion cancelled. Your account stays.", vm.await { !it.deletionBusy && !it.deletionStatus!!.requested }.deletionMessage)
    }
}
