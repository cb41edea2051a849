/*
 * Reports login events through the openlog module, looked up by name on first use. If that module
 * is absent, the lazy value is null and tracking does nothing.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

internal object LoginTracker {

    private val openlog: ITapOpenlog? by lazy {
        TapTapServices.find("TapTapOpenlog")?.execute(
            TapTapKit.context,
            "obtainOpenlog",
            mapOf("project" to "TapLogin", "projectVersion" to "4.3.10")
        ) as? ITapOpenlog
    }

    fun trackInit() {
        openlog?.reportBusinessLog("init", emptyMap())
    }
}
