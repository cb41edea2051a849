/*
 * Drives a native heartbeat reporter through TapHeartbeatRemote from a singleton that holds the
 * client credentials, the current open ID and a JSON parameter object built at initialization.
 * Initialization loads the native library, puts any known open ID into the common parameters, and
 * subscribes to language changes and GID updates that are forwarded to the native side. Reporting
 * begins only after enable(true). Start registers lifecycle callbacks and calls onAppStarted, and
 * from then on foreground and background transitions are forwarded to the native side. Every entry
 * point returns early until initialization has succeeded.
 */
package com.taptap.sdk.heartbeat.internal

import android.content.Context
import com.taptap.sdk.heartbeat.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.ITapServiceCallback
import com.taptap.sdk.kit.internal.service.TapTapServices
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.ITapLanguageChangeListener
import com.taptap.sdk.kit.internal.utils.localize.TapLanguageInternal
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object TapHeartbeatSdk {

    private const val TAG = "TapHeartbeatSdk"

    /**
     * Set only after the native library loads; if loading throws it stays false, so a later
     * initializeIfNotInitialized call tries again and every other method does nothing.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * True only when onAppStarted returned 0; while it is false, the foreground callback retries
     * the start.
     */
    private val isStart = AtomicBoolean(false)

    /**
     * Changed only by enable(); it gates start() and both lifecycle callbacks.
     */
    private val isEnable = AtomicBoolean(false)

    internal var clientId: String = ""

    internal var clientToken: String = ""

    internal var regionType: Int = 0

    /**
     * The last open ID handed to the native side, used to drop repeated logins; logout clears it.
     */
    private var currentOpenId: String? = null

    /**
     * Rebuilt on each initialization attempt and serialized afresh for every onAppStarted call.
     */
    private var heartbeatParams = JSONObject()

    @JvmStatic
    internal fun initializeIfNotInitialized(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptionsInternal?
    ) {
        if (isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "initialize start")

        clientId = baseOptions.clientId
        clientToken = baseOptions.clientToken
        // When TapTapKit.isRND() is true the region is forced to 2; otherwise it comes from the
        // options.
        regionType = if(TapTapKit.isRND()) 2 else baseOptions.regionType

        heartbeatParams = TapHeartbeatParamsHelper.getHeartbeatParams(context)

        val openId = TapIdentifierUtil.getOpenId()

        // Recording the ID here means a later login with the same ID is ignored. If the parameters
        // have no "common" object, optJSONObject yields null and nothing is written.
        if (openId != null) {
            currentOpenId = openId
            // 将已有的 openId 写入公共参数
            heartbeatParams.optJSONObject("common")
                ?.put("open_id", openId)
        }

        TapLogger.logd(TAG, "init heartbeatParams =\n$heartbeatParams")

        // The listener and GID registrations below run whether or not this load succeeds.
        try {
            System.loadLibrary("tapsdkcore")

            TapLogger.logd(TAG, "initialize end")
            isInitialized.set(true)
        } catch (throwable: Throwable) {
            TapOpenlogHelper.reportTechnicalLog(
                "init_throwable",
                mapOf("throwable" to throwable.message.toString())
            )
            TapLogger.loge(TAG, "initialize failure", throwable)
        }

        // The changed flag is not checked. Each callback sends
        // {"common":{"sdk_locale":<language>}} as a config update.
        TapLocalizeUtil.registerLanguageChangeListener(object : ITapLanguageChangeListener{
            override fun onLanguageChange(
                changed: Boolean,
                currentLanguage: TapLanguageInternal
            ) {
                val json = JSONObject()
                val sdkLocaleJson = JSONObject()
                sdkLocaleJson.put("sdk_locale", TapLocalizeUtil.getPreferredLanguage().language)
                json.put("common", sdkLocaleJson)
                TapHeartbeatRemote.updateConfig(json.toString())
            }

        })

        // Runs only if a TapTapGid service is found. Each result goes through setGid, which turns
        // a null result into an empty string.
        TapTapServices.find("TapTapGid")?.execute(
            TapTapKit.context,
            "registerCallback",
            mapOf("callback" to object : ITapServiceCallback{
                override fun onResult(code: Int, result: String?) {
                    TapLogger.logd(TAG, "onResult code = $code, result = $result")
                    setGid(result)
                }


            })
        )
        // Sends any GID already known without waiting for the callback. After a failed library
        // load, setGid returns early and nothing is sent.
        val gid = TapIdentifierUtil.queryGID()
        if (gid != null) {
            setGid(gid)
        }
    }

    /**
     * Callbacks are registered before onAppStarted and stay registered if it returns nonzero, so
     * the next foreground event retries the start.
     */
    private fun start() {

        if (!isInitialized.get()) {
            return
        }

        if (!isEnable.get()) {
            return
        }

        if (isStart.get()) {
            return
        }

        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        val start = TapHeartbeatRemote.onAppStarted(heartbeatParams.toString()) == 0
        if (start) {
            isStart.set(true)
        }
        TapLogger.logd(TAG, "start = $isStart , heartbeatParams = \n$heartbeatParams")
    }

    /**
     * Does not check isEnable or isStart; it always unregisters the callbacks and calls
     * onAppStopped.
     */
    private fun stop() {

        if (!isInitialized.get()) {
            return
        }

        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        TapHeartbeatRemote.onAppStopped()
        isStart.set(false)
        TapLogger.logd(TAG, "stop")
    }

    private val activityLifecycleCallbacks: TapActivityLifecycleCallbacks =
        object : TapActivityLifecycleCallbacks {
            override fun onBackground(context: Context) {
                super.onBackground(context)

                if (!isInitialized.get()) {
                    return
                }

                if (!isEnable.get()) {
                    return
                }

                TapLogger.logd(TAG, "onBackground")

                TapHeartbeatRemote.onBackground()
            }

            override fun onForeground(context: Context) {
                super.onForeground(context)

                if (!isInitialized.get()) {
                    return
                }

                if (!isEnable.get()) {
                    return
                }

                if (isStart.get()) {
                    TapLogger.logd(TAG, "onForeground")
                    TapHeartbeatRemote.onForeground()
                } else {
                    TapLogger.logd(TAG, "onAppStarted")
                    // onForeground is called next whatever this start attempt returned.
                    isStart.set(TapHeartbeatRemote.onAppStarted(heartbeatParams.toString()) == 0)
                    TapHeartbeatRemote.onForeground()
                }
            }
        }

    /**
     * Ignored before initialization or when the value is unchanged: enable(true) twice calls
     * start() once. If that start failed, isEnable is still true, so only the foreground callback
     * retries.
     */
    internal fun enable(enabled: Boolean) {
        if (!isInitialized.get()) {
            return
        }

        if (isEnable.get() == enabled) {
            return
        }

        TapLogger.logd(TAG, "TapHeartbeat enable = $enabled")

        isEnable.set(enabled)

        if (enabled) {
            start()
        } else {
            stop()
        }
    }

    /**
     * Returns false before initialization whatever isStart holds.
     */
    internal fun isStart(): Boolean {
        if (!isInitialized.get()) {
            return false
        }
        return isStart.get()
    }

    internal fun login(openId: String?) {
        if (!isInitialized.get()) {
            return
        }

        when {
            // Example: with currentOpenId "a", login("a") is ignored, while login("b") stores "b"
            // and sends {"open_id":"b"}.
            openId.isNullOrEmpty() || openId == currentOpenId -> {
                TapLogger.logd(TAG, "openId 非法或者与当前一致 currentOpenId = $currentOpenId , openId = $openId")
                return
            }

            else -> {
                currentOpenId = openId
            }
        }

        TapLogger.logd(TAG, "login, openId = $openId")
        val json = JSONObject()
        json.put("open_id", openId)
        TapHeartbeatRemote.onLogin(json.toString())
    }

    internal fun logout() {
        if (!isInitialized.get()) {
            return
        }

        // Clearing the ID lets a later login with the same ID go through again.
        currentOpenId = null
        TapLogger.logd(TAG, "logout")
        TapHeartbeatRemote.onLogout()
    }

    /**
     * The string is passed on unparsed.
     */
    internal fun setExtraParams(extraParams: String) {
        if (!isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "setExtraParams = $extraParams")
        TapHeartbeatRemote.setExtraParams(extraParams)
    }

    /**
     * Like the other setters below, a null value is sent as an empty string rather than left out,
     * as a one-key object through setExtraParams.
     */
    internal fun setGAID(gaid: String?) {
        if (!isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "setGAID = $gaid")
        val json = JSONObject()
        json.put("gaid", gaid ?: "")
        TapHeartbeatRemote.setExtraParams(json.toString())
    }

    internal fun setGameUserId(gameUserId: String?) {
        if (!isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "setGameUserId = $gameUserId")
        val json = JSONObject()
        json.put("game_user_id", gameUserId ?: "")
        TapHeartbeatRemote.setExtraParams(json.toString())
    }

    internal fun setGid(gid: String?) {
        if (!isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "setGid = $gid")
        val json = JSONObject()
        json.put("gid", gid ?: "")
        TapHeartbeatRemote.setExtraParams(json.toString())
    }

    internal fun setOAID(oaid: String?) {
        if (!isInitialized.get()) {
            return
        }

        TapLogger.logd(TAG, "setOAID = $oaid")
        val json = JSONObject()
        json.put("oaid", oaid ?: "")
        TapHeartbeatRemote.setExtraParams(json.toString())
    }

}
