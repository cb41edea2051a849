/*
 * Maps a device brand to a vendor system's name and to the system property that holds its version.
 */
package com.taptap.sdk.kit.internal.utils

import android.annotation.SuppressLint

/**
 * The phone maker's own system over Android, known by the brand, and its version from the
 * system property that system sets.
 */
object OSUtil {

    /**
     * Keys are lower-case brands, and several brands share one entry.
     */
    private val customOS = mapOf(
        "huawei" to ("EMUI" to "ro.build.version.emui"),
        "honor" to ("EMUI" to "ro.build.version.emui"),
        "xiaomi" to ("MIUI" to "ro.miui.ui.version.name"),
        "redmi" to ("MIUI" to "ro.miui.ui.version.name"),
        "oppo" to ("ColorOS" to "ro.build.version.opporom"),
        "realme" to ("ColorOS" to "ro.build.version.opporom"),
        "vivo" to ("FuntouchOS" to "ro.vivo.os.version"),
        "meizu" to ("Flyme" to "ro.build.display.id"),
    )

    /**
     * The brand is lower-cased before lookup, so case does not matter. A null or unknown brand
     * gives an empty string.
     */
    fun getCustomOS(brand: String?): String = customOS[brand?.lowercase()]?.first ?: ""

    @SuppressLint("PrivateApi")
    fun getCustomOSVersion(brand: String?): String {
        // An unknown brand returns an empty string before any reflection is tried.
        val key = customOS[brand?.lowercase()]?.second ?: return ""
        return try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure,
            // such as the class or method being missing, returns an empty string.
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, key) as String
        } catch (e: Exception) {
            ""
        }
    }
}
