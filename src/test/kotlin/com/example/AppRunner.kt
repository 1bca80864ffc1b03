/*
 * Runs a script of user actions against MainActivity and prints what each one leaves on screen.
 * run splits each script line into a command and its argument and hands them to step, which
 * dispatches on the command. A failing command is printed and skipped, and the app is settled
 * after every line. find and the type command share one way of looking things up: they match the
 * label, and when nothing shows they scroll every scrollable container toward it. posted gathers
 * notifications across push, alert and show, and shownNotes marks how many of them show has
 * already printed.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.AskMusePushService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStub
import java.io.File

/**
 * The start command: launches MainActivity as Android would (Robolectric hosts it) with the backend
 * stand-in running, then reads one command a line from the file -Dscript names:
 * tap TEXT, type FIELD TEXT ({sms MOBILE} stands for the code last texted there), back, wait, show, shot NAME, push TITLE|BODY|CALL_ID, alert, # comment.
 * Its name keeps it out of the normal test run; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the sign-in dialog with its error line outgrows the default one
class AppRunner {
    /**
     * Runs when the object is built, before the rule launches MainActivity, so the app's first
     * requests find BackendStub running; no reset is called here.
     */
    init { BackendStub.start() }

    /**
     * Launches MainActivity for the only test, run, so the whole script drives one activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read anew on each access; both notifications and show's shadow Application go through it.
     */
    private val app get() = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Count of entries in posted that show has already printed; show prints only
     * posted.drop(shownNotes) and then moves this to the end.
     */
    private var shownNotes = 0
    /** Notifications in the order they were posted (the shadow keeps them in a hash map). */
    private val posted = mutableListOf<android.app.Notification>()
    /**
     * Appends only notifications not already in posted, compared by identity, so repeated calls
     * add each one once, in the order it was first seen.
     */
    private fun collectPosted() = posted.addAll(shadowOf(notifications).allNotifications.filter { n -> posted.none { it === n } })

    @Test fun run() {
        // The script path comes only from the system property; without it the run stops before
        // launching anything.
        val script = System.getProperty("script")?.let(::File) ?: error("give -Dscript=FILE")
        // Lets launch work finish before the first command looks at the screen.
        settle()
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // Splits at the first space only: "type field some words" gives cmd "type" and arg
            // "field some words", and a bare word such as "back" gets an empty arg.
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A failing command prints only the first line of its message and the script goes on
            // to the next line.
            runCatching { step(cmd, arg) }.onFailure { println("  ! ${it.message?.lines()?.first()}") }
            settle()
        }
    }

    private fun step(cmd: String, arg: String) {
        when (cmd) {
            "tap" -> find(arg).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> {
                // The field name is the first word, so a tag or label with a space in it can't be
                // typed into.
                val (field, typed) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // Each {sms MOBILE} becomes BackendStub.smsCode(MOBILE), or nothing when that
                // returns null; other text passes through unchanged.
                val text = typed.replace(Regex("\\{sms (\\S+)\\}")) { BackendStub.smsCode(it.groupValues[1]).orEmpty() }
                // Only editable nodes match, by exact test tag or by text equal to the field name.
                val m = hasSetTextAction() and (hasTestTag(field) or hasText(field))
                // The query is re-run on each fetchSemanticsNodes, so the check below sees fields
                // composed by the scrolling.
                val all = rule.onAllNodes(m)
                if (all.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).run {
                    // Tries every scrollable container, the last-found one first, and ignores any
                    // that can't reach the field.
                    for (i in fetchSemanticsNodes().indices.reversed()) runCatching { get(i).performScrollToNode(m) }
                }
                if (all.fetchSemanticsNodes().isEmpty()) error("no field $field")
                // Clearing first means the field ends up holding exactly the typed text, not the
                // typed text added to old input.
                all[0].performTextClearance(); all[0].performTextInput(text)
            }
            "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> repeat(10) { settle() }
            "show" -> show()
            "shot" -> shot(arg)
            "push" -> {
                // Padding with three empty strings, then taking three: "A|B" gives ("A", "B", ""),
                // and any pieces after the third are dropped.
                val (title, body, callId) = (arg.split("|") + listOf("", "", "")).take(3)
                // setupService takes the service through creation before it is used.
                val service = Robolectric.setupService(AskMusePushService::class.java)
                // Empty parts are removed, so a missing title, body or call id is an absent key
                // rather than an empty value.
                service.onMessageReceived(RemoteMessage(mapOf("title" to title, "body" to body, "call_id" to callId).filterValues { it.isNotEmpty() }))
                collectPosted()
            }
            "alert" -> {
                // Collects first, so that notifications posted by the app itself since the last
                // check also count as the newest.
                collectPosted()
                val newest = posted.lastOrNull() ?: error("no notification")
                // The intent the notification's PendingIntent would deliver when tapped.
                val intent = shadowOf(newest.contentIntent).savedIntent
                // The scenario finds its activity by the launch intent when it closes: that intent goes back after.
                rule.activityRule.scenario.onActivity {
                    val launched = it.intent
                    // Delivers the intent to the running activity as a new intent instead of
                    // starting another activity.
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
                    it.intent = launched
                }
            }
            else -> error("unknown command $cmd")
        }
    }

    /** The first node whose text, description or test tag is [label] (exact, then contained), scrolled into a lazy list if need be. */
    private fun find(label: String): SemanticsNodeInteraction {
        // Two passes: first an exact text, description or tag match, then a case-insensitive
        // substring match on text or description only.
        for (m in listOf(hasText(label) or hasContentDescription(label) or hasTestTag(label),
            hasText(label, substring = true, ignoreCase = true) or hasContentDescription(label, substring = true, ignoreCase = true))) {
            // The unmerged tree lets text inside a merged clickable row match by itself.
            val all = rule.onAllNodes(m, useUnmergedTree = true)
            if (all.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).run {
                for (i in fetchSemanticsNodes().indices.reversed()) runCatching { get(i).performScrollToNode(m) }
            }
            // A match, whether found at once or after scrolling, ends the search with the first
            // node.
            if (all.fetchSemanticsNodes().isNotEmpty()) return all[0]
            // Rows of a lazy list exist only once scrolled to: scroll each list to the label.
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            // Returns after the first list whose scroll succeeds, querying the matcher afresh so
            // the newly composed row is found.
            for (i in lists.fetchSemanticsNodes().indices) {
                if (runCatching { lists[i].performScrollToNode(m) }.isSuccess) return rule.onAllNodes(m, useUnmergedTree = true)[0]
            }
        }
        // Reached only when both passes fail, and the script prints this message.
        error("nothing shows \"$label\"")
    }

    /**
     * Three rounds of a 150 ms sleep, a drained main looper and an idle wait give work on other
     * threads time to post its results, about 450 ms at least.
     */
    private fun settle() {
        repeat(3) {
            Thread.sleep(150)
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
        }
    }

    private fun show() {
        // Each root is printed separately, so a dialog's text shows apart from the screen beneath
        // it.
        for (root in rule.onAllNodes(isRoot()).fetchSemanticsNodes()) {
            println("  --- screen ---")
            texts(root).forEach { println("  $it") }
        }
        collectPosted()
        posted.drop(shownNotes).forEach { n ->
            println("  [notification] ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}")
        }
        shownNotes = posted.size
        val shadowApp = shadowOf(app as android.app.Application)
        // nextStartedActivity hands each started activity out once and then null, which ends the
        // sequence, so each one is printed one time only.
        generateSequence { shadowApp.nextStartedActivity }.forEach { println("  [opened outside the app] ${it.action} ${it.dataString ?: ""}") }
    }

    private fun texts(node: SemanticsNode): List<String> {
        // A node's own text entries come first, then its editable text marked [field], then its
        // children depth first, which keeps the screen's reading order.
        val own = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] ${it.text}") } ?: emptyList())
        return own + node.children.flatMap { texts(it) }
    }

    private fun shot(name: String) {
        // Only NATIVE graphics mode draws real pixels; anywhere else the command prints the
        // screen's text instead.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("  (no native graphics here: the screen's text instead)"); show(); return
        }
        val views = mutableListOf<View>()
        // The activity's window comes first, so index 0 names the screen itself.
        rule.activityRule.scenario.onActivity { views += it.window.decorView }
        // The newest dialog is added only while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { views += it }
        views.forEachIndexed { i, v ->
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            // The screen goes to NAME.png and a dialog to NAME-dialog.png, both under target
            // relative to the working directory.
            val file = File("target/${name}${if (i == 0) "" else "-dialog"}.png")
            // PNG is lossless, so the quality argument has no effect on the file.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  wrote $file")
        }
    }
}
