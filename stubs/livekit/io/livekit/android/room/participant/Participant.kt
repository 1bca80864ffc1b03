// Stands in for LiveKit's participants; the local one keeps the microphone state it is given.
package io.livekit.android.room.participant

open class Participant(val identity: String)

class LocalParticipant : Participant("local") {
    private var microphone = false

    fun isMicrophoneEnabled() = microphone

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphone = enabled
        return true
    }
}
