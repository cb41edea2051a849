/*
 * Exposes core SDK functions to other modules through name-based dispatch, and the AutoService
 * annotation registers the class as an ITapAutoService implementation. execute takes a method name
 * and a parameter map, then either records a purchase event or returns an achievement URL from the
 * gatekeeper's URLs. Core options are parsed from a JSON string.
 */
package com.taptap.sdk.core.internal

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.core.internal.event.TapPredefinedEvents
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.service.ITapAutoService

@AutoService(ITapAutoService::class)
class TapCoreService : ITapAutoService {
    override fun execute(
        context: Context,
        methodName: String,
        parameters: Map<String, Any?>
    ): Any? {
        super.execute(context, methodName, parameters)
        if (methodName == METHOD_TRACK_PAYMENT_PURCHASE) {
            // A missing or wrongly typed purchase is ignored without any error, and this branch
            // returns null.
            val purchase = parameters["purchase"] as? TapTapPurchasedEvent
            purchase?.let {
                TapPredefinedEvents.trackPaymentPurchase(it)
            }
        } else if (methodName == METHOD_GET_ACHIEVEMENT_LIST_URL) {
            val type = parameters["type"]
            // "webview" selects the web view URL and "uri" selects the Tap URI; any other or
            // absent type falls back to the browser URL, and a null anywhere in the chain yields
            // null.
            return if (type == "webview") {
                TapGatekeeperManager.getTapGatekeeper().urls?.achievementUrl?.webViewUrl
            } else if (type == "uri") {
                TapGatekeeperManager.getTapGatekeeper().urls?.achievementUrl?.tapUri
            } else {
                TapGatekeeperManager.getTapGatekeeper().urls?.achievementUrl?.browserUrl
            }
        }
        return null
    }

    override fun getModuleName(): String = "TapTapCore"

    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? {
        // Blank input returns null instead of reaching the JSON parser.
        if (optionString.isBlank()) return null
        return TapJson.fromJson<TapTapSdkOptions>(optionString)
    }

    companion object {
        private const val METHOD_TRACK_PAYMENT_PURCHASE: String = "trackPaymentPurchase"
        private const val METHOD_GET_ACHIEVEMENT_LIST_URL: String = "getAchievementUrl"
    }

}
