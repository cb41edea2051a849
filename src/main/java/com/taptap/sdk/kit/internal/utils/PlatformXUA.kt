/*
 * Holds the X-UA header's key-value entries in insertion order and renders them as a URL-encoded
 * query string. addUAInner adds or replaces an entry, and every access is synchronized on the
 * object.
 */
package com.taptap.sdk.kit.internal.utils

import java.net.URLEncoder

/**
 * The entries of the X-UA header that the SDK's requests carry. An engine bridge may name its
 * artifact under SDK_ARTIFACT.
 */
object PlatformXUA {

    private const val KEY_SDK_ARTIFACT = "SDK_ARTIFACT"

    private val entries = linkedMapOf("PN" to "TapSDK", "SDK_VERSION" to "4.3.10", "PLT" to "Android")

    @Synchronized
    fun addUAInner(key: String, value: String) {
        entries[key] = value
    }

    @Synchronized
    fun getTrackSDKArtifact(): String = entries[KEY_SDK_ARTIFACT] ?: "Android"

    @Synchronized
    fun getXUA(): String = entries.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }
}
