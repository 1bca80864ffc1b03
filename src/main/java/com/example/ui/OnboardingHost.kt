package com.example.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.example.onboarding.AppConfigHolder
import com.example.onboarding.Lang
import com.example.onboarding.OnbPlatform
import com.example.onboarding.OnbSession
import com.example.onboarding.OnboardingApi
import com.example.onboarding.OnboardingController
import com.example.onboarding.OnboardingRoot
import java.util.Locale
import java.util.TimeZone

/** Android side of the shared onboarding. SignedOutOnboarding runs the
 *  pre-auth chat; ResumeOnboarding opens the chat for an existing session.
 *  Each chat step that needs the device (dialing and copying forwarding
 *  codes, opening links) is wired through [androidOnbPlatform]. */

fun deviceLang(): Lang =
    if (Locale.getDefault().language == "fr") Lang.FR else Lang.EN

fun androidOnbPlatform(context: Context, openUrl: (String) -> Unit): OnbPlatform =
    OnbPlatform(
        iosDialer = false,
        dial = { code ->
            // Open the native dialer pre-filled; the user taps Call.
            runCatching {
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                // runCatching drops the failure when no app handles ACTION_DIAL. Uri.encode keeps
                // characters such as # from being read as a URI fragment.
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(code)}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        copyCode = { code ->
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("AskMuse forwarding code", code))
        },
        openTerms = { openUrl(AppConfigHolder.current.link("terms")) },
        openUrl = openUrl,
    )

/** Pre-auth onboarding: shows the chat and re-checks the checkout whenever
 *  the screen resumes. On continue, [onSignedUp] receives the controller's
 *  session if there is one; otherwise [onLogIn] is called. */
@Composable
fun SignedOutOnboarding(
    openUrl: (String) -> Unit,
    onLogIn: () -> Unit,
    onSignedUp: (OnbSession) -> Unit,
    api: OnboardingApi = remember { OnboardingApi(AndroidOnbHttp()) },
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no keys, so the controller is built once with the language and timezone read at
    // that moment. It is rebuilt when the composable leaves and re-enters composition.
    val controller = remember {
        OnboardingController(
            api = api, scope = scope, startLang = deviceLang(),
            deviceZone = TimeZone.getDefault().id, isIos = false,
        )
    }
    // ON_RESUME also fires when the screen first appears, not only when the user comes back from
    // checkout in another app.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { controller.checkoutReturned() }
    val platform = androidOnbPlatform(context, openUrl)
    OnboardingRoot(
        controller = controller,
        platform = platform,
        onBackToWelcome = onLogIn,
        onContinue = {
            controller.session?.let(onSignedUp) ?: onLogIn()
        },
    )
}

/** Post-auth onboarding: starts the chat for the given [session] and calls
 *  [onFinished] both on back and on continue. */
@Composable
fun ResumeOnboarding(
    session: OnbSession,
    openUrl: (String) -> Unit,
    onFinished: () -> Unit,
    api: OnboardingApi = remember { OnboardingApi(AndroidOnbHttp()) },
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val controller = remember {
        OnboardingController(
            api = api, scope = scope, startLang = deviceLang(),
            deviceZone = TimeZone.getDefault().id, isIos = false,
        )
    }
    // This is keyed on Unit, so it runs once per entry into composition. A different session
    // passed later does not restart the chat.
    LaunchedEffect(Unit) { controller.startChat(session) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { controller.checkoutReturned() }
    OnboardingRoot(
        controller = controller,
        platform = androidOnbPlatform(context, openUrl),
        onBackToWelcome = onFinished,
        onContinue = onFinished,
    )
}
