/*
 * Looks up the openlog service by name on first use and forwards heartbeat logs to it. If the
 * lookup fails or returns no ITapOpenlog, reports are silently dropped.
 */
package com.taptap.sdk.heartbeat.internal.util

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

internal object TapOpenlogHelper {

    /**
     * Computed once, and a null result stays cached, so the lookup is never retried.
     */
    private val openlog: ITapOpenlog? by lazy {
        TapTapServices.find("TapTapOpenlog")?.execute(
            context = TapTapKit.context,
            methodName = "obtainOpenlog",
            parameters = mapOf(
                "project" to "TapSDKCore",
                "projectVersion" to "4.3.10",
            ),
        ) as? ITapOpenlog
    }

    fun reportBusinessLog(action: String, properties: Map<String, String> = emptyMap()) {
        openlog?.reportBusinessLog(action = action, properties = properties)
    }

    fun reportTechnicalLog(action: String, properties: Map<String, String> = emptyMap()) {
        // Technical actions get a prefix, so "start" becomes "heartbeat__start".
        openlog?.reportTechnicalLog(
            action = "heartbeat__${action}",
            properties = properties
        )
    }
}
