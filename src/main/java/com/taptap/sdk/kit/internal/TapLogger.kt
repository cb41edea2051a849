/*
 * A thin wrapper over android.util.Log, with one method per level.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

    private const val DEFAULT_TAG = "TapTapSdk"

    fun logv(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logd(tag: String, throwable: Throwable) {
        Log.d(tag, throwable.message, throwable)
    }

    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun logw(tag: String = DEFAULT_TAG, msg: String) {
        Log.w(tag, msg)
    }

    /**
     * When no message is given, the throwable's message is logged instead, so loge(tag, throwable
     * = e) still prints text.
     */
    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: throwable?.message, throwable)
    }
}
