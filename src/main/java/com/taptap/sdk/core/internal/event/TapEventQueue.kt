/*
 * All list access is meant to run on one single-thread executor, which serialises adds and flushes
 * without locks.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Holds events until flush, which posts them in batches to the events endpoint. A batch that
 * fails to send stays for the next flush.
 */
internal object TapEventQueue {

    private const val TAG = "TapEventQueue"
    private const val BATCH_SIZE = 50

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val events = ArrayList<TapEventBean>()

    fun getSingleThreadExecutor(): ExecutorService = executor

    /** Called on the queue's executor. */
    fun add(bean: TapEventBean) {
        events.add(bean)
    }

    fun flush() {
        executor.execute {
            // Example: 120 queued events are posted as 50, 50, then 20. If the second post fails,
            // 70 events stay and the loop stops until the next flush.
            while (events.isNotEmpty()) {
                val batch = events.take(BATCH_SIZE)
                try {
                    TapHttp.request("POST", "/events", JSONArray(batch.map { it.data }).toString())
                } catch (e: Exception) {
                    TapLogger.loge(TAG, "flush failed, ${events.size} events kept", e)
                    return@execute
                }
                // Events are removed only after a successful post, so a failed batch is not lost.
                events.subList(0, batch.size).clear()
            }
        }
    }
}
