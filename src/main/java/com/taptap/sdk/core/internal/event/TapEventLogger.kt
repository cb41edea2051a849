/*
 * Turns SDK event calls into JSON event beans and hands them to TapEventQueue. initialize must run
 * first: it fills generalParameter once and starts the region-based advertising ID lookup, and
 * every entry point except setAutoEventEnable and validateUserId throws until it has run.
 * logEventInner checks initialization on the caller's thread, then builds the bean inside an
 * executor task, choosing a builder by event type. Track events merge built-in identifiers, the
 * common properties, the dynamic properties and the per-call properties. LOCK guards writes to
 * commonProperties, userId and dynamicProperties, and the copy of commonProperties taken while
 * building an event.
 */
package com.taptap.sdk.core.internal.event

import android.content.Context

import androidx.annotation.WorkerThread

import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.internal.TapCoreKit
import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.core.internal.event.iap.InAppPurchaseManager
import com.taptap.sdk.core.internal.event.playgame.TapPlayGameDurationTracker
import com.taptap.sdk.core.internal.uitl.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.TapTapServices

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import org.json.JSONObject

internal object TapEventLogger {

    private const val TAG: String = "TapEventLogger"

    /**
     * Held both by the common-property mutators and by buildTrackEventBean while it copies
     * commonProperties, so a copy never sees a half-applied change.
     */
    private val LOCK = ReentrantLock()

    private val initialized = AtomicBoolean(false)
    private val autoEventEnable = AtomicBoolean(false)
    private val gidInitialized = AtomicBoolean(false)

    internal var userId: String? = null
        private set
    private var dynamicProperties: TapTapEvent.TapEventDynamicProperties? = null

    private val generalParameter = JSONObject()
    /**
     * Created once when the object loads, so every track event from this process carries the same
     * session_uuid.
     */
    private val sessionUUID: String = UUID.randomUUID().toString()
    /**
     * Only incremented inside buildTrackEventBean, which this object calls only from the executor
     * task in logEventInner.
     */
    private var eventIndex: Long = 0L

    private val commonProperties = JSONObject()

    /**
     * The userId default is evaluated on the caller's thread at call time. A setUserId or
     * clearUser that runs before the queued task does not change the id an already-logged event
     * gets. JvmOverloads adds a Java overload without it.
     */
    @JvmOverloads
    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?,
        userId: String? = TapEventLogger.userId
    ) {
        // Throws synchronously to the caller, unlike build failures, which happen later in the
        // task and are only logged.
        validateInitialized()
        TapLogger.logd(
            TAG,
            "logEventInner eventType = $eventType , eventName = $eventName , properties = \n$properties"
        )

        // Building runs off the caller's thread because the builders assert they are not on the
        // main thread.
        TapEventQueue.getSingleThreadExecutor().execute {
            try {
                // The when covers the three track, device and user groups listed here, so every
                // TapEventType used reaches a builder.
                val tapEventBean = when (eventType) {
                    TapEventType.TRACK -> {
                        buildTrackEventBean(eventType, eventName, userId, isAutomatically, properties)
                    }
                    TapEventType.DEVICE_INITIALISE,
                    TapEventType.DEVICE_UPDATE,
                    TapEventType.DEVICE_ADD -> {
                        buildDeviceEventBean(eventType, properties)
                    }
                    TapEventType.USER_INITIALISE,
                    TapEventType.USER_UPDATE,
                    TapEventType.USER_ADD -> {
                        buildUserEventBean(eventType, userId, properties)
                    }
                }
                TapLogger.logi(
                    "TapTapSdk",
                    "TapEvent insert event waiting to be send , eventType[${eventType}]" + (if (eventName.isNullOrEmpty()) "" else " eventName[${eventName}]") + "."
                )
                TapEventQueue.add(tapEventBean)
            } catch (e: Exception) {
                // Any failure while building drops the event, for example an invalid name rejected
                // by assertEventName or a null getSdkOptions() hitting !!. The caller is never
                // told.
                TapLogger.loge(TAG, throwable = e)
            }
        }
    }

    /**
     * Device events carry only client_id, device_id, sdk_version and the filtered caller
     * properties. They have no user_id and no generalParameter.
     */
    private fun buildDeviceEventBean(type: TapEventType, properties: JSONObject?): TapEventBean {
        TapCoreKit.assertIsNotMainThread()

        val tapEventData = JSONObject()
        tapEventData.putProperty("type", type.type)
        tapEventData.putProperty(
            "client_id",
            TapTapSdkInner.getSdkOptions()!!.clientId
        )
        tapEventData.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(TapTapSdkInner.getApplicationContext())
        )

        val tapEventDataProperties = tapEventData.obtainJSONObject("properties")
        // The same literal is written in buildUserEventBean, so the two must be changed together.
        tapEventDataProperties.putProperty("sdk_version", "4.3.10")

        TapCoreKit.filterProperties("DeviceEvent[$type] Properties Error", properties)
        tapEventDataProperties.putProperties(properties, true)
        // Device events pass no event name into the bean.
        return TapEventBean(type.type, null, tapEventData)
    }

    @WorkerThread
    private fun buildTrackEventBean(
        type: TapEventType,
        eventName: String?,
        userId: String?,
        isAutomatically: Boolean,
        properties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        // Rejects a bad eventName by throwing, which logEventInner's catch turns into a dropped
        // event.
        TapCoreKit.assertEventName(eventName)

        val tapEventData = JSONObject()
        tapEventData.putProperty("type", type.type)
        tapEventData.putProperty("name", eventName)
        tapEventData.putProperty(
            "client_id",
            TapTapSdkInner.getSdkOptions()!!.clientId
        )
        tapEventData.putProperty(
            "device_id",
            TapIdentifierUtil.getDeviceId(TapTapSdkInner.getApplicationContext())
        )
        tapEventData.putProperty("user_id", userId)

        val tapEventDataProperties = tapEventData.obtainJSONObject("properties")

        // 添加通用参数
        tapEventDataProperties.putProperties(generalParameter)

        // 添加秘钥参数
        val gid = TapIdentifierUtil.queryGID()
        // A null gid becomes an empty string, so the gid key is always present.
        tapEventDataProperties.putProperty("gid", gid ?: "")
        // Region 0 adds oaid and region 1 adds device_id2 from the GAID. Any other region adds
        // neither key.
        when (TapTapSdkInner.getSdkOptions()!!.region) {
            0 -> {
                tapEventDataProperties.putProperty(
                    "oaid", TapIdentifierUtil.getOAID()
                )
            }
            1 -> {
                tapEventDataProperties.putProperty(
                    "device_id2", TapIdentifierUtil.getGAID()?.androidAdvertiserIdValue
                )
            }
        }
        tapEventDataProperties.putProperty("open_id", TapIdentifierUtil.getOpenId())
        tapEventDataProperties.putProperty(
            "android_id",
            TapIdentifierUtil.getAndroidID(TapTapSdkInner.getApplicationContext())
        )

        // 其他自带参数
        tapEventDataProperties.putProperty("t_log_id", UUID.randomUUID().toString())
        tapEventDataProperties.putProperty("session_uuid", sessionUUID)
        tapEventDataProperties.putProperty("timestamp", System.currentTimeMillis())
        // Pre-increment, so the first track event of the process gets 1, the second 2, and so on.
        tapEventDataProperties.putProperty("event_index", ++eventIndex)
        // The key is omitted rather than set to false for events that were not logged
        // automatically.
        if (isAutomatically) {
            tapEventDataProperties.putProperty("is_automatically_log", true)
        }

        // 动态参数、公共参数、自定参数
        val customProperties = JSONObject()
        // Copying into a local object under LOCK means later merges never iterate the shared
        // object while another thread changes it.
        LOCK.withLock { customProperties.putProperties(commonProperties, true) }
        // Read without LOCK and evaluated per event, so each track event gets the dynamic values
        // as they are at build time.
        val dynamicPropertiesJSObject = dynamicProperties?.dynamicProperties
        TapCoreKit.filterProperties(
            "Event[$eventName] dynamicProperties Error",
            dynamicPropertiesJSObject
        )
        customProperties.putProperties(dynamicPropertiesJSObject, true)
        TapCoreKit.filterProperties("Event[$eventName] Properties Error", properties)
        // Sources merge in the order common, dynamic, per-call, each with the flag true. A later
        // source therefore takes a clashing key: common level=1 and per-call level=2 give level=2.
        customProperties.putProperties(properties, true)

        // 合并内置参数与自定义参数
        if (TapTapSdkInner.getSdkOptions()!!.overrideBuiltInParameters) {
            tapEventDataProperties.putProperties(customProperties, true)
        } else {
            tapEventDataProperties.putProperties(customProperties, false)
        }

        return TapEventBean(type.type, eventName, tapEventData)
    }

    @WorkerThread
    private fun buildUserEventBean(
        type: TapEventType,
        userId: String?,
        properties: JSONObject?
    ): TapEventBean {
        // User events carry client_id and user_id but no device_id, gid or generalParameter.
        TapCoreKit.assertIsNotMainThread()

        val tapEventData = JSONObject()
        tapEventData.putProperty("type", type.type)

        // 维度
        tapEventData.putProperty(
            "client_id",
            TapTapSdkInner.getSdkOptions()!!.clientId
        )
        tapEventData.putProperty("user_id", userId)

        // 属性
        val tapEventDataProperties = tapEventData.obtainJSONObject("properties")
        tapEventDataProperties.putProperty("sdk_version", "4.3.10")

        TapCoreKit.filterProperties("UserEvent[$type] Properties Error", properties)
        tapEventDataProperties.putProperties(properties, true)
        return TapEventBean(type.type, null, tapEventData)
    }

    private fun initGeneralParameter(context: Context) {
        // Filled only here, under initialize's synchronization and before the initialized flag is
        // set. Builders only read it afterwards.
        TapEventParameterKit.fillingGeneralParameter(context, generalParameter)
        TapLogger.logd(TAG, "init generalParameter = \n$generalParameter")
    }

    private fun initSecretParameter() {
        // Both lookups are asynchronous callbacks. Their results go to the TapTapHeartbeat service
        // only if find returns one; otherwise they are only logged. Regions other than 0 or 1
        // start no lookup.
        when (TapTapSdkInner.getSdkOptions()!!.region) {
            0 -> {
                TapIdentifierUtil.queryOAID { oaid ->
                    TapLogger.logd(TAG, "TapOAIDUtil.queryOAID = $oaid")
                    TapTapServices.find("TapTapHeartbeat")?.execute(
                        TapTapSdkInner.getApplicationContext(), "setOaid", mapOf("oaid" to oaid)
                    )
                }
            }
            1 -> {
                TapIdentifierUtil.queryGAID { gaid ->
                    TapLogger.logd(TAG, "TapGAIDUtil.queryGAID = $gaid")
                    TapTapServices.find("TapTapHeartbeat")?.execute(
                        TapTapSdkInner.getApplicationContext(),
                        "setGaid",
                        mapOf("gaid" to gaid?.androidAdvertiserIdValue)
                    )
                }
            }
        }
    }

    /**
     * Synchronized on the object, so two concurrent first calls cannot both run setup.
     */
    @JvmStatic
    @Synchronized
    internal fun initialize(context: Context) {
        // Only the first call runs setup. Later calls return once it is done, even with a
        // different context. The flag is set only after setup, so no event is built from a
        // half-filled generalParameter.
        if (initialized.get()) {
            return
        }
        TapLogger.logi("TapTapSdk", "TapEvent initialize start")
        initGeneralParameter(context)
        initSecretParameter()
        TapPlayGameDurationTracker.initializeIfNotInitialized()
        TapOpenlogHelper.reportTechnicalLog("event__init")
        initialized.set(true)
        TapLogger.logi("TapTapSdk", "TapEvent initialize end")
    }

    private fun isInitialized(): Boolean {
        return initialized.get()
    }

    private fun validateInitialized() {
        if (!isInitialized()) {
            throw TapSdkNotInitializedException("The TapEvent has not been initialized successfully, Please call TapTapSdk.init to initialize before calling.")
        }
    }

    /**
     * Properties are filtered before merging, and the whole update happens under LOCK.
     */
    internal fun addCommonProperties(properties: JSONObject?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperties = \n$properties")
            TapCoreKit.filterProperties("addCommonProperties Error", properties)
            commonProperties.putProperties(properties, true)
        }
    }

    internal fun addCommonProperty(key: String, value: Any) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "addCommonProperty key = $key, value = $value")
            commonProperties.putProperty(key, value)
        }
    }

    /**
     * Empties the same instance through the keys() iterator instead of replacing it, since
     * buildTrackEventBean reads this exact object.
     */
    internal fun clearAllCommonProperties() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearAllCommonProperties")
            val iterator: MutableIterator<String> = commonProperties.keys()
            while (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
    }

    /**
     * Keys that are not present are simply ignored by JSONObject.remove.
     */
    internal fun clearCommonProperties(vararg keys: String) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearCommonProperty = ${keys.contentToString()}")
            for (key in keys) {
                commonProperties.remove(key)
            }
        }
    }

    /**
     * Events already handed to logEventInner keep the userId they captured at call time.
     */
    internal fun clearUser() {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "clearUser")
            userId = null
        }
    }

    internal fun flush() {
        validateInitialized()
        TapLogger.logd(TAG, "flush")
        // Delegates to TapEventQueue.flush. Beans whose executor task has not run yet are not in
        // the queue at this point.
        TapEventQueue.flush()
    }

    /**
     * Passing null unregisters, and track events then add no dynamic properties.
     */
    internal fun registerDynamicProperties(eventDynamicProperties: TapTapEvent.TapEventDynamicProperties?) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "registerDynamicProperties")
            dynamicProperties = eventDynamicProperties
        }
    }

    /**
     * Works before initialize, because there is no validateInitialized here. The early return
     * means the tracker and the in-app purchase manager are only called when the value actually
     * changes.
     */
    internal fun setAutoEventEnable(enable: Boolean) {
        if (autoEventEnable.get() == enable) {
            return
        }
        autoEventEnable.set(enable)
        TapLogger.logd(TAG, "autoEventEnable = $enable")
        TapPlayGameDurationTracker.setAutoEventEnable(enable)

        //区域为 IO 且 开启自动订阅上报后 订阅事件监听随自动事件开关启停
        if (TapTapSdkInner.getSdkOptions()?.region == 1 && TapTapSdkInner.getSdkOptions()?.autoIAPEventEnabled == true) {
            TapLogger.logd(TAG, "InAppPurchaseManager setEnable $enable")
            InAppPurchaseManager.setEnableAutoLogging(enable)
        }
        TapLogger.logi("TapTapSdk", "TapEvent setAutoEventEnable = $enable")
    }

    internal fun setUserId(userId: String) {
        validateInitialized()
        LOCK.withLock {
            TapLogger.logd(TAG, "setUserId = $userId")
            // The assignment is made under LOCK, like clearUser. Events logged after this call
            // capture the new id through logEventInner's default argument.
            this.userId = userId
        }
    }

    /**
     * Needs no initialization and throws TapSdkException when userId is null or empty, for example
     * after clearUser.
     */
    internal fun validateUserId(methodName: String) {
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("$methodName method called error, TapEvent.setUser method not called, please call setUser method first.")
        }
    }
}
