/*
 * Supplies the two property maps merged into every log record: general properties describing the
 * app, device and install, and dynamic properties gathered anew on each call. Both read values
 * through DeviceUtils, TapIdentifierUtil and related helpers and return string-valued maps.
 * TapOpenlogInner caches the first general map, while the dynamic map is rebuilt for each record
 * and depends on TapOpenlogInner.regionType. A session id created once per process is shared by
 * all records as p_session_id.
 */
package com.taptap.sdk.openlog.internal

import android.content.Context
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.TimeZone
import java.util.UUID

object TapOpenlogParameterKit {

    /**
     * Created once when the object is first loaded, so all records in one process share it.
     */
    private val sessionUUID = UUID.randomUUID().toString()

    private const val PARAM_TAPSDK_PROJECT = "TapSDKCore"
    private const val PARAM_PN = "TapSDK"

    /**
     * 通用属性
     */
    fun obtainGeneralProperties(context: Context): Map<String, String?> {
        // Numeric values are stored with toString, so every value is a string or null.
        val map = mutableMapOf<String, String?>()
        map["timezone"] = TimeZone.getDefault().id
        map["app_package_name"] = context.packageName
        map["app_version"] = DeviceUtils.getPackageVersion(context)
        map["app_version_code"] = DeviceUtils.getPackageVersionCode(context).toString()
        map["pn"] = PARAM_PN
        map["track_code"] = "1"
        map["platform"] = "Android"
        map["device_id"] = TapIdentifierUtil.getDeviceId(context)
        map["install_uuid"] = TapIdentifierUtil.getInstallUUID()
        map["android_id"] = TapIdentifierUtil.getAndroidID(context)
        map["dv"] = DeviceUtils.getManufacturer()
        map["md"] = DeviceUtils.getModel()
        map["cpu"] = DeviceUtils.getCpuInfo()
        map["cpu_abis"] = DeviceUtils.getCpuABIS()
        map["os"] = DeviceUtils.getPlatform()
        map["sv"] = DeviceUtils.getOS()
        // The first two elements of the returned array are read as width, then height.
        val sizeArray = DeviceUtils.getDeviceSize(context)
        map["width"] = sizeArray[0].toString()
        map["height"] = sizeArray[1].toString()
        map["total_rom"] = DeviceUtils.getDeviceTotalRom(context).toString()
        map["total_ram"] = DeviceUtils.getDeviceTotalRam(context).toString()
        map["hardware"] = DeviceUtils.getCPUHardware()
        map["p_session_id"] = sessionUUID
        return map
    }

    /**
     * 动态属性
     */
    fun obtainDynamicProperties(context: Context, sdkProject: String, sdkProjectVersion: String): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["tapsdk_project"] = sdkProject
        map["tapsdk_version"] = sdkProjectVersion
        map["tapsdk_artifact"] = PlatformXUA.getTrackSDKArtifact()
        map["sdk_locale"] = TapLocalizeUtil.getPreferredLanguage().language
        // A separate currentTimeMillis call, so it can differ slightly from the record's own
        // logTime.
        map["timestamp"] = System.currentTimeMillis().toString()
        // region 0 reports the OAID, region 1 the GAID
        when (TapOpenlogInner.regionType) {
            0 -> {
                map["oaid"] = TapIdentifierUtil.getOAID()
            }

            1 -> {
                // A missing GAID becomes an empty string, not null; a regionType other than 0 or 1
                // adds neither key.
                map["gaid"] = TapIdentifierUtil.getGAID()?.androidAdvertiserIdValue ?: ""
            }
        }
        map["game_user_id"] = TapIdentifierUtil.getGameUserId()
        // A null GID is stored as an empty string.
        map["gid"] = TapIdentifierUtil.queryGID() ?: ""
        map["rom"] = DeviceUtils.getRemainingRomSize().toString()
        map["ram"] = DeviceUtils.getRemainingRamSize(context).toString()
        map["open_id"] = TapIdentifierUtil.getOpenId()
        map["network_type"] = NetworkUtil.getConnectedType(context)
        map["mobile_type"] = NetworkUtil.getNetworkType(context)
        return map
    }
}
