/*
 * Connects the heartbeat module to the kit's service registry, where AutoService registers it
 * under ITapAutoService, and forwards calls named by string to TapHeartbeatSdk. init prepares the
 * SDK singleton, and execute then maps each method name to one SDK call, taking typed values from
 * the parameter map.
 */
package com.taptap.sdk.heartbeat.internal.service

import android.content.Context
import com.google.auto.service.AutoService
import com.taptap.sdk.heartbeat.internal.TapHeartbeatSdk
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService
import org.json.JSONException

@AutoService(ITapAutoService::class)
internal class TapHeartbeatService : ITapAutoService {

    override fun getModuleName(): String = "TapTapHeartbeat"

    @Throws(JSONException::class)
    override fun init(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptionsInternal?
    ): Boolean {
        super.init(context, baseOptions, options)
        TapHeartbeatSdk.initializeIfNotInitialized(context, baseOptions, options)
        // Reports success whenever the two calls above return without throwing.
        return true
    }

    override fun execute(context: Context, methodName: String, parameters: Map<String, Any?>): Any? {
        super.execute(context, methodName, parameters)
        when (methodName) {
            METHOD_SET_GAID -> {
                // A missing or non-String gaid becomes null and is still passed on, while
                // extraParams and enable below are skipped entirely when absent or of the wrong
                // type.
                TapHeartbeatSdk.setGAID(parameters["gaid"] as? String)
            }

            METHOD_SET_OAID -> {
                TapHeartbeatSdk.setOAID(parameters["oaid"] as? String)
            }

            METHOD_SET_EXTRA_PARAMS -> {
                (parameters["extraParams"] as? String)?.let { TapHeartbeatSdk.setExtraParams(it) }
            }

            METHOD_SET_GAME_USER_ID -> {
                TapHeartbeatSdk.setGameUserId(parameters["gameUserId"] as? String)
            }

            METHOD_LOGIN -> {
                TapHeartbeatSdk.login(parameters["openId"] as? String)
            }

            METHOD_LOGOUT -> {
                TapHeartbeatSdk.logout()
            }

            METHOD_ENABLE -> {
                (parameters["enable"] as? Boolean)?.let { TapHeartbeatSdk.enable(it) }
            }

            METHOD_IS_START -> {
                // Returns the state as the string "true" or "false" instead of the default marker.
                return TapHeartbeatSdk.isStart().toString()
            }

            else -> return null
        }
        // Every recognised method except isStart returns this fixed marker, and unknown names
        // return null, so callers can tell the two cases apart.
        return DEFAULT_EXECUTE_RETURN
    }

    /**
     * Always null, so this module takes no options parsed from a string.
     */
    override fun parseOptionFromString(optionString: String): ITapTapOptionsInternal? {
        return null
    }

    companion object {
        private const val DEFAULT_EXECUTE_RETURN = "TapHeartbeatService executed"

        private const val METHOD_SET_GAID = "setGaid"
        private const val METHOD_SET_OAID = "setOaid"
        private const val METHOD_SET_EXTRA_PARAMS = "setExtraParams"
        private const val METHOD_SET_GAME_USER_ID = "setGameUserId"
        private const val METHOD_LOGIN = "login"
        private const val METHOD_LOGOUT = "logout"
        private const val METHOD_ENABLE = "enable"

        private const val METHOD_IS_START = "isStart"

        private const val TAG = "TapHeartbeatService"
    }
}
