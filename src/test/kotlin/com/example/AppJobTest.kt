package com.example

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.SupabaseApi
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/**
 * Jobs run through MainActivity as the app joins it, against the backend stand-in (reset to its seed
 * before each test). [signedIn] saves the seed account's session before launch, as an earlier sign-in
 * would, so the app restores it; [paid] marks the account paid in the stand-in's store (test code only).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppJobTest {
    protected open val signedIn = false
    protected open val paid = false

    private val backend = object : ExternalResource() {
        override fun before() {
            // The view-model factory keeps the first test's Application in a static; each test starts with its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
            BackendStub.start()
            BackendStub.reset()
            if (paid) setPaid(SEED_EMAIL)
            if (signedIn) {
                val session = SupabaseApi.signIn(SEED_EMAIL, SEED_PASSWORD).getOrThrow()
                ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("askmuse", Context.MODE_PRIVATE)
                    .edit().putString("refresh_token", session.refreshToken).commit()
            }
        }
    }
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /** Waits (network legs run on other threads) until [matcher] shows, and returns the first match. */
    fun await(matcher: SemanticsMatcher, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(matcher, useUnmergedTree = true)[0]
    }
    fun awaitText(text: String, substring: Boolean = true) = await(hasText(text, substring = substring))
    fun awaitTag(tag: String) = await(hasTestTag(tag))

    /** Scrolls the node into view where it sits in a list, then clicks it. */
    fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = apply { runCatching { performScrollTo() }; performClick() }

    companion object {
        const val SEED_EMAIL = "owner@harbour-plumbing.example"
        const val SEED_PASSWORD = "harbour-pass-1"

        /** The account's client rows in the running stand-in get a running subscription on [plan], as billing would (the stand-in never does). */
        fun setPaid(email: String, plan: String = "pro") = writeClients(email, "subscription_status" to "active", "plan" to plan)

        /** The account's client rows in the running stand-in move to [plan], as billing would. */
        fun setPlan(plan: String, email: String = SEED_EMAIL) = writeClients(email, "plan" to plan)

        // The store sits in the system properties, maybe in another class loader (Robolectric sandboxes), hence reflection.
        private fun writeClients(email: String, vararg values: Pair<String, String>) {
            BackendStub.start()
            val store = System.getProperties()["stubs.backend.store"]!!
            fun Any.call(name: String, vararg args: Any?) = javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(this, *args)
            synchronized(store) {
                val user = (store.call("getUsers") as List<*>).first { (it!!.call("getEmail") as String).equals(email, true) }!!
                (store.call("ownRows", user.call("getId"), "clients") as List<*>).forEach { row -> values.forEach { (k, v) -> row!!.call("put", k, v) } }
            }
        }
    }
}
