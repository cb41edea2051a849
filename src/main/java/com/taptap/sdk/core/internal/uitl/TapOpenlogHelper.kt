/*
 * Sends business and technical log events to an openlog service that is looked up once, on first
 * use, from the service registry under the "TapTapOpenlog" module, tagged with the core project
 * name and version. Each report method builds its extras from a caller-supplied block. If the
 * block throws, it logs the exception and reports an empty map instead. When no openlog service
 * was found, the event is dropped without error.
 */
package com.taptap.sdk.core.internal.uitl

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.util.HashMap

object TapOpenlogHelper {

    private const val TAG = "TapOpenlogHelper-core"

    /**
     * Kotlin's lazy caches a null result too, so a failed lookup or a result that is not an
     * ITapOpenlog is never retried.
     */
    private val openlog: ITapOpenlog? by lazy {
        TapTapServices.find("TapTapOpenlog")?.execute(
            TapTapKit.context,
            "obtainOpenlog",
            mapOf(
                "project" to "TapSDKCore",
                "projectVersion" to "4.3.10"
            )
        ) as? ITapOpenlog
    }

    fun reportBusinessLog(action: String, block: () -> Map<String, String>) {
        val extras: Map<String, String> = try {
            block()
        } catch (exception: Exception) {
            TapLogger.logd(TAG, exception)
            HashMap()
        }
        openlog?.reportBusinessLog(action, extras)
    }

    fun reportTechnicalLog(action: String, block: (() -> Map<String, String>)? = null) {
        val extras: Map<String, String> = try {
            // Omitting the block reports the action with no extras.
            block?.invoke() ?: emptyMap()
        } catch (exception: Exception) {
            TapLogger.logd(TAG, exception)
            HashMap()
        }
        openlog?.reportTechnicalLog(action, extras)
    }

}
