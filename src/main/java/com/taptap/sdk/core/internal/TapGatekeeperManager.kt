/*
 * Each fetch call runs on its own new thread and swaps in a whole new config. Until a fetch
 * succeeds, readers get the empty TapGatekeeper, whose fields are all null.
 */
package com.taptap.sdk.core.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded with TapJson, which ignores unknown keys. Every field is optional, so a partial answer
 * still decodes.
 */
@Serializable
internal class TapGatekeeper(val urls: Urls? = null) {

    @Serializable
    class Urls(@SerialName("achievement_url") val achievementUrl: AchievementUrl? = null)

    @Serializable
    class AchievementUrl(
        @SerialName("webview_url") val webViewUrl: String? = null,
        @SerialName("uri") val tapUri: String? = null,
        @SerialName("browser_url") val browserUrl: String? = null,
    )
}

/**
 * The SDK's config from the gatekeeper endpoint, fetched at init; empty until it arrives.
 */
internal object TapGatekeeperManager {

    /**
     * Volatile so that the fetch thread's replacement is seen by readers on other threads.
     */
    @Volatile
    private var gatekeeper = TapGatekeeper()

    fun getTapGatekeeper(): TapGatekeeper = gatekeeper

    fun fetch(clientId: String) {
        Thread {
            try {
                val answer = TapHttp.request("GET", "/gatekeeper?client_id=" + URLEncoder.encode(clientId, "UTF-8"))
                // A body that does not decode gives null from TapJson and leaves the previous
                // config in place.
                TapJson.fromJson<TapGatekeeper>(answer)?.let { gatekeeper = it }
            } catch (e: Exception) {
                // HTTP failures are only logged, and the previous config stays.
                TapLogger.loge("TapGatekeeperManager", "fetch failed", e)
            }
        }.start()
    }
}
