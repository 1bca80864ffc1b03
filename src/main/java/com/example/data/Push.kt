package com.example.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import com.example.R
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/**
 * Push plumbing for call alerts: the notification channel, the FCM token binding
 * and showing incoming alerts.
 */
object Push {
    /**
     * The same id is used to create the channel and to post alerts, so both must keep matching.
     */
    const val CHANNEL_ID = "calls"
    private const val PREFS = "alg_push"

    /** Creates the call-alert channel on O+ if it doesn't exist yet. */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left alone, so the user's settings for it are kept.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "An alert when Muse answers or misses a call for your business"
            }
        )
    }

    /** Current FCM token, or null when none can be fetched. */
    fun currentToken(): String? =
        runCatching {
            // Blocks for up to 20 seconds, so this must be called off the main thread; a timeout
            // or failure yields null.
            Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
        }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Makes sure the server binding for this phone's token exists.
     */
    fun register(
        context: Context,
        accessToken: String,
        clientId: String,
        tokenProvider: () -> String? = { currentToken() },
        upsert: (String, String, String) -> Result<Unit> = SupabaseApi::upsertPushToken,
    ): Result<Unit> = runCatching {
        if (accessToken.isBlank() || clientId.isBlank()) error("not signed in")
        val token = tokenProvider() ?: error("no push token on this phone")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored as "client|token"; unregister reads the token back as the text after the first
        // '|'.
        val key = "$clientId|$token"
        // Idempotent: skip the write when this client+token pair is already bound.
        if (prefs.getString("registered", "") != key) {
            // The upsert runs before the pair is saved, so a failed upsert throws, nothing is
            // stored and the next call retries.
            upsert(accessToken, token, clientId).getOrThrow()
            prefs.edit().putString("registered", key).apply()
        }
    }

    /**
     * Drops the server binding, clears the stored pair and forgets the FCM token.
     */
    fun unregister(
        context: Context,
        accessToken: String,
        delete: (String, String) -> Result<Unit> = SupabaseApi::deletePushToken,
        forgetToken: () -> Unit = { runCatching { FirebaseMessaging.getInstance().deleteToken() } },
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or empty pair yields null, and then no server delete is tried.
        val registeredFor = prefs.getString("registered", "")?.substringAfter('|', "")?.takeIf { it.isNotBlank() }
        // Best-effort: the delete result is ignored and the local binding is cleared regardless.
        if (registeredFor != null && accessToken.isNotBlank()) {
            delete(accessToken, registeredFor)
        }
        // Cleared even when the delete failed or was skipped.
        prefs.edit().remove("registered").apply()
        forgetToken()
    }

    /** The client|token pair currently bound to the server, or "" when none. */
    fun registeredPair(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registered", "").orEmpty()

    /** Token rotated out from under us: forget the binding so it gets registered again. */
    fun tokenChanged(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("registered").apply()
    }

    fun show(context: Context, title: String, body: String, callId: String?) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (callId != null) putExtra("call_id", callId)
        }
        // Keying the request code on the call id gives each call its own intent, and
        // UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            context,
            (callId ?: title).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_muse)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Failures to post the notification are ignored.
        runCatching { NotificationManagerCompat.from(context).notify((callId ?: title).hashCode(), notification) }
    }
}
