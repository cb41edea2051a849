/*
 * Each initialize call runs one gid query on a new thread and keeps the result in currentGid for
 * other callers.
 */
package com.taptap.sdk.gid.internal

import android.content.Context
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.net.URLEncoder
import org.json.JSONObject

/**
 * This device's gid, asked of the gid endpoint at init. Each registered callback hears it, with
 * code 0, when it changes.
 */
internal object TapTapGidInner {

    private const val TAG = "TapTapGidInner"
    private const val CODE_CHANGED = 0

    @Volatile
    var currentGid: String? = null
        private set

    fun initialize(context: Context, baseOptions: TapTapSdkBaseOptions) {
        // Read on the calling thread, before the query thread starts.
        val deviceId = TapIdentifierUtil.getDeviceId(context)
        Thread {
            try {
                val answer = TapHttp.request(
                    "GET",
                    "/gid?device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(baseOptions.clientId, "UTF-8")
                )
                // An answer without a string gid throws here. The error is only logged, and
                // currentGid stays unchanged.
                val gid = JSONObject(answer).getString("gid")
                // Callbacks fire only when the gid changes, and they run on the query thread. The
                // first successful answer always fires them, because currentGid starts as null.
                if (gid != currentGid) {
                    currentGid = gid
                    TapGidService.gidCallbacks.forEach { it.onResult(CODE_CHANGED, gid) }
                }
            } catch (e: Exception) {
                TapLogger.loge(TAG, "gid query failed", e)
            }
        }.start()
    }
}
