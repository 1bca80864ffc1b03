/*
 * Drives OnboardingController through an in-memory OnbHttp that keys each request and records its
 * parsed body. The controller's coroutines run on a StandardTestDispatcher that shares the test
 * scheduler, so nothing runs until idle() advances it. Tests act on the controller, idle, then
 * check its state and, through bodies(key), what was sent. tx builds expected copy through OnbText
 * itself, so no English strings are hard-coded.
 */
package com.example.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The controller's rules, over a scripted [OnbHttp]: replies per op or "METHOD /path", the last one repeating. */
class OnboardingControllerTest {
    private class FakeHttp(vararg script: Pair<String, List<OnbReply>>) : OnbHttp {
        /**
         * Each script list is copied into a mutable list, so replies can be consumed per key.
         */
        val replies = script.toMap().mapValues { it.value.toMutableList() }
        /**
         * Records every request in order, with its parsed body, including keys that have no
         * script.
         */
        val sent = mutableListOf<Pair<String, Map<String, Any?>>>()
        override suspend fun request(method: String, url: String, headers: Map<String, String>, body: String?): OnbReply {
            val b = MiniJson.obj(body)
            // A body "op" wins over the route. URI.path drops the query string, so "GET
            // /rest/v1/clients?id=eq.7" is keyed as "GET /rest/v1/clients".
            val key = b.str("op").ifBlank { "$method ${java.net.URI(url).path}" }
            sent += key to b
            val q = replies[key] ?: return OnbReply(404, "{}")
            // With three PATCH replies (500, 500, 200), the first two are consumed and the 200
            // then answers every later PATCH.
            return if (q.size > 1) q.removeAt(0) else q[0]
        }
        fun bodies(key: String) = sent.filter { it.first == key }.map { it.second }
    }

    private fun ok(body: String) = OnbReply(200, body)
    private fun tx(key: String, vararg v: Pair<String, String>) = OnbText.t(Lang.EN, key, v.toMap())
    private val session = OnbSession("tok", "ref", "bo@plumb.ca", "u1")
    /**
     * A JSON fragment without braces, so tests can wrap it as [{...}] and append extra fields.
     */
    private val row = """"id":"7","user_id":"u1","business":"Bo Plumbing","industry":"Plumbing","phone":"4165550123""""

    /** Not a child of the test, so a chat waiting for an answer does not hold the test open. */
    private fun TestScope.scope() = CoroutineScope(StandardTestDispatcher(testScheduler))
    private fun TestScope.idle() = testScheduler.advanceUntilIdle()
    /**
     * Starts the chat and idles, so the first client read has finished before the test acts.
     */
    private fun TestScope.chat(http: FakeHttp) = OnboardingController(OnboardingApi(http), scope()).also { it.startChat(session); idle() }

    @Test
    fun accountRefusesEachBadFieldThenSignsUp() = runTest {
        val http = FakeHttp("POST /auth/v1/signup" to listOf(ok("""{"id":"u1","email":"bo@plumb.ca"}""")))
        val c = OnboardingController(OnboardingApi(http), scope())
        // Reads accountError without idling. Validation happens before any request, and the empty
        // sent list checked below shows this.
        fun refusal(name: String, email: String, pw: String, pw2: String, terms: Boolean): String? {
            c.createAccount(name, email, pw, pw2, terms, sms = false)
            return c.state.value.accountError
        }
        assertEquals(tx("err.fullname"), refusal(" ", "bo@plumb.ca", "secret12", "secret12", true))
        assertEquals(tx("err.email"), refusal("Bo", "bo@plumb", "secret12", "secret12", true))
        // Seven characters are refused and eight ("secret12") pass.
        assertEquals(tx("err.pw_len"), refusal("Bo", "bo@plumb.ca", "secret1", "secret1", true))
        assertEquals(tx("err.pw_match"), refusal("Bo", "bo@plumb.ca", "secret12", "secret13", true))
        assertEquals(tx("err.terms"), refusal("Bo", "bo@plumb.ca", "secret12", "secret12", false))
        assertTrue(http.sent.isEmpty())
        assertEquals(null, refusal("Bo", "bo@plumb.ca", "secret12", "secret12", true))
        idle()
        // Only after idle does the signup reply move the screen to CHECK_EMAIL. By then the signup
        // has sent full_name in "data", and a welcome-email op has gone out.
        assertEquals(OnbScreen.CHECK_EMAIL, c.state.value.screen)
        assertEquals("bo@plumb.ca", c.state.value.confirmEmail)
        assertEquals(mapOf("full_name" to "Bo"), http.bodies("POST /auth/v1/signup").single()["data"])
        assertEquals("bo@plumb.ca", http.bodies("welcome-email").single()["email"])
    }

    @Test
    fun failedSaveOffersRetryOrSkip() = runTest {
        val http = FakeHttp(
            "GET /rest/v1/clients" to listOf(ok("[{$row}]")),
            "PATCH /rest/v1/clients" to listOf(OnbReply(500, """{"message":"db down"}"""), OnbReply(500, "{}"), ok("""[{$row,"details":"Drains"}]""")),
        )
        val c = chat(http)
        c.choose("24/7")
        idle()
        // The first PATCH fails with a message, and the error line carries "db down".
        assertEquals(tx("save.err", "why" to "db down"), c.state.value.lines.last { it.error }.text)
        c.choose("retry")
        idle()
        // Retry re-sends the same hours and fails again. Skip then moves on to the services prompt
        // without hours in the row.
        c.choose("skip")
        idle()
        assertEquals(tx("ph.services"), c.state.value.prompt?.placeholder)
        assertEquals(null, c.state.value.row["hours"])
        c.type("Drains")
        idle()
        // The third PATCH saves details and has no hours key, so it maps to null.
        assertEquals(listOf("24/7", "24/7", null), http.bodies("PATCH /rest/v1/clients").map { it["hours"] })
        assertEquals("Drains", c.state.value.row["details"])
    }

    @Test
    fun typedIndustryFindsItsOwnTypePackAndSavedAnswers() = runTest {
        val http = FakeHttp("GET /rest/v1/clients" to listOf(ok("[{$row}]")), "PATCH /rest/v1/clients" to listOf(ok("[{$row}]")))
        val c = chat(http)
        for (typed in listOf("Lawn care", "Carpet installation")) { c.saveField("industry", typed) {}; idle() }
        // Typed industries map to known ones: "Lawn care" becomes Landscaping and "Carpet
        // installation" becomes Other.
        assertEquals(listOf("Landscaping", "Other"), http.bodies("PATCH /rest/v1/clients").map { it["industry"] })
        assertEquals("trades", TypeQuestions.packFor("Lawn care").id)
        val answered = listOf(OnbData.Faq("What area do you serve? ", "Halifax"))
        // An answered FAQ whose question has a trailing space still counts as the "area" question.
        assertTrue(TypeQuestions.missingRequired("Plumbing", answered).none { it.id == "area" })
    }

    @Test
    fun forwardingCodesFollowCarrierModeAndNumber() = runTest {
        val http = FakeHttp("GET /rest/v1/clients" to listOf(ok("""[{$row,"assigned_number":"6475550188","trial_via":"chat","trial_status":"active"}]""")))
        val c = chat(http)
        c.toForwarding()
        c.setCarrier("rogers")
        val missed = c.fwdView()!!
        // For Rogers in missed-call mode, the code uses the assigned number directly, is not a
        // template, and its lines include ##61# to turn it off.
        assertEquals("*61*6475550188#" to false, missed.code to missed.codeIsTemplate)
        assertTrue(tx("fwd.vm_block") in missed.lines && tx("fwd.off_this", "code" to "##61#") in missed.lines)
        c.setFwdMode(OnbData.FwdMode.ALL)
        assertEquals("*21*6475550188#", c.fwdView()!!.code)
        c.setCarrier("bell")
        // Bell gets no dial code, only a menu-only first line.
        assertEquals("" to tx("fwd.menu_only", "carrier" to "Bell Mobility"), c.fwdView()!!.let { it.code to it.lines[0] })
        val noNumber = OnboardingController(OnboardingApi(FakeHttp()), scope()).apply { setCarrier("telus") }.fwdView()!!
        // With no assigned number, the code is a template with a placeholder where the number
        // goes.
        assertEquals("*61*[${tx("fwd.her_number")}]#" to true, noNumber.code to noNumber.codeIsTemplate)
        c.finishForwarding()
        idle()
        assertEquals(OnbScreen.PLAN, c.state.value.screen)
        // The scenario sent uses the latest choices: ALL mode and the Bell carrier.
        assertEquals(listOf("all", "bell"), http.bodies("trial-pool-scenario").single().let { listOf(it["scenario"], it["carrier"]) })
    }

    @Test
    fun planChoiceOpensCheckoutOnceAndReadsThePlanOnReturn() = runTest {
        val http = FakeHttp(
            "GET /rest/v1/clients" to listOf(ok("[{$row}]"), ok("""[{$row,"subscription_status":"active","plan":"pro"}]""")),
            "checkout" to listOf(ok("""{"url":"https://pay.example/s/1"}""")),
        )
        val c = chat(http)
        val opened = mutableListOf<String>()
        c.setCycle(Cycle.ANNUAL)
        c.choosePlan("pro") { opened += it }
        // A second choosePlan before idle must not start another checkout. Only one URL is opened
        // and one checkout body is sent.
        c.choosePlan("pro") { opened += it }
        idle()
        assertEquals(listOf("https://pay.example/s/1"), opened)
        assertEquals(listOf("pro", "annual"), http.bodies("checkout").single().let { listOf(it["plan"], it["cycle"]) })
        assertTrue(c.state.value.plan.opened)
        // startChat consumed the first GET reply, so this re-read gets the second one, with an
        // active subscription on the pro plan.
        c.checkoutReturned()
        idle()
        assertEquals("pro", c.state.value.plan.paidPlan)
        assertEquals(tx("plan.done", "plan" to "Pro"), c.state.value.plan.mirrorText)
    }
}
