// Stands in for LiveKit's room events (the ones the app handles).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.types.TranscriptionSegment
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

/**
 * A when over these three events is exhaustive here, unlike LiveKit's RoomEvent, which also has
 * events such as ParticipantConnected.
 */
sealed class RoomEvent(val room: Room) {
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class TranscriptionReceived(room: Room, val transcriptionSegments: List<TranscriptionSegment>, val participant: Participant?) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}
