// Stands in for the LiveKit Android client, whose WebRTC native libraries do not load on the JVM.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
