/*
 * Drives the app's sign-in, session, account and alert flows through MainActivity, as AppJobTest
 * launches it. The helpers at the top extend AppJobTest: poll waits in real time rather than on
 * the rule's clock, until, tag and text build on it, menu and account scroll a lazy list before
 * waiting, and restart rebuilds the activity without its view model. AccessJobsTest starts signed
 * out, while AccessPaidJobsTest starts with a saved session on a paid account. Checks read both
 * the screen and what Push or SupabaseApi report.
 */
package com.example.jobs

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.AppJobTest
import com.example.data.AskMusePushService
import com.example.data.Push
import com.example.data.SupabaseApi
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

/**
 * Read anew on each access, for Push's saved pair and for activities started outside the app.
 */
private val app get() = ApplicationProvider.getApplicationContext<Application>()

/** The app as a new process would find it: the view model gone, the saved state and prefs kept. */
internal fun AppJobTest.restart() = rule.activityRule.scenario.run { onActivity { it.viewModelStore.clear() }; recreate() }

/** [await] in real time: under Robolectric the rule's clock runs ahead of the stand-in's threads on a busy machine. */
internal fun AppJobTest.poll(done: () -> Boolean) {
    // Gives up after 30 s, checking every 100 ms; the final assert fails the test if done is still
    // false.
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(100); rule.waitForIdle() }
    assertTrue(done())
}
internal fun AppJobTest.until(m: SemanticsMatcher): SemanticsNodeInteraction {
    // The true argument is useUnmergedTree, the same tree that await searches.
    poll { rule.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() }
    // By now the node is present, so await returns its first match at once.
    return await(m)
}
internal fun AppJobTest.tag(t: String) = until(hasTestTag(t))
internal fun AppJobTest.text(t: String) = until(hasText(t, substring = true))

/** A row of a lazy list, scrolled into the composition first. */
internal fun AppJobTest.menu(t: String) = tag("v2_menu_list").performScrollToNode(hasTestTag(t)).let { tag(t) }
internal fun AppJobTest.account(t: String) = tag("v2_account_list").performScrollToNode(hasTestTag(t)).let { tag(t) }

/**
 * Replaces whatever the field held with value.
 */
internal fun AppJobTest.type(field: String, value: String) = tag(field).performTextReplacement(value)

internal fun AppJobTest.openAccount() {
    // Home tab, then the avatar menu, then the menu's account row.
    tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap(); menu("menu_account").tap()
}

/** The address the last activity started outside the app was handed. */
internal fun opened() = shadowOf(app).nextStartedActivity?.dataString

class AccessJobsTest : AppJobTest() {
    /**
     * Fills both login fields and submits; the email is always the seed account's.
     */
    private fun signIn(password: String) {
        type("login_email", SEED_EMAIL); type("login_password", password); tag("login_submit").tap()
    }

    @Test fun aWrongPasswordIsRefusedAndTheSavedSessionComesBackAfterAnOfflineStart() {
        tag("onb_login").tap()
        signIn("wrong-pass")
        // The error message shows up on the login screen.
        text("Invalid login credentials")
        signIn(SEED_PASSWORD)
        text("Harbour Plumbing is ready")
        BackendStub.offline(true)
        // finally puts BackendStub back online even when the offline card never shows.
        try { restart(); tag("offline_session_card") } finally { BackendStub.offline(false) }
        // Retrying once online restores the saved session.
        tag("retry_restore_btn").tap()
        text("Harbour Plumbing is ready")
    }

    @Test fun forgotPasswordSendsTheLinkToTheTypedAddress() {
        tag("onb_login").tap()
        type("login_email", SEED_EMAIL)
        tag("login_forgot").tap()
        text("Sent. If that address has an account")
    }

    @Test fun previewOpensTheSampleWorkspaceAndExitLeavesIt() {
        tag("onb_login").tap()
        tag("login_preview").tap()
        openAccount()
        account("account_sign_out").tap()
        text("Exit preview?")
        tag("account_sign_out_confirm").tap()
        // The login form showing again means the preview was left.
        tag("login_submit")
    }

    @Config(qualifiers = "h900dp") // the dialog, with its error line, is taller than the default screen
    @Test fun signInFromSetupsAccountDialogRefusesAWrongPassword() { // from preview mode
        tag("onb_login").tap(); tag("login_preview").tap()
        tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap(); menu("menu_setup").tap()
        // The sign-in button sits further down the setup list, so the list scrolls to it first.
        tag("setup_list").performScrollToNode(hasTestTag("setup_signin_btn")); tag("setup_signin_btn").tap()
        type("signin_email_input", SEED_EMAIL); type("signin_password_input", "wrong-pass"); tag("submit_signin_btn").tap()
        tag("signin_error"); text("Invalid login credentials")
        type("signin_password_input", SEED_PASSWORD); tag("submit_signin_btn").tap()
        text("Harbour Plumbing is ready")
    }

    @Test fun aPendingDeletionIsShownAndCancelled() {
        val token = SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow().accessToken
        // The deletion is requested through the API before the app opens; the account is then made
        // paid.
        assertEquals(200, SupabaseApi.accountDeleteOp(token, "account-delete-request", "DELETE Harbour Plumbing").first)
        setPaid(SEED_EMAIL)
        tag("onb_login").tap()
        signIn(SEED_PASSWORD)
        text("Signed in as"); rule.mainClock.advanceTimeBy(3_000) // the notice, over the top bar, goes after 2.6 s
        openAccount()
        account("account_delete").tap()
        account("delete_requested_line")
        account("delete_cancel_btn").tap()
        // After cancelling, the confirmation field shows again.
        account("delete_confirm_field")
        // BackendStub also reports the request as withdrawn.
        assertTrue(SupabaseApi.accountDeleteOp(token, "account-delete-status").second.contains("\"requested\":false"))
    }
}

class AccessPaidJobsTest : AppJobTest() {
    /**
     * AppJobTest saves the seed session before launch, so each test here starts signed in on a
     * paid account.
     */
    override val signedIn = true
    override val paid = true

    @Test fun planAndUsageShowInMenuAndAccount() {
        tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap()
        menu("menu_plan")
        text("3 of 200 calls")
        tag("menu_plan").tap()
        text("$99.99/mo CAD")
    }

    @Test fun signOutFromTheAccountScreenDropsTheSessionAndThePushBinding() {
        openAccount()
        // The push binding is made after the restored sign-in, so the test waits for it before
        // signing out.
        poll { Push.registeredPair(app).isNotBlank() }
        account("account_sign_out").tap()
        tag("account_sign_out_confirm").tap()
        // Back on onboarding, and the pair is expected to be cleared.
        tag("onb_create")
        poll { Push.registeredPair(app).isBlank() }
    }

    @Test fun deletingAnAccountWithARunningPlanIsRefused() {
        openAccount()
        account("account_delete").tap()
        account("delete_confirm_field")
        // Different case from the business name still counts as a confirmation, so the refusal
        // shown is about the running plan.
        type("delete_confirm_field", "DELETE harbour plumbing")
        account("delete_request_btn").tap()
        account("delete_message")
        text("Your plan is still running")
    }

    @Test fun alertsSwitchOffAndOn() {
        openAccount()
        account("account_push_unarmed")
        poll { Push.registeredPair(app).isNotBlank() }
        account("account_notifications_switch").tap()
        // Switching off both clears the pair and hides the unarmed row.
        poll { Push.registeredPair(app).isBlank() && !hasNode("account_push_unarmed") }
        account("account_notifications_switch").tap()
        account("account_push_unarmed")
        poll { Push.registeredPair(app).isNotBlank() }
    }

    /**
     * Counts nodes in the unmerged tree without waiting, as poll needs.
     */
    private fun hasNode(tag: String) = rule.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    @Test fun aChosenAppearanceIsShownAndKept() {
        tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap()
        menu("menu_appearance_dark").tap()
        text("Always dark")
        // The chosen appearance outlives a restart that drops the view model.
        restart()
        tag("nav_tab_home").tap(); tag("avatar_menu_btn").tap()
        menu("menu_appearance_hint")
        text("Always dark")
    }

    @Test fun supportAndLegalRowsOpenOutsideTheApp() {
        openAccount()
        account("account_call_support").tap()
        // Each row's target address is read with opened right after its tap, so each check sees
        // only that row's launch.
        assertEquals("tel:+15550100123", opened())
        account("account_privacy").tap()
        assertEquals("https://exampleapp.example/receptionist/privacy", opened())
    }
}
