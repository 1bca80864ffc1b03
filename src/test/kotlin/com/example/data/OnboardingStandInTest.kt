/*
 * Checks OnboardingApi and SupabaseApi together against one BackendStub reset to its seed before
 * each test. Each test makes its calls through OnboardingApi and then reads the results back
 * through the other client, or through BackendStub.smsCode for the texted code. runBlocking lets
 * the suspend calls run one after another within a plain JUnit test.
 */
package com.example.data

import com.example.onboarding.AppConfig
import com.example.onboarding.Cycle
import com.example.onboarding.Lang
import com.example.onboarding.OnboardingApi
import com.example.onboarding.SignUpResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** OnboardingApi against the backend stand-in: sign-up, the client row, the text code and billing that stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class OnboardingStandInTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own OnboardingApi.
     */
    private val api = OnboardingApi()

    @Before fun seed() { BackendStub.start(); BackendStub.reset() }

    @Test fun signUpMakesAnAccountThatOwnsOnlyItsRow() = runBlocking {
        // Signing up with the seed account's address fails, because the address is already taken.
        assertTrue(api.signUp("owner@harbour-plumbing.example", "another-pass", "Dup") is SignUpResult.Failed)
        val s = (api.signUp("new@shop.example", "shop-pass-1", "Kim") as SignUpResult.SignedIn).session
        assertEquals(s.userId to "new@shop.example", api.whoAmI(s.accessToken).getOrThrow())
        // The row built by firstRow is inserted under the new account's own token.
        val row = api.insertClientRow(s.accessToken, api.firstRow(s.userId, s.email, "Kim's Shop", "Retail", "+14165550190", "", Lang.EN)).getOrThrow()
        assertEquals("Kim's Shop", api.findClientRow(s.accessToken, s.userId).getOrThrow()!!["business"])
        // The owner can't make its own subscription active: the save fails.
        assertTrue(api.saveClient(s.accessToken, row["id"].toString(), mapOf("subscription_status" to "active")).isFailure)
        // A new account starts with no calls.
        assertTrue(SupabaseApi.fetchCalls(s.accessToken).getOrThrow().isEmpty())
        // The password chosen at sign-up also works through SupabaseApi.signIn.
        assertTrue(SupabaseApi.signIn("new@shop.example", "shop-pass-1").isSuccess)
    }

    @Test fun textCodeVerifiesButNoTrialOrPaymentIsGranted() = runBlocking {
        val t = SupabaseApi.signIn("owner@harbour-plumbing.example", "harbour-pass-1").getOrThrow().accessToken
        assertTrue(AppConfig.parse(api.appConfigJson()) != null)
        assertTrue(api.trialCodeSend(t, "+14165550188", Lang.EN).ok)
        // A code other than the texted one is refused with the reason "wrong_code".
        assertEquals("wrong_code", api.trialCodeVerify(t, "+14165550188", "000000", Lang.EN).refused)
        // The code BackendStub recorded as texted to that number is accepted.
        assertTrue(api.trialCodeVerify(t, "+14165550188", BackendStub.smsCode("+14165550188")!!, Lang.EN).ok)
        // After the code checks out, the trial still reports itself disabled, checkout still
        // returns a non-blank value, and the account stays unpaid.
        assertTrue(api.trialStart(t, Lang.EN).disabled)
        assertTrue(api.checkout(t, "pro", Cycle.MONTHLY).getOrThrow().isNotBlank())
        assertEquals("none", api.trialStatus(t)!!.kind)
        assertFalse(SupabaseApi.fetchClient(t).getOrThrow()!!.getString("subscription_status") == "active")
    }
}
