package com.example.viewmodel

import io.livekit.android.room.Room

/** Collects the room's events for the simulated call; never returns while the scope is active. */
internal suspend fun AppViewModel.collectSimCallEvents(room: Room) {
    // Suspends while the flow emits; one collector handles every event here.
    room.events.events.collect(SimCallEventCollector(this))
}
