/*
 * Tests device push against BackendStub and the Firebase messaging SDK as Robolectric runs it. One
 * test checks that registering the same client and token twice upserts only once, records the
 * pair, and clears it on unregister. The other hands a message straight to AskMusePushService and
 * reads the posted notification from the notification manager's shadow.
 */
package com.example.data

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The Robolectric application doubles as the context Push keeps its saved pair in.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun registerBindsTheDeviceTokenOnceAndUnregisterForgetsIt() {
        BackendStub.start()
        BackendStub.reset()
        val t = SupabaseApi.signIn("owner@harbour-plumbing.example", "harbour-pass-1").getOrThrow().accessToken
        var upserts = 0
        // Counts each call and then passes the arguments on to the real upsert.
        val upsert = { a: String, b: String, c: String -> upserts++; SupabaseApi.upsertPushToken(a, b, c) }
        // The device token is awaited, which Tasks refuses on the main thread.
        thread { repeat(2) { Push.register(ctx, t, "c-harbour", upsert = upsert).getOrThrow() } }.join()
        val token = FirebaseMessaging.getInstance().token.result
        // Registering twice with the same client and token upserts only once.
        assertEquals(1, upserts)
        // The saved pair has the form "client|token".
        assertEquals("c-harbour|$token", Push.registeredPair(ctx))
        // After unregistering, the saved pair is empty and the device is expected to hold a
        // different token.
        Push.unregister(ctx, t)
        assertEquals("", Push.registeredPair(ctx))
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
    }

    @Test fun aPushedCallIsShownAsANotification() {
        // create() runs the service's onCreate before the message is handed over.
        Robolectric.buildService(AskMusePushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("title" to "Missed call", "body" to "Dana Reyes", "call_id" to "call-1")))
        // single() fails unless exactly one notification was posted.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Missed call", shadowOf(shown).contentTitle)
    }
}
