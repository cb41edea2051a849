/*
 * Every call forwards to TapEventLogger, which does the logging, the common-property bookkeeping
 * and the flushing. Track events carry a name. Device and user events pass a null name, so only
 * their TapEventType tells them apart. User events and setUserId check their input before
 * TapEventLogger receives it.
 */
package com.taptap.sdk.core

import com.taptap.sdk.core.internal.TapCoreKit
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.core.internal.event.TapEventType
import org.json.JSONObject

/**
 * The game's events: track events, device and user properties, and the properties that every
 * track event carries.
 */
object TapTapEvent {

    /** Properties read again for every track event. */
    interface TapEventDynamicProperties {
        val dynamicProperties: JSONObject?
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, properties: JSONObject? = null) {
        // With no properties, the event is logged with null rather than with an empty object.
        TapEventLogger.logEventInner(TapEventType.TRACK, name, false, properties)
    }

    @JvmStatic
    fun deviceInitialize(properties: JSONObject) = TapEventLogger.logEventInner(TapEventType.DEVICE_INITIALISE, null, false, properties)

    @JvmStatic
    fun deviceUpdate(properties: JSONObject) = TapEventLogger.logEventInner(TapEventType.DEVICE_UPDATE, null, false, properties)

    @JvmStatic
    fun deviceAdd(properties: JSONObject) = TapEventLogger.logEventInner(TapEventType.DEVICE_ADD, null, false, properties)

    @JvmStatic
    fun userInitialize(properties: JSONObject) = logUserEvent("userInitialize", TapEventType.USER_INITIALISE, properties)

    @JvmStatic
    fun userUpdate(properties: JSONObject) = logUserEvent("userUpdate", TapEventType.USER_UPDATE, properties)

    @JvmStatic
    fun userAdd(properties: JSONObject) = logUserEvent("userAdd", TapEventType.USER_ADD, properties)

    /**
     * The user id check runs first, keyed by the public method's name, so it always comes before
     * the event is logged.
     */
    private fun logUserEvent(methodName: String, type: TapEventType, properties: JSONObject) {
        TapEventLogger.validateUserId(methodName)
        TapEventLogger.logEventInner(type, null, false, properties)
    }

    @JvmStatic
    fun addCommonProperty(key: String, value: Any) = TapEventLogger.addCommonProperty(key, value)

    @JvmStatic
    fun addCommonProperties(properties: JSONObject?) = TapEventLogger.addCommonProperties(properties)

    /**
     * A single key goes through the same vararg call that clearCommonProperties spreads its array
     * into.
     */
    @JvmStatic
    fun clearCommonProperty(key: String) = TapEventLogger.clearCommonProperties(key)

    @JvmStatic
    fun clearCommonProperties(keys: Array<String>) = TapEventLogger.clearCommonProperties(*keys)

    @JvmStatic
    fun clearAllCommonProperties() = TapEventLogger.clearAllCommonProperties()

    @JvmStatic
    fun registerDynamicProperties(properties: TapEventDynamicProperties?) = TapEventLogger.registerDynamicProperties(properties)

    /** The user id must match [a-zA-Z0-9_\-+/=.,:]{1,160}. */
    @JvmStatic
    fun setUserId(userId: String) {
        // The id is checked here before the logger stores it.
        TapCoreKit.assertUserId(userId)
        TapEventLogger.setUserId(userId)
    }

    @JvmStatic
    fun clearUser() = TapEventLogger.clearUser()

    @JvmStatic
    fun flush() = TapEventLogger.flush()
}
