/*
 * Gives the SDK its device, install and user ids. The device and install ids are random UUIDs made
 * on first use and stored in private preferences, so they last until the app's data is cleared.
 * Advertising ids are queried one at a time on a single background executor and cached in volatile
 * fields. The open id and game user id are stored as given.
 */
package com.taptap.sdk.kit.internal.identifier

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.util.UUID
import java.util.concurrent.Executors
import stubs.adid.AdIdStandIn

/**
 * The ids of this device, install and user. Ids that the SDK makes itself are kept in the app's
 * preferences.
 */
object TapIdentifierUtil {

    private const val TAG = "TapIdentifierUtil"
    private const val PREFERENCES = "tapsdk_identifier"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_INSTALL_UUID = "install_uuid"
    private const val KEY_OPEN_ID = "open_id"
    private const val KEY_GAME_USER_ID = "game_user_id"

    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var oaid: String? = null

    @Volatile
    private var gaid: TapGaidInfo? = null

    private fun preferences(context: Context = TapTapKit.context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Synchronized so that two first calls cannot each make and store a different UUID. apply
     * writes in the background, but later reads see the value at once.
     */
    @Synchronized
    private fun obtainId(context: Context, key: String): String {
        val preferences = preferences(context)
        return preferences.getString(key, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(key, it).apply()
        }
    }

    fun getDeviceId(context: Context): String = obtainId(context, KEY_DEVICE_ID)

    /**
     * Uses TapTapKit's context, so the SDK's init must run first.
     */
    fun getInstallUUID(): String = obtainId(TapTapKit.context, KEY_INSTALL_UUID)

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /** One id per device, from the Android id; the SDK's own device id where there is none. */
    fun getUniqueDeviceId(context: Context): String {
        val androidId = getAndroidID(context) ?: return getDeviceId(context)
        // A name-based UUID: the same Android id always maps to the same UUID, and the raw id is
        // not returned.
        return UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
    }

    fun getOAID(): String? = oaid

    fun queryOAID(callback: (String?) -> Unit) {
        executor.execute {
            // A failure stores null and replaces any earlier value. The callback runs on the
            // executor thread with whatever value was stored.
            oaid = try {
                AdIdStandIn.oaid(TapTapKit.context)
            } catch (e: Exception) {
                TapLogger.loge(TAG, throwable = e)
                null
            }
            callback(oaid)
        }
    }

    fun getGAID(): TapGaidInfo? = gaid

    fun queryGAID(callback: (TapGaidInfo?) -> Unit) {
        executor.execute {
            // Same pattern as queryOAID, on the same executor, so the two queries never run at
            // once.
            gaid = try {
                TapGaidInfo(AdIdStandIn.gaid(TapTapKit.context))
            } catch (e: Exception) {
                TapLogger.loge(TAG, throwable = e)
                null
            }
            callback(gaid)
        }
    }

    fun getOpenId(): String? = preferences().getString(KEY_OPEN_ID, null)

    fun setOpenId(openId: String?) {
        // An empty id is stored as null, and putString with null removes the key, so getOpenId
        // then gives null.
        preferences().edit().putString(KEY_OPEN_ID, openId?.ifEmpty { null }).apply()
    }

    fun getGameUserId(): String? = preferences().getString(KEY_GAME_USER_ID, null)

    fun setGameUserId(gameUserId: String?) {
        // Unlike setOpenId, an empty string is kept as is, while null removes the key.
        preferences().edit().putString(KEY_GAME_USER_ID, gameUserId).apply()
    }

    /** The gid that the TapTapGid module keeps; null without it. */
    fun queryGID(): String? =
        TapTapServices.find("TapTapGid")?.execute(TapTapKit.context, "getGid", emptyMap()) as? String
}
