package com.example.model

/** A connected service (type "CALENDAR" is Google Calendar) and how its last sync went. */
data class IntegrationConnector(val type: String, val isConnected: Boolean, val lastSyncStatus: String = "")
