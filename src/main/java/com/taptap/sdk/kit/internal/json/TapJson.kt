/*
 * One shared decoder that ignores unknown keys, so server fields that the classes lack do not
 * break decoding.
 */
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {

    val json = Json { ignoreUnknownKeys = true }

    /** Bad JSON is logged and gives null. */
    inline fun <reified T> fromJson(string: String): T? = try {
        // Reified so that the type reaches decodeFromString. Missing required fields also end up
        // as null.
        json.decodeFromString<T>(string)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}
