package com.example.model

/** Held in the app state; no screen edits these yet, so they carry only what the state needs. */
data class ComplianceSettings(val recordingDisclosure: Boolean = true)

data class FaqItem(val question: String = "", val answer: String = "")

data class SmsAutomationRule(val trigger: String = "", val message: String = "", val enabled: Boolean = false)

data class HourlyTrafficData(val hour: Int = 0, val calls: Int = 0)
