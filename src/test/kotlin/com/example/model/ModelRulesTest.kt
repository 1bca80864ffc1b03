/*
 * Pure JVM checks of model and navigation rules, with no Android runtime or backend: plan-driven
 * tabs and back targets, period codes and labels, insight and tile counts, needs-you ordering, CSV
 * quoting, appearance decoding, deletion replies and the review and outbound checks. Every date
 * rule runs against a fixed today and the UTC zone, so results never depend on the real clock.
 */
package com.example.model

import com.example.viewmodel.NavigationTab
import com.example.viewmodel.backTarget
import com.example.viewmodel.barLayout
import com.example.viewmodel.tabAllowed
import com.example.viewmodel.tabsFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

class ModelRulesTest {
    private val utc = ZoneId.of("UTC")
    private val today = LocalDate.of(2026, 6, 17) // a Wednesday

    /**
     * Builds a CallRecord whose start time equals its timestamp. The summary always contains a
     * comma so the CSV test can check quoting.
     */
    private fun call(id: String, iso: String, cat: CallCategory = CallCategory.GENERAL, handled: Boolean = false,
                     urgent: Boolean = false, hour: Int? = null, secs: Int = 60) =
        CallRecord(id, "Caller $id", "C", "+15550100", iso, "summary, with comma", cat, secs, handled, emptyList(),
            startedHour = hour, startedIso = iso, urgent = urgent)

    @Test fun tabsFollowThePlanAndBackGoesUpOneLevel() {
        val chatOnly = tabsFor(planFeatures("chatpro"))
        assertFalse(NavigationTab.CALLS in chatOnly)
        assertTrue(NavigationTab.CHATBOT in chatOnly)
        val voice = tabsFor(planFeatures("pro"))
        assertFalse(NavigationTab.CHATBOT in voice)
        // The pro plan is expected to give 6 + MORE_COUNT = 10 tabs, and none of them is CHATBOT.
        assertEquals(6 + MORE_COUNT, voice.size)
        assertTrue(tabAllowed(NavigationTab.TEXTS, chatOnly))
        assertFalse(tabAllowed(NavigationTab.COURTNEY, chatOnly))
        // barLayout splits the tabs into the bar and an overflow list. The bundlepro plan gives
        // four bar tabs plus seven in overflow.
        val (bar, overflow) = barLayout(tabsFor(planFeatures("bundlepro")))
        assertEquals(listOf(NavigationTab.MUSE, NavigationTab.HOME, NavigationTab.CALLS, NavigationTab.SETUP), bar)
        assertEquals(7, overflow.size)
        assertEquals(listOf(NavigationTab.MUSE, NavigationTab.LEADS, NavigationTab.CHATBOT, NavigationTab.SETUP), barLayout(chatOnly).first)
        // HOME is the root and has no back target. LEADS backs up to CALLS, and REVIEWS backs up
        // to MENU.
        assertNull(backTarget(NavigationTab.HOME))
        assertEquals(NavigationTab.CALLS, backTarget(NavigationTab.LEADS))
        assertEquals(NavigationTab.MENU, backTarget(NavigationTab.REVIEWS))
    }

    @Test fun periodsEncodeDecodeAndLabel() {
        // The range is built with the later day first. The expected label runs earliest day first,
        // and encode then decode must round-trip to an equal range.
        val range = Period.range(LocalDate.of(2026, 3, 9), LocalDate.of(2026, 3, 3))
        assertEquals(range, Period.decode(range.encode(), today))
        // A WEEK code ignores its stored days and decodes to the week containing today. It starts
        // three days before this Wednesday, on the Sunday.
        assertEquals(LocalDate.of(2026, 6, 14), Period.decode("WEEK|2020-01-01|2020-01-02", today).start)
        // An unparseable end day, like a null code, falls back to the current month.
        assertEquals(Period.thisMonth(today), Period.decode("RANGE|2026-03-09|nonsense", today))
        assertEquals(Period.thisMonth(today), Period.decode(null, today))
        assertEquals("Mar 3 – 9, 2026", periodLabel(range))
        // The current month is cut off at today, while a past month runs to its last day.
        assertEquals(today, Period.wholeMonth(YearMonth.of(2026, 6), today).end)
        assertEquals(LocalDate.of(2026, 5, 31), Period.wholeMonth(YearMonth.of(2026, 5), today).end)
        // Parses the "date time+00" form in the given zone. 23:30 UTC stays on the same day in
        // UTC.
        assertEquals(LocalDate.of(2026, 6, 17), Period.dayOf("2026-06-17 23:30:00+00", utc))
    }

    @Test fun insightsAndTilesCountTheCallsInThePeriod() {
        val p = Period.thisMonth(today)
        val calls = listOf(
            call("1", "2026-06-02T09:00:00Z", CallCategory.LEADS, hour = 9),
            call("2", "2026-06-03T15:00:00Z", CallCategory.BOOKED, handled = true, hour = 15),
            call("3", "2026-06-04T23:00:00Z", CallCategory.SPAM, hour = 23),
            call("4", "2026-05-04T10:00:00Z", CallCategory.LEADS, hour = 10),
            call("5", "2026-06-05T23:00:00Z", hour = 23),
        )
        // Four of the five calls fall in this month, and one comes from the month before. Spam is
        // expected to be left out: answered is 3, captured is 2 (the leads call plus the booked
        // call), and the Night bin holds only the 23:00 general call.
        val ins = insightsFor(p, utc, calls)
        assertEquals(3, ins.answered)
        assertEquals(2, ins.captured)
        assertEquals(HourBin("Night", 1), ins.bins.last())
        assertFalse(ins.callsCapped)
        val threads = threadsOf(listOf(
            TextMessage("a", "out", "+1555", "hi", "2026-06-01T10:00:00Z"),
            TextMessage("b", "in", "+1555", "hello?", "2026-06-02T10:00:00Z"),
            TextMessage("c", "in", "+1666", "old", "2026-05-02T10:00:00Z"),
        ))
        val leads = listOf(Lead("L1", submittedAt = "2026-06-06T10:00:00Z"))
        // Expected: three answered and two captured, plus one each from the single lead and the
        // one thread with messages in the period. The thread whose only message is from last month
        // does not count.
        assertEquals(HomeTiles(3, 2, 1, 1, false), homeTiles(p, utc, calls, leads, threads))
        // With a limit of 5 and five calls supplied, the tiles report the calls as capped.
        assertTrue(homeTiles(p, utc, calls, leads, threads, limit = 5).callsCapped)
    }

    @Test fun needsYouPutsUrgentCallsThenWaitingTextsThenOtherCalls() {
        val p = Period.thisMonth(today)
        val calls = listOf(
            call("1", "2026-06-02T09:00:00Z"),
            call("2", "2026-06-03T09:00:00Z", handled = true),
            call("3", "2026-06-04T09:00:00Z", urgent = true),
            call("4", "2026-06-05T09:00:00Z", CallCategory.BOOKED),
        )
        val thread = TextThread("+1555", listOf(TextMessage("m", "in", "+1555", "hi", "2026-06-02T10:00:00Z")))
        val items = needsYou(p, utc, calls, listOf(thread))
        // The urgent call comes first, then the thread whose last message is inbound, then the
        // unhandled general call. The handled call and the booked call are left out.
        assertEquals(listOf("3", "text", "1"), items.map { if (it is NeedsYouItem.Call) it.call.id else "text" })
    }

    @Test fun callsCsvQuotesFieldsThatNeedIt() {
        val csv = callsCsv(listOf(call("1", "2026-06-02T09:00:00Z", CallCategory.LEADS)))
        val lines = csv.trimEnd().lines()
        assertEquals("id,caller,number,time,category,duration_seconds,handled,summary", lines[0])
        // The summary holds a comma, so it must be wrapped in double quotes, while the other
        // fields stay bare.
        assertTrue(lines[1].endsWith(",LEADS,60,false,\"summary, with comma\""))
    }

    @Test fun appearanceDecodesStoredKeyBeforeTheLegacyFlag() {
        // A stored key wins over the legacy flag. A null key falls back to that flag, and an
        // unknown key gives SYSTEM.
        assertEquals(Appearance.LIGHT, Appearance.decode("light", legacyDark = true))
        assertEquals(Appearance.DARK, Appearance.decode(null, legacyDark = true))
        assertEquals(Appearance.SYSTEM, Appearance.decode("purple"))
    }

    @Test fun deletionRepliesAreRead() {
        assertEquals(DeletionReply.Status(DeletionStatus(true, true, "2026-07-01")),
            parseDeletionStatus(200, """{"armed":true,"requested":true,"delete_after":"2026-07-01"}"""))
        // The schedule message keeps only the date part of delete_after, followed by a full stop.
        val scheduled = parseDeletionRequest(200, """{"ok":true,"delete_after":"2026-07-01T00:00:00Z"}""") as DeletionReply.Scheduled
        assertTrue(scheduled.message.contains("2026-07-01."))
        // Replies are told apart by status code: 200 with ok false gives SERVER, 400 gives
        // WRONG_CONFIRM and keeps the server's error text, and 409 gives LIVE_PLAN.
        assertEquals(DeletionRefusal.SERVER, (parseDeletionRequest(200, """{"ok":false}""") as DeletionReply.Refused).reason)
        val wrong = parseDeletionRequest(400, """{"error":"Type it exactly"}""") as DeletionReply.Refused
        assertEquals(DeletionRefusal.WRONG_CONFIRM to "Type it exactly", wrong.reason to wrong.message)
        assertEquals(DeletionRefusal.LIVE_PLAN, (parseDeletionRequest(409, """{"error":"x"}""") as DeletionReply.Refused).reason)
        assertEquals(DeletionReply.Cancelled, parseDeletionCancel(200, """{"ok":true}"""))
        // The business name matches in any case and with extra spaces. The DELETE keyword must be
        // upper case, so "delete" is refused.
        assertTrue(confirmsDeletion("  DELETE   acme  co ", "Acme Co"))
        assertFalse(confirmsDeletion("delete Acme Co", "Acme Co"))
    }

    @Test fun reviewLinkAndOutboundChecks() {
        assertNull(reviewLinkRefusal(""))
        assertNull(reviewLinkRefusal("https://g.page/r/abc"))
        assertTrue(reviewLinkRefusal("g.page/r/abc") != null)
        assertEquals(24, reviewDelay(30))
        assertEquals("Not on your plan", reviewBadge("https://g.page/r/abc", "pro"))
        assertNull(outboundContactRefusal("12 Main St"))
        assertTrue(outboundContactRefusal("bob@") != null)
        val facts = ClientFacts(plan = "growth", business = "Acme", phone = "12025550100", orgEmail = "hi@acme.example",
            outboundScript = "Call back leads", outboundEnabled = true)
        // outboundArmed must agree with an empty gap list. On the pro plan, the gap list names the
        // Growth plan.
        assertEquals(outboundArmGap(facts).isEmpty(), outboundArmed(facts))
        assertTrue("the Growth plan" in outboundArmGap(facts.copy(plan = "pro")))
        assertTrue(outboundOpeningText(facts).contains("202 555 0100"))
    }

    private companion object { const val MORE_COUNT = 4 }
}
