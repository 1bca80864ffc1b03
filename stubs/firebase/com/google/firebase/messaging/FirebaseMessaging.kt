// Stands in for Firebase Cloud Messaging's client. The token is made on this device (a random id kept in the
// app's prefs until deleteToken), not issued by Google; no message ever arrives from outside.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("fcm_device", Context.MODE_PRIVATE)

    val token: Task<String>
        get() = Tasks.forResult(prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() })

    fun deleteToken(): Task<Void?> {
        prefs.edit().remove("token").apply()
        return Tasks.forResult(null)
    }

    companion object {
        // The app is found the way Firebase's own start-up provider would have recorded it.
        @JvmStatic
        fun getInstance() = FirebaseMessaging(Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
    }
}
