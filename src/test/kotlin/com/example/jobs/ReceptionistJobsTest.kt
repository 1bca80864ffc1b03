/*
 * Drives a signed-in, paid account through the receptionist, setup, forwarding, reviews, callbacks
 * and chatbot screens by tapping tagged nodes and typing text. Each test then checks either the
 * text shown or the client row read back from the backend. row() signs in again and fetches the
 * row on every call, so assertions see what was stored, not what the screen holds. Most row reads
 * come after a tagged "Saved" message appears, which shows the save has returned. The chatbot
 * tests first switch the plan and refresh before they open the chatbot menu.
 */
package com.example.jobs

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppJobTest
import com.example.data.SupabaseApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.backend.BackendStub
import java.io.File

/** The receptionist, setup, growth and chatbot jobs of a paid account (a tall screen keeps every list item composed). */
@Config(qualifiers = "w400dp-h2400dp")
class ReceptionistJobsTest : AppJobTest() {
    /**
     * The AppJobTest base reads these two flags; here they ask for a signed-in account on a paid
     * plan.
     */
    override val signedIn = true
    override val paid = true

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Signs in with the seed credentials and fetches the client row on each call. It throws if
     * either request fails, and the `!!` fails the test if no row comes back.
     */
    private fun row(): JSONObject = SupabaseApi.fetchClient(SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow().accessToken).getOrThrow()!!
    /**
     * Polls the freshly fetched row for up to 10 000 ms. It is used where a change shows no
     * "Saved" message to wait on.
     */
    private fun rowUntil(check: (JSONObject) -> Boolean) = rule.waitUntil(10_000) { check(row()) }
    /**
     * Always goes to the Home tab first, then the avatar menu, then the given item, so every menu
     * path starts from the same screen whatever the previous step left open.
     */
    private fun open(menuTag: String) { awaitTag("nav_tab_home").tap(); awaitTag("avatar_menu_btn").tap(); awaitTag(menuTag).tap() }
    /**
     * Clears the field before typing, so it holds only the new text and nothing is appended to a
     * prefilled value.
     */
    private fun type(tag: String, text: String) = awaitTag(tag).run { performTextClearance(); performTextInput(text) }
    private fun saved(tag: String) = await(hasTestTag(tag) and hasText("Saved"))
    /**
     * Relies on a tag convention: for "courtney_name" it types into "courtney_name_input", taps
     * "courtney_name_save" and waits for "courtney_name_msg" to read "Saved".
     */
    private fun saveField(tag: String, text: String) { type("${tag}_input", text); awaitTag("${tag}_save").tap(); saved("${tag}_msg") }

    @Test fun choosingHerVoiceSavesItToTheLine() {
        open("menu_receptionist")
        awaitTag("voice_chip_$CLARA").tap()
        saved("courtney_voice_msg")
        assertEquals(CLARA, row().getString("voice_id"))
    }

    @Test fun aVoicePerLanguageIsSaved() {
        open("menu_receptionist")
        awaitTag("lang_voice_fr_$JULIETTE").performTouchInput { click(centerRight - Offset(4f, 0f)) } // clear of the ▶ sample's touch target
        saved("courtney_voice_msg")
        // Per-language voices are stored as a nested object keyed by language code, here "fr".
        assertEquals(JULIETTE, row().getJSONObject("language_voices").getString("fr"))
    }

    @Test fun previewingAVoicePlaysTheLinesSample() {
        // Robolectric's shadow media player must have media info registered for a data source
        // before it can prepare it. Here that is a 60 000 ms duration with no preparation delay,
        // for the cached preview file path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.cacheDir, "voice-preview.mp3").path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        open("menu_receptionist")
        awaitTag("open_voice_config_btn").tap()
        awaitTag("hear_my_line_btn_studio").tap()
        awaitText("Playing ")
        // Waits until the preview file written to the cache starts with the four "RIFF" bytes of a
        // RIFF container header. "Playing " must still be shown after it.
        rule.waitUntil(10_000) { File(app.cacheDir, "voice-preview.mp3").let { it.exists() && it.readBytes().take(4) == "RIFF".toByteArray().toList() } }
        awaitText("Playing ")
    }

    @Test fun speedAndToneSaveAndResetToDefaults() {
        open("menu_receptionist")
        awaitTag("open_voice_config_btn").tap()
        awaitTag("tone_option_CALM").tap()
        awaitText("1.15x").tap()
        awaitText("· 1.15x · Calm")
        // The speed is compared with a 0.01 tolerance because it comes back as a double. After the
        // reset, the check at the end expects exactly 1.0.
        rowUntil { it.optString("voice_tone") == "calm" && Math.abs(it.optDouble("voice_speed") - 1.15) < 0.01 }
        awaitTag("reset_voice_defaults_btn").tap()
        awaitText("· 1.00x · Natural")
        rowUntil { it.optString("voice_tone") == "natural" && it.optDouble("voice_speed") == 1.0 }
    }

    @Test fun textingHerAsACallerGetsHerAnswer() {
        open("menu_receptionist")
        awaitTag("talk_to_receptionist_btn").tap()
        type("talk_input", "Are you open on Saturday?")
        awaitTag("talk_send_btn").tap()
        awaitText("We're open Mon–Fri 8:00 AM–6:00 PM")
    }

    @Test fun aSimulatedCallConnectsMutesAndEnds() {
        open("menu_receptionist")
        awaitTag("hear_my_line_btn").tap()
        awaitTag("sim_countdown")
        awaitTag("sim_mute_btn").tap()
        await(hasContentDescription("Unmute"))
        awaitTag("sim_end_btn").tap()
        awaitText("Call ended")
        // After "Call ended", a second tap on the same button closes the screen. The wait passes
        // once no node carries the simulated_call_screen tag.
        awaitTag("sim_end_btn").tap()
        rule.waitUntil { rule.onAllNodes(hasTestTag("simulated_call_screen")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun turningOnALanguageSavesIt() {
        open("menu_receptionist")
        awaitTag("lang_toggle_fr").tap()
        saved("courtney_languages_msg")
        // Languages are stored as one comma-separated string of display names, with French added
        // after English.
        assertEquals("English, French", row().getString("languages"))
    }

    @Test fun nameGreetingScriptAndFaqsSaveToTheRow() {
        open("menu_receptionist")
        saveField("courtney_name", "Nora")
        saveField("courtney_greeting", "Harbour Plumbing, Nora speaking.")
        saveField("courtney_script", "Ask for the address first.")
        awaitTag("faq_add_btn").tap()
        type("faq_q_0", "Do you work weekends?")
        type("faq_a_0", "Saturday mornings.")
        awaitTag("faq_save_btn").tap()
        saved("faq_msg")
        val r = row()
        // Reads the three columns in the same order as the expected list, so the two lists compare
        // pairwise.
        assertEquals(listOf("Nora", "Harbour Plumbing, Nora speaking.", "Ask for the address first."), listOf("agent_name", "greeting", "script").map(r::getString))
        assertTrue(r.getString("knowledge").contains("Do you work weekends?"))
    }

    @Test fun businessDetailsReadTheSiteAndSave() {
        open("menu_setup")
        awaitTag("setup_business_btn").tap()
        type("biz_website_input", "https://blue-fern-bakery.example")
        // The scrape fills in the shown name and host from the site. Name and address are then
        // overwritten, and only those are expected in the row.
        awaitTag("scrape_website_btn").tap()
        awaitText("Blue Fern Bakery (blue-fern-bakery.example)")
        type("biz_name_input", "Harbour Plumbing & Heating")
        type("business_address_field", "12 Quay Street")
        awaitTag("save_business_details_btn").tap()
        saved("setup_business_msg")
        awaitText("Harbour Plumbing & Heating")
        assertEquals(listOf("Harbour Plumbing & Heating", "12 Quay Street"), row().let { r -> listOf("business", "address").map(r::getString) })
    }

    @Test fun forwardingShowsTheCodeForTheLineAndSavesTheMode() {
        open("menu_forwarding")
        // These follow GSM supplementary-service codes. The default mode shows **61* (forward when
        // not answered), and choosing "Every call" switches to **21* (forward unconditionally) for
        // the same number.
        awaitTag("forwarding_gsm_code").assertTextEquals("**61*+14165550142#")
        awaitText("Every call").tap()
        awaitTag("forwarding_gsm_code").assertTextEquals("**21*+14165550142#")
        awaitTag("save_forwarding_btn").tap()
        awaitText("Forwarding set to Every call")
    }

    @Test fun lineOptionsAndAlertsSave() {
        open("menu_setup")
        awaitTag("setup_remember_switch").tap()
        saved("setup_remember_msg")
        saveField("setup_notify_phone", "+14165550123")
        val r = row()
        assertTrue(r.getBoolean("remember_callers"))
        assertEquals("+14165550123", r.getString("notify_phone"))
    }

    @Test fun reviewRequestsAreGatedAndTheLinkIsChecked() {
        open("menu_reviews")
        awaitTag("reviews_gate")
        // Until the gate is met the switch stays disabled. The link is still checked: a link
        // without a scheme shows a refusal, and the https form saves.
        awaitTag("reviews_switch").assertIsNotEnabled()
        type("review_link_input", "g.page/r/harbour")
        awaitTag("review_link_refusal")
        saveField("review_link", "https://g.page/r/harbour")
        assertEquals("https://g.page/r/harbour", row().getString("review_link"))
    }

    @Test fun callbacksAreGatedAndTheContactIsChecked() {
        open("menu_callbacks")
        awaitTag("outbound_gate")
        awaitTag("outbound_switch").assertIsNotEnabled()
        type("outbound_contact_input", "office@")
        // A contact that ends at "@" with no domain is refused. The full address is then saved and
        // read back.
        awaitTag("outbound_contact_refusal")
        saveField("outbound_contact", "office@harbour-plumbing.example")
        assertEquals("office@harbour-plumbing.example", row().getString("outbound_contact"))
    }

    /** The plan moves to one with the chatbot (as billing would), and Refresh reads the row again. */
    private fun openChatbot() {
        setPlan("bundlepro")
        awaitTag("nav_tab_bookings").tap()
        // Waits until Refresh is enabled before tapping, so the tap is not lost on a disabled
        // button and the new plan is read.
        await(hasTestTag("bookings_refresh_btn") and isEnabled()).tap()
        open("menu_chatbot")
    }

    @Test fun theChatbotShowsItsConversationCount() {
        openChatbot()
        awaitTag("chatbot_usage_refresh_btn").tap()
        awaitTag("chatbot_usage_line").assertTextEquals("0 conversations this month")
    }

    @Test fun copyingTheSnippetPutsItOnTheClipboard() {
        openChatbot()
        awaitTag("chatbot_copy_snippet_btn").tap()
        awaitText("Copied — paste it before </body>")
        // The copied snippet must carry the data-biz attribute with this account's client id.
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("data-biz=\"c-harbour\""))
    }

    @Test fun openingTheDashboardOpensTheBrowser() {
        openChatbot()
        awaitTag("chatbot_open_dashboard_btn").tap()
        // Robolectric records started activities. nextStartedActivity returns the latest one, and
        // its action and data are compared as a pair.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://dashboard.example/app", sent.action to sent.dataString)
    }

    companion object {
        const val CLARA = "b7d50908-b17c-442d-ad8d-810c63997ed9"
        const val JULIETTE = "fb26447f-308b-471e-8b00-8e9f04284eb5"
    }
}
