/*
 * Reads device, app, storage and memory values straight from Android APIs on each call, with
 * nothing cached. Several pairs, such as getModel and getDeviceModel, return the same value under
 * two names.
 */
package com.taptap.sdk.kit.internal.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager

/**
 * Device and app values, each read from Android's own APIs. A value the device refuses is null.
 */
object DeviceUtils {

    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    fun getPlatform(): String = "Android"

    fun getOSType(): String = "Android"

    fun getOS(): String = Build.VERSION.RELEASE

    /**
     * Returns an empty string when the device lists no ABI.
     */
    fun getCPUAbi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    /**
     * Lists all ABIs in the device's preference order, separated by commas.
     */
    fun getCpuABIS(): String = Build.SUPPORTED_ABIS.joinToString(",")

    fun getCPUHardware(): String = Build.HARDWARE

    /**
     * On API 31 and later, the SoC model field is used. Older devices fall back to the hardware
     * name.
     */
    fun getCpuInfo(): String = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else Build.HARDWARE

    /** Width, then height, in pixels. */
    fun getDeviceSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Returns null when the device has no telephony service.
     */
    fun getCarrier(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String? {
        // The permission is checked first, and a SecurityException is still caught, so a refusal
        // on either path yields null.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.imei
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Looks up this app's own package, so the package is always present.
     */
    fun getPackageVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun getPackageVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /**
     * A fresh StatFs on the data partition is made for each call.
     */
    private fun dataStat() = StatFs(Environment.getDataDirectory().path)

    fun getRemainingRomSize(): Long = dataStat().availableBytes

    fun getDeviceTotalRom(context: Context): Long = dataStat().totalBytes

    /**
     * A new MemoryInfo is filled on each call, so the values reflect that moment.
     */
    private fun memoryInfo(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    fun getRemainingRamSize(context: Context): Long = memoryInfo(context).availMem

    fun getDeviceTotalRam(context: Context): Long = memoryInfo(context).totalMem
}
