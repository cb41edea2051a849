/*
 * Reports compliance flow events (init, start, success, fail, cancel) as business logs through an
 * openlog service looked up at runtime. Each track call builds a map holding func_name and
 * session_id, merges the caller's params into it, and encodes the result as one JSON string under
 * "args". It then passes the action name and that map to the logger. Without the service, events
 * only reach the local log.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices
import kotlinx.serialization.encodeToString

internal object ComplianceTracker {

    /**
     * Resolved once, on first use. If the service is not registered or its result is not an
     * ITapOpenlog, this stays null and every report is skipped.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        TapTapServices.find("TapTapOpenlog")
            ?.execute(
                TapTapKit.context,
                "obtainOpenlog",
                mapOf("project" to "TapCompliance", "projectVersion" to "4.3.10")
            ) as? ITapOpenlog
    }

    private fun reportBizLog(action: String, paramMap: Map<String, String?> = mapOf()) {
        logInfo("reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(action, paramMap)
    }

    private fun genCoreParams(funcName: String, sessionId: String): MutableMap<String, String> {
        return mutableMapOf("func_name" to funcName, "session_id" to sessionId)
    }

    // Serializes all arguments into a single JSON string under the "args" key
    private fun genParams(core: Map<String, String>, params: Map<String, String> = emptyMap()): Map<String, String?> {
        val argsMap = mutableMapOf<String, String>()
        argsMap.putAll(core)
        // Later puts win, so a params entry named "session_id" replaces the core value.
        argsMap.putAll(params)
        val jsonArgs = try {
            TapJson.json.encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        return mapOf("args" to jsonArgs)
    }

    internal fun trackInit() {
        reportBizLog("init")
    }

    internal fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val core = genCoreParams(funcName, sessionId)
        val args = genParams(core, params)
        reportBizLog("start", args)
    }

    internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val core = genCoreParams(funcName, sessionId)
        val args = genParams(core, params)
        reportBizLog("success", args)
    }

    internal fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMessage: String? = null,
    ) {
        val core = genCoreParams(funcName, sessionId)
        // Params go in before the error fields, so error_code and error_msg override params with
        // the same names; for example, errorCode 1001 is stored as "1001".
        core.putAll(params)

        if (errorCode != null) {
            core["error_code"] = errorCode.toString()
        }
        if (errorMessage != null) {
            core["error_msg"] = errorMessage
        }

        val args = genParams(core)
        reportBizLog("fail", args)
    }

    internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val core = genCoreParams(funcName, sessionId)
        val args = genParams(core, params)
        reportBizLog("cancel", args)
    }
}
