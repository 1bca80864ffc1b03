// Stands in for LiveKit's Room: it connects (checks the URL and token), reports the microphone and disconnects;
// it carries no audio and invents no speech, so no speaker or transcription event ever comes from it.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow

class Room(val context: Context) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant()
    var connected = false
        private set

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "Not a room URL: $url" }
        require(token.isNotBlank()) { "No room token" }
        connected = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = disconnect()
}
