package com.example.onboarding

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One HTTP exchange for the onboarding API; the app passes its platform client. */
interface OnbHttp {
    suspend fun request(method: String, url: String, headers: Map<String, String>, body: String?): OnbReply
}

/** Status 0 means the request never got an answer; the body then holds the error text. */
data class OnbReply(val status: Int, val body: String)

/** [OnbHttp] on the JDK's own client, for JVM callers that pass none. */
class JvmOnbHttp(
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build(),
) : OnbHttp {
    override suspend fun request(method: String, url: String, headers: Map<String, String>, body: String?): OnbReply =
        withContext(Dispatchers.IO) {
            try {
                val b = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60))
                    .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
                headers.forEach { (k, v) -> b.header(k, v) }
                client.send(b.build(), HttpResponse.BodyHandlers.ofString()).let { OnbReply(it.statusCode(), it.body().orEmpty()) }
            } catch (e: Exception) {
                OnbReply(0, e.message.orEmpty())
            }
        }
}
