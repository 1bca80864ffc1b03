/*
 * Walks account creation and the setup chat from a signed-out start, and opens the plan sheet on a
 * signed-in account that has not paid. type clears a field before typing, so a retried value
 * replaces the old one instead of joining it. signUp leaves the chat waiting on the business name,
 * and firstAnswers picks up from there, so it must run after signUp. The SMS code is read from
 * BackendStub rather than from a real message.
 */
package com.example.jobs

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.AppJobTest
import com.example.viewmodel.AppViewModel
import androidx.compose.ui.test.hasTestTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/**
 * A public top-level extension, so any AppJobTest can call it; classes that declare their own
 * private gone use theirs instead, because a member wins over an extension.
 */
fun AppJobTest.gone(tag: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isEmpty() }

class OnboardingJobsTest : AppJobTest() {
    private fun type(tag: String, text: String) = awaitTag(tag).run { performTextClearance(); performTextInput(text) }
    private fun say(text: String) { type("onb_chat_input", text); awaitTag("onb_send").tap() }
    /**
     * Checks once, without waiting, that no node contains the text.
     */
    private fun absent(text: String) = assertTrue(rule.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isEmpty())
    private fun signUp(email: String) {
        awaitTag("onb_create").tap()
        type("onb_name", "Ana Tremblay"); type("onb_email", email)
        type("onb_pass", "river-pass-1"); type("onb_pass2", "river-pass-1")
        awaitTag("onb_terms").tap(); awaitTag("onb_create_account").tap()
        awaitText("What's your business called?")
    }
    /** Name, type, phone and website, then the declaration: the client row is written and the site read. */
    private fun firstAnswers() {
        say("Riverside Plumbing"); awaitTag("onb_chip_Plumbing").tap()
        awaitText("What number do your customers call?"); say("514 555 0142")
        awaitText("Do you have a website?"); say("riverside-plumbing.example")
        awaitTag("onb_declare").tap()
        awaitText("I found your services"); awaitText("Your mobile number")
    }

    @Test fun createAccountShowsEachRefusalThenSignsUp() {
        awaitTag("onb_create").tap()
        // Taps Create and expects one exact error. Each later line fixes only the field just
        // refused, so the checks run in order: name, email form, password length, matching
        // passwords, terms.
        fun refused(msg: String) { awaitTag("onb_create_account").tap(); awaitTag("onb_account_error").assertTextEquals(msg) }
        refused("Please tell us your name.")
        type("onb_name", "Ana Tremblay"); type("onb_email", "ana@nowhere"); refused("That does not look like an email address.")
        // "short" has 5 characters, below the 8 the error asks for.
        type("onb_email", "ana@riverside-plumbing.example"); type("onb_pass", "short"); refused("Password needs at least 8 characters.")
        type("onb_pass", "river-pass-1"); type("onb_pass2", "river-pass-2"); refused("Those two passwords don't match.")
        type("onb_pass2", "river-pass-1"); refused("Please agree to the Terms of Use and Privacy Policy to continue.")
        awaitTag("onb_terms").tap(); awaitTag("onb_create_account").tap()
        // At the first question the progress reads 1/8.
        awaitText("Her setup 1/8"); awaitText("What's your business called?")
    }

    @Test fun chatTrialReviewForwardingAndDone() {
        signUp("ana@riverside-plumbing.example")
        firstAnswers()
        say("514 555 0199"); awaitText("Type the 6-digit code")
        // Reads the code sent to the number just entered; the !! fails the test if no code was
        // issued.
        say(BackendStub.smsCode("+15145550199")!!)
        // The stand-in grants no trial: the chat carries on without one instead of waiting.
        awaitText("Starting your trial…"); awaitText("When should she tell callers you're open?")
        absent("Your 7-day trial is on")
        awaitTag("onb_chip_24/7").tap(); awaitText("I read your site"); awaitTag("onb_chip_ok").tap()
        awaitText("Here's the starter script"); awaitTag("onb_chip_ok").tap()
        awaitTag("onb_chip_Yes, 24/7").tap(); awaitText("What area do you serve?"); say("Montreal and Laval")
        awaitTag("onb_chip_Free quotes").tap()
        awaitTag("onb_chip_French").tap(); awaitTag("onb_chip___done").tap()
        awaitTag("onb_chip_keep").tap(); awaitText("anything she must never promise"); awaitTag("onb_chip___done").tap()
        awaitTag("onb_chip_approve").tap(); awaitTag("onb_chip_review").tap()
        awaitText("Riverside Plumbing (riverside-plumbing.example)"); awaitText("English, French"); awaitText("Approved")
        // Edits the business name from the review screen; the input must close before the new name
        // is looked for.
        awaitTag("onb_review_business").tap(); type("onb_review_input", "Riverside Plumbing & Drains"); awaitTag("onb_review_save").tap()
        gone("onb_review_input"); awaitText("Riverside Plumbing & Drains")
        awaitTag("onb_review_continue").tap(); awaitTag("onb_carrier_rogers").tap()
        // After a carrier is chosen, the forwarding code is compared as literal text.
        awaitTag("onb_fwd_code").assertTextEquals("*61*[her number]#")
        awaitTag("onb_fwd_continue").tap()
        awaitText("Your setup is saved."); awaitTag("onb_done_go").tap()
        awaitText("Riverside Plumbing & Drains is ready")
    }

    @Test fun unfinishedSetupResumesAfterLogIn() {
        signUp("ana@riverside-plumbing.example")
        firstAnswers()
        // Backing out of unfinished setup leads to login; after logging in, the chat resumes at
        // the mobile number step instead of restarting.
        awaitTag("onb_back").tap()
        type("login_email", "ana@riverside-plumbing.example"); type("login_password", "river-pass-1"); awaitTag("login_submit").tap()
        awaitText("Her setup"); awaitText("Your mobile number")
        absent("What's your business called?")
    }

    @Test fun languageSwitchesBetweenEnglishAndFrench() {
        // The French button's label confirms the switch, and switching back must restore the
        // English heading.
        awaitTag("onb_lang_fr").tap(); awaitText("Créer un compte").tap()
        awaitText("Créez votre compte")
        awaitTag("onb_lang_en").tap(); awaitText("Create your account")
    }
}

/**
 * Signed in without overriding paid; the test ends on the trial wall.
 */
class PlanSheetJobTest : AppJobTest() {
    override val signedIn = true

    @Test fun pickAPlanOpensCheckoutOutsideAndTheAccountStaysUnpaid() {
        awaitText("Harbour Plumbing is ready")
        // "Pick a plan" shows for a no-card trial alone, which the stand-in never grants: open the sheet as it does.
        rule.runOnUiThread { ViewModelProvider(rule.activity)[AppViewModel::class.java].openPlanSheet() }
        // The annual cycle is chosen before the pro plan, so both appear in the checkout link.
        awaitTag("plan_cycle_annual").tap(); awaitTag("plan_choose_pro").tap()
        awaitText("Finish on the secure page in your browser")
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Checkout opens outside the app as ACTION_VIEW; only the plan and cycle query is checked.
        assertTrue(opened.dataString!!.contains("/checkout?plan=pro&cycle=annual"))
        awaitTag("plan_continue").tap()
        // Continuing closes the sheet and leaves the account on the trial wall, since no payment
        // was recorded.
        gone("plan_sheet"); awaitTag("trial_wall_signout_btn")
    }
}

