/*
 * Each request blocks. The SDK's callers shown here run it on their own threads or executors.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP calls, each to a path under the base URL that the SDK's options give.
 */
object TapHttp {

    @Volatile
    var baseUrl: String = ""

    /** The response body; an answer other than 2xx, or no answer, throws TapTapException. */
    fun request(
        method: String,
        path: String,
        body: String? = null,
        contentType: String = "application/json",
        headers: Map<String, String> = emptyMap()
    ): String {
        try {
            // The path is appended as is, so it must start with a slash. For example, the base
            // host plus /events gives the events endpoint.
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("X-UA", PlatformXUA.getXUA())
            // Extra headers are set after X-UA, so a header with the same name replaces it.
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "$contentType; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the charset in the header.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // The error stream can be null, and the next line turns that into an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val answer = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                throw TapTapException("$method $path failed: $code $answer")
            }
            return answer
        } catch (e: TapTapException) {
            throw e
        } catch (e: Exception) {
            throw TapTapException("$method $path failed: ${e.message}", e)
        }
    }
}
