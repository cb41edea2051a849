/*
 * Holds the application context for the whole SDK. Reading it before init sets it throws
 * UninitializedPropertyAccessException.
 */
package com.taptap.sdk.kit.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager

@SuppressLint("StaticFieldLeak")
object TapTapKit {

    /** The application context, set by the SDK's init. */
    lateinit var context: Context

    /** An R&D build is one whose manifest sets the meta-data tapsdk_rnd to true. */
    fun isRND(): Boolean {
        // The meta-data is read on every call. An app with no meta-data bundle counts as false.
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getBoolean("tapsdk_rnd", false) ?: false
    }
}
