/*
 * Options that the game passes to the SDK's init. They are serializable, so omitted JSON keys take
 * these defaults, and baseUrl() picks the host that TapHttp uses.
 */
package com.taptap.sdk.core

import com.taptap.sdk.kit.ITapTapOptionsInternal
import kotlinx.serialization.Serializable

/**
 * The SDK's options. region: 0 mainland, 1 overseas. serverUrl points every endpoint of the SDK
 * at one base URL; empty means the region's host.
 */
@Serializable
class TapTapSdkOptions(
    var clientId: String = "",
    var clientToken: String = "",
    var region: Int = 0,
    var channel: String? = null,
    var gameVersion: String? = null,
    var preferredLanguage: String? = null,
    var overrideBuiltInParameters: Boolean = false,
    var autoIAPEventEnabled: Boolean = true,
    var enableAutoEvent: Boolean = true,
    var serverUrl: String = "",
) : ITapTapOptionsInternal {

    /** The base URL of every endpoint. */
    fun baseUrl(): String = serverUrl.ifEmpty { REGION_HOSTS.getOrElse(region) { REGION_HOSTS[0] } }

    /**
     * baseUrl indexes this list by region. Region 1 takes the second entry. Any region outside
     * 0..1, such as 2 or -1, falls back to the first entry, because getOrElse returns the default
     * for an out-of-range index.
     */
    companion object {
        /** The maker's hosts for each region, as the app's build sets them. */
        private val REGION_HOSTS = listOf("https://YOUR_MAINLAND_SDK_HOST", "https://YOUR_OVERSEAS_SDK_HOST")
    }
}
