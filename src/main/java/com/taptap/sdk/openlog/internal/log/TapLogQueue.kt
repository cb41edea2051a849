/*
 * Buffers one kind of log and posts the whole buffer to /openlog/<kind> as one JSON array. The
 * buffer is sorted first, and each entry is reduced to its log.
 */
package com.taptap.sdk.openlog.internal.log

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.openlog.internal.TapOpenlogInner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds logs of one kind until TapOpenlogInner is initialised, then posts them to the openlog
 * endpoint of that kind. Logs that fail to send stay for the next flush.
 */
internal open class TapLogQueue(private val kind: String) {

    /**
     * Exposed so callers and tests can queue work behind pending sends.
     */
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val beans = ArrayList<TapLogStoreBean>()

    /** Called on the queue's executor. */
    fun add(bean: TapLogStoreBean) {
        beans.add(bean)
        send()
    }

    fun flush() {
        singleThreadExecutor.execute { send() }
    }

    private fun send() {
        // Before initialisation, logs only accumulate; a flush after init sends them.
        if (!TapOpenlogInner.isInitialized() || beans.isEmpty()) {
            return
        }
        try {
            TapHttp.request("POST", "/openlog/$kind", TapJson.json.encodeToString(beans.sorted().map { it.log }))
            // The buffer is cleared only after the request returns, so a failure keeps every log
            // for the next send.
            beans.clear()
        } catch (e: Exception) {
            TapLogger.loge("TapLogQueue", "send $kind failed, ${beans.size} logs kept", e)
        }
    }
}
