/*
 * Signs in through the login screen before every test, then covers tab navigation and back,
 * notices, the Home and Insights counts, reporting periods, Muse questions and a confirmed change,
 * text threads and web leads. The @Before step ends by dismissing the sign-in notice, so every
 * test starts with the top bar uncovered. Count tiles are read by scrolling the Home or Insights
 * lazy list to a node tagged with the tile tag plus "_n", then asserting its text against the seed
 * data.
 */
package com.example.jobs

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppJobTest
import com.example.data.SupabaseApi
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, navigation, insights, Muse, texts and leads: the paid seed account signs in; seed dates are in December 2026. */
@Config(qualifiers = "h900dp")
class HomeJobsTest : AppJobTest() {
    override val paid = true

    /**
     * Reaching muse_input marks a finished sign-in; gone then confirms the notice has left before
     * the test body runs.
     */
    @Before fun signIn() {
        awaitTag("onb_login").tap()
        awaitTag("login_email").performTextInput(SEED_EMAIL); awaitTag("login_password").performTextInput(SEED_PASSWORD)
        awaitTag("login_submit").tap(); awaitTag("muse_input")
        awaitText("Signed in as $SEED_EMAIL").tap(); gone("top_notice") // the sign-in notice sits over the top bar
    }

    /**
     * Tags starting with "home" are looked for in the Home list and all others in Insights. For
     * example, countOf("insights_booked") scrolls v2_insights_list to insights_booked_n.
     */
    private fun countOf(tag: String) = inList(if (tag.startsWith("home")) "v2_home_list" else "v2_insights_list", "${tag}_n")
    /**
     * Scrolls first so the lazily composed item exists before it is awaited.
     */
    private fun inList(list: String, tag: String) = awaitTag(list).performScrollToNode(hasTestTag(tag)).let { awaitTag(tag) }
    private fun gone(tag: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isEmpty() }
    /**
     * Sends a system back press through the dispatcher on the UI thread, as the device back button
     * would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun home() { awaitTag("nav_tab_home").tap(); awaitTag("v2_home_list") }

    @Test fun movesBetweenTabsAndGoesBack() {
        awaitTag("nav_tab_texts").tap(); awaitTag("v2_texts_list")
        awaitTag("nav_tab_bookings").tap(); home()
        awaitTag("avatar_menu_btn").tap(); inList("v2_menu_list", "menu_insights").tap()
        awaitTag("sub_title").assertTextEquals("Insights")
        awaitTag("sub_back_btn").tap(); awaitTag("v2_menu_list")
        // Back from the menu must land on Home, not on the Insights page that was left earlier.
        back(); awaitTag("v2_home_list")
    }

    @Test fun readsAndDismissesANotice() {
        home(); awaitTag("avatar_menu_btn").tap(); inList("v2_menu_list", "menu_forwarding").tap()
        awaitTag("save_forwarding_btn").tap()
        awaitTag("top_notice"); awaitText("Forwarding set to").tap()
        gone("top_notice")
    }

    @Test fun homeShowsTheMonthsTilesAndWhatNeedsYou() {
        home(); awaitTag("period_month").tap()
        // The month counts in the seed data are 2 answered, 3 leads, 1 booked and 1 text.
        countOf("home_tile_answered").assertTextEquals("2"); countOf("home_tile_leads").assertTextEquals("3")
        countOf("home_tile_booked").assertTextEquals("1"); countOf("home_tile_texts").assertTextEquals("1")
        inList("v2_home_list", "needs_call_call-1"); inList("v2_home_list", "needs_text_+14165550111")
    }

    @Test fun picksAReportingPeriod() {
        home(); awaitTag("period_month").tap(); countOf("home_tile_answered").assertTextEquals("2")
        // Today has no answered calls, so the needs-you list shows its empty state.
        awaitTag("period_today").tap(); countOf("home_tile_answered").assertTextEquals("0"); inList("v2_home_list", "home_needs_empty")
        // A single day picked in the calendar sheet becomes the period, shown in the label, with
        // one answered call.
        inList("v2_home_list", "period_calendar_btn").tap(); awaitTag("sheet_day_2026-12-14").tap(); awaitTag("sheet_apply").tap()
        awaitTag("home_period_label").assertTextEquals("Dec 14, 2026"); countOf("home_tile_answered").assertTextEquals("1")
    }

    @Test fun asksMuseFromAHomeChip() {
        home(); awaitTag("home_chip_Which calls still need me?").tap()
        awaitText("Harbour Plumbing: 3 calls (1 not handled), 2 leads, 2 bookings.")
    }

    @Test fun insightsEstimateValueAndDrillIntoCalls() {
        home(); awaitTag("avatar_menu_btn").tap(); inList("v2_menu_list", "menu_insights").tap()
        inList("v2_insights_list", "period_month").tap(); countOf("insights_answered").assertTextEquals("2"); countOf("insights_booked").assertTextEquals("1")
        // SetProgress moves the value slider to 1200; with 1 booking the sum reads 1 × $1,200.
        inList("v2_insights_list", "insights_value_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(1200f) }
        awaitTag("insights_value_sum").assertTextEquals("1 booking × $1,200 = about $1,200")
        inList("v2_insights_list", "insights_leads").tap()
        // Drilling into leads from Insights opens Calls showing call-1 while call-2 is hidden.
        awaitTag("call_row_call-1"); gone("call_row_call-2")
    }

    @Test fun asksMuseAndAppliesAConfirmedChange() {
        awaitTag("muse_input").performTextInput("How are we doing?"); awaitTag("muse_send_btn").tap()
        awaitText("Harbour Plumbing: 3 calls")
        awaitTag("muse_input").performTextInput("set greeting to Hello from Harbour"); awaitTag("muse_send_btn").tap()
        // The change takes effect only after the apply button. A fresh token then reads the stored
        // greeting to confirm it.
        awaitTag("muse_apply_btn").tap(); awaitTag("muse_live_applied")
        val token = SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow().accessToken
        assertEquals("Hello from Harbour", SupabaseApi.fetchClient(token).getOrThrow()!!.getString("greeting"))
    }

    @Test fun browsesTextsAndReplies() {
        awaitTag("nav_tab_texts").tap(); awaitText("Great, thanks!"); awaitTag("thread_+14165550111").tap()
        awaitTag("thread_reply_field").performTextInput("See you Thursday"); awaitTag("thread_send").tap()
        awaitText("See you Thursday")
        // After a reply, the thread list's preview begins with "You:".
        awaitTag("sub_back_btn").tap(); awaitText("You: See you Thursday")
    }

    @Test fun browsesLeadsAndCallsOne() {
        awaitTag("nav_tab_calls").tap(); awaitTag("calls_filter_web_leads").tap()
        awaitText("Leo Martin"); awaitText("Need a drain cleared this week.")
        // The phone emoji marks the lead's call action; its tap must start ACTION_DIAL to the
        // lead's number.
        awaitText("📞", substring = true).tap()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+14165550133", opened.action to opened.dataString)
    }
}
