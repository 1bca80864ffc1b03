/*
 * POSTs a call record as a JSON lead event to a given URL and returns the HTTP status code. Any
 * exception, such as a bad URL or a timeout, becomes a failed Result.
 */
package com.example.viewmodel

import com.example.model.CallRecord
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun postLeadToCrm(url: String, call: CallRecord): Result<Int> = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        val payload = JSONObject()
            .put("event", "lead")
            .put("name", call.callerName)
            .put("phone", call.phoneNumber)
            .put("summary", call.summary)
            .put("category", call.category.name)
            .put("when", call.timestamp)
            .toString()
        conn.outputStream.use { it.write(payload.toByteArray()) }
        // Non-2xx status codes still come back as a success.
        conn.responseCode
    } finally {
        conn.disconnect()
    }
}
