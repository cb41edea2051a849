/*
 * Builds the flat JSON parameter set of device, OS, network, storage, identifier and SDK-option
 * fields, plus the JSONObject helpers it relies on. fillingGeneralParameter writes every field
 * into a caller-owned JSONObject through putProperty, which drops null or empty keys.
 * obtainJSONObject returns or creates a nested object under a key, and putProperties merges one
 * object into another.
 */
package com.taptap.sdk.core.internal.event

import android.content.Context
import android.os.Build
import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.kit.internal.utils.OSUtil
import java.util.Locale
import org.json.JSONObject

internal object TapEventParameterKit {

    fun fillingGeneralParameter(context: Context, parameter: JSONObject) {
        // OS
        parameter.putProperty("os", "Android")

        // 厂商
        parameter.putProperty("dv", DeviceUtils.getDeviceBrand())

        // 手机型号
        parameter.putProperty("md", DeviceUtils.getDeviceModel())

        // install_uuid
        parameter.putProperty("install_uuid", TapIdentifierUtil.getInstallUUID())

        // 屏幕大小
        val deviceSize: IntArray = DeviceUtils.getDeviceSize(context)
        // Expects getDeviceSize to return width then height; an array shorter than two throws
        // ArrayIndexOutOfBoundsException here.
        parameter.putProperty("width", deviceSize[0])
        parameter.putProperty("height", deviceSize[1])

        // 手机版本号
        parameter.putProperty("sv", DeviceUtils.getOS())

        // 运营商
        parameter.putProperty("provider", DeviceUtils.getCarrier(context))

        // 游戏版本
        val gameVersion = TapTapSdkInner.getSdkOptions()?.gameVersion
        // If SDK options are unset or gameVersion is null or "", the package version is used; a
        // value such as "1.2" is sent as is.
        if (gameVersion.isNullOrEmpty()) {
            parameter.putProperty("app_version", DeviceUtils.getPackageVersion(context))
        } else {
            parameter.putProperty("app_version", gameVersion)
        }

        // TapTap SDK 版本
        parameter.putProperty("sdk_version", "4.3.10")

        // 网络类型
        parameter.putProperty("network_type", NetworkUtil.getConnectedType(context))

        // 数字网络类型
        parameter.putProperty("mobile_type", NetworkUtil.getNetworkType(context))

        // CPU
        parameter.putProperty("cpu", DeviceUtils.getCPUAbi())

        // Rom剩余容量
        parameter.putProperty("rom", DeviceUtils.getRemainingRomSize())

        // Ram剩余容量
        parameter.putProperty("ram", DeviceUtils.getRemainingRamSize(context))

        // Rom大小
        parameter.putProperty("total_rom", DeviceUtils.getDeviceTotalRom(context))
        // Ram大小
        parameter.putProperty("total_ram", DeviceUtils.getDeviceTotalRam(context))

        //硬件
        parameter.putProperty("hardWare", DeviceUtils.getCPUHardware())

        //语言
        parameter.putProperty("lang_system", Locale.getDefault().language)

        //os类型
        parameter.putProperty("os_type", DeviceUtils.getOSType())

        // mos
        parameter.putProperty("mos", OSUtil.getCustomOS(Build.BRAND))
        parameter.putProperty("mosv", OSUtil.getCustomOSVersion(Build.BRAND))

        // device_id5
        parameter.putProperty("device_id5", TapIdentifierUtil.getUniqueDeviceId(context))

        // channel
        parameter.putProperty("channel", TapTapSdkInner.getSdkOptions()?.channel)
        parameter.putProperty("device_id1", DeviceUtils.getIMEI(context))
        parameter.putProperty("android_id", TapIdentifierUtil.getAndroidID(context))
    }
}

@Throws(Exception::class)
internal fun JSONObject.obtainJSONObject(key:String): JSONObject
{
    // An existing non-object value is never replaced; it throws, so callers must catch.
    if (this.has(key)) {
        val result = this.get(key)
        if (result is JSONObject) {
            return result
        }else{
            throw Exception("This JSONObject contains a key whose value is not of the JSONObject type")
        }
    } else {
        // The new empty object is stored before it is returned, so later writes into it show up
        // under this key.
        val result = JSONObject()
        this.put(key, result)
        return result
    }
}

internal fun JSONObject.putProperties(jsonObject: JSONObject?, override:Boolean = false)
{
    if (jsonObject == null) {
        return
    }
    try {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            // With override false, existing keys win: if this has a=1 and the source has a=2 and
            // b=3, the result is a=1, b=3.
            if(this.has(key) && !override){
                continue
            }
            this.putProperty(key, value)
        }
    } catch (e: Exception) {
        // An exception stops the merge partway, but keys already copied stay.
        e.printStackTrace()
    }
}

internal fun JSONObject.putProperty(key: String?, value: Any?) {
    if (key.isNullOrEmpty()) {
        return
    }
    // In org.json, a null value removes the key, so a missing value, such as a null channel,
    // leaves no field.
    this.put(key, value)
}
