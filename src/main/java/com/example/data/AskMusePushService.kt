package com.example.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AskMusePushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A fresh token means the stored binding is stale, so forget it.
        Push.tokenChanged(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Title + body arrive either as the notification block, or — for data-only
        // messages — as entries of the data map. Show whichever we find.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: ""
        Push.show(applicationContext, title, body, message.data["call_id"])
    }
}
