package com.example.viewmodel

import java.net.HttpURLConnection
import java.net.URL

// Posts a test event to the webhook and yields the HTTP response code.
internal suspend fun postTestPing(url: String): Result<Int> = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // The body must be written before the status is read.
        conn.outputStream.use { it.write("{\"event\":\"test_ping\"}".toByteArray()) }
        // Non-2xx statuses come back as success. Only exceptions fail the Result.
        conn.responseCode
    } finally {
        conn.disconnect()
    }
}
