/*
 * Registers the compliance module through AutoService and answers calls that arrive by method
 * name. init copies the options into TapComplianceInternal and marks the module initialized,
 * except for region type 1, which returns early. execute reports the age range scope only after
 * that flag is set, and can also change withUserAgeInfo. parseOptionFromString turns a JSON string
 * into options and returns null for blank or unparsable input.
 */
package com.taptap.sdk.compilance.service

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.compilance.internal.ComplianceTracker
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.service.ITapAutoService
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

@AutoService(ITapAutoService::class)
internal class TapComplianceService : ITapAutoService {

    /**
     * Volatile, so a thread calling execute sees the value written by init on another thread.
     */
    @Volatile
    private var isInitialized: Boolean = false

    override fun execute(
        context: Context,
        methodName: String,
        parameters: Map<String, Any?>
    ): Any? {
        if (methodName == "getAgeRangeScope") {
            // Before init this returns null. Afterwards, withUserAgeInfo set to true gives
            // "compliance" and false gives "compliance_basic".
            return if (isInitialized) {
                if (TapComplianceInternal.withUserAgeInfo) "compliance" else "compliance_basic"
            } else {
                null
            }
        } else if (methodName == "withUserAgeInfo") {
            // A missing or non-Boolean value reads as false, so the call switches age info off.
            val withUserAge = parameters["withUserAge"] as? Boolean ?: false
            TapComplianceInternal.withUserAgeInfo = withUserAge
        }
        return null
    }

    override fun getModuleName(): String = "TapTapCompliance"

    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptionsInternal?
    ): Boolean {
        // region type 1 is not handled by this module
        if (baseOptions.regionType == 1) {
            // Returns before tracking and without setting isInitialized, so getAgeRangeScope keeps
            // returning null.
            return true
        }
        (options as? TapTapComplianceOptions)?.let { complianceOption ->
            TapComplianceInternal.showSwitchAccount = complianceOption.showSwitchAccount
            TapComplianceInternal.withUserAgeInfo = complianceOption.useAgeRange
            TapComplianceInternal.clientId = baseOptions.clientId
            TapComplianceInternal.regionType = baseOptions.regionType
        }
        // Runs even when the options were null or of another type, in which case the four fields
        // keep their earlier values.
        ComplianceTracker.trackInit()
        TapLogger.logi(
            "TapComplianceLog",
            "TapCompliance init: " +
                "showSwitchAccount=${TapComplianceInternal.showSwitchAccount}, " +
                "withUserAgeInfo=${TapComplianceInternal.withUserAgeInfo}," +
                " clientId=${TapComplianceInternal.clientId}," +
                " regionType=${TapComplianceInternal.regionType}"
        )
        isInitialized = true
        return super.init(context, baseOptions, options)
    }

    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? {
        if (optionString.isBlank()) {
            return null
        }
        var parsed: ITapTapOptionsInternal? = null
        if (optionString.isNotEmpty()) {
            try {
                val json = TapJson.json
                val serializer: KSerializer<TapTapComplianceOptions> = json.serializersModule.serializer()
                // On a decode error the exception is logged and parsed stays null.
                parsed = json.decodeFromString(serializer, optionString)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        return parsed
    }
}
