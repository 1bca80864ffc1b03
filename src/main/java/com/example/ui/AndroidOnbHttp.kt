package com.example.ui

import com.example.onboarding.OnbHttp
import com.example.onboarding.OnbReply

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Android [OnbHttp] backed by OkHttp. Executes on the IO dispatcher and
 * returns the raw status + body.
 */
class AndroidOnbHttp(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
) : OnbHttp {

    /**
     * execute() blocks, hence the switch to the IO dispatcher.
     */
    override suspend fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?
    ): OnbReply = withContext(Dispatchers.IO) {
        // Any exception, including a malformed URL rejected by url(), becomes status 0 rather than
        // propagating.
        try {
            val requestBody = body?.toRequestBody("application/json; charset=utf-8".toMediaType())
            val builder = Request.Builder().url(url)
            // header() replaces any earlier value with the same name.
            headers.forEach { (k, v) -> builder.header(k, v) }
            // GET has no body; other methods send the given body, or an empty one.
            builder.method(
                method,
                if (method == "GET") null else (requestBody ?: "".toRequestBody(null))
            )
            // use closes the response, so the body must be read inside this block.
            client.newCall(builder.build()).execute().use { resp ->
                OnbReply(resp.code, resp.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            // status 0 signals a transport failure; the body carries the error message
            OnbReply(0, e.message.orEmpty())
        }
    }
}
