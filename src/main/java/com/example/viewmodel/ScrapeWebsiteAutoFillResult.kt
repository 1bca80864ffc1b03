package com.example.viewmodel

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * POST {op:'read-site', url, website} to the onboard endpoint and parse the
 * single JSON result. The socket read timeout is 60s while the connect timeout
 * stays 15s. When anything other than an HTTP 2xx / parseable body arrives it
 * fails with the server's own `error` text when there is one, else the short
 * "took too long" message.
 */
internal suspend fun AppViewModel.scrapeWebsiteAutoFillResult(target: String): Result<JSONObject> = runCatching {
    val onboardConnection = URL(com.example.BuildConfig.ONBOARD_URL).openConnection() as HttpURLConnection
    try {
        onboardConnection.apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        onboardConnection.outputStream.use { stream ->
            val body = JSONObject().put("op", "read-site").put("url", target).put("website", target).toString()
            stream.write(body.toByteArray(Charsets.UTF_8))
        }
        val code = onboardConnection.responseCode
        // Non-2xx replies are read from errorStream. A missing stream gives empty text, which then
        // fails to parse.
        val text = (if (code in 200..299) onboardConnection.inputStream else onboardConnection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A malformed body becomes null instead of throwing, so only the generic message is left.
        val parsed = runCatching { JSONObject(text) }.getOrNull()
        val problem = parsed?.optString("error")?.takeIf { it.isNotBlank() }
        // Prefer the server's readable `error` over the generic message when it exists.
        if (code !in 200..299 || parsed == null) {
            // A 2xx reply with an unparseable body also fails here. The outer runCatching turns
            // this into a failed Result.
            throw Exception(problem ?: "That took too long — try once more in a minute")
        }
        // disconnect in finally runs on every path, including throws.
        parsed
    } finally { onboardConnection.disconnect() }
}
