// Stands in for LiveKit's transcription segment.
package io.livekit.android.room.types

data class TranscriptionSegment(val id: String, val text: String, val final: Boolean)
