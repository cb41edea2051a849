/*
 * Turns an action name and caller properties into a stored log record and passes it to one of two
 * queues, each with its own single-thread executor. logInner picks the queue from the event type,
 * builds the record on that queue's executor and adds it there; if building fails, the error is
 * only logged. A record merges the filtered caller properties, device-wide general properties
 * computed once, per-call dynamic properties, a random log id and the action. init stores the
 * client credentials and region once, then calls flush on both queues; the regionType it sets
 * decides which advertising id the dynamic properties report.
 */
package com.taptap.sdk.openlog.internal

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.openlog.internal.bean.TapLog
import com.taptap.sdk.openlog.internal.bean.TapLogContent
import com.taptap.sdk.openlog.internal.log.TapLogStoreBean
import com.taptap.sdk.openlog.internal.log.business.TapLogBusinessQueue
import com.taptap.sdk.openlog.internal.log.technology.TapLogTechnologyQueue
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object TapOpenlogInner {

    private const val TAG = "TapTapOpenlog"

    /**
     * Guards init so that its body runs at most once; isInitialized reads the same flag.
     */
    private val initialized = AtomicBoolean(false)

    internal var clientId: String = ""
    internal var clientToken: String = ""
    /**
     * Read by TapOpenlogParameterKit when it builds dynamic properties; until init runs this stays
     * 0, so records built before init take the region 0 branch.
     */
    internal var regionType: Int = 0

    /**
     * Computed on the first record built and then reused, so values such as timezone or app
     * version stay fixed for the life of the process; TapTapKit.context must be usable by then.
     */
    private val generalParameter by lazy {
        TapOpenlogParameterKit.obtainGeneralProperties(TapTapKit.context)
    }

    @WorkerThread
    private fun buildBusinessBean(
        sdkProject: String,
        sdkProjectVersion: String,
        action: String,
        properties: Map<*, *>?
    ): TapLogStoreBean {
        val logTime = System.currentTimeMillis()
        // Truncated to whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        val tLog = TapLog((logTime / 1000).toInt())
        val contentElementMap = mutableMapOf<String, String?>()
        // only non-empty String keys with String or null values are kept
        properties?.entries?.iterator()?.let { iterator ->
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()
                if (key is String && key.isNotEmpty() && (value == null || value is String)) {
                    contentElementMap[key] = value
                }
            }
        }
        // Later writes overwrite earlier ones, so general properties replace caller keys of the
        // same name, dynamic properties replace both, and "action" always wins; a caller's
        // "timezone" entry, for example, is lost.
        generalParameter.keys.forEach {
            contentElementMap[it] = generalParameter[it]
        }
        // A fresh UUID for each record, stored in the content and also passed to TapLogStoreBean.
        val logId = UUID.randomUUID().toString()
        contentElementMap["t_log_id"] = logId
        TapOpenlogParameterKit.obtainDynamicProperties(TapTapKit.context, sdkProject, sdkProjectVersion).forEach {
            contentElementMap[it.key] = it.value
        }
        contentElementMap["action"] = action
        // mutableMapOf keeps insertion order, so content follows the write order above; an
        // overwritten key keeps its first position.
        for (item in contentElementMap.keys) {
            tLog.content.add(TapLogContent(item, contentElementMap[item]))
        }
        return TapLogStoreBean(action, logTime, logId, tLog)
    }

    @WorkerThread
    private fun buildTechnologyBean(
        sdkProject: String,
        sdkProjectVersion: String,
        action: String,
        properties: Map<*, *>?
    ): TapLogStoreBean {
        val logTime = System.currentTimeMillis()
        val tLog = TapLog((logTime / 1000).toInt())
        val contentElementMap = mutableMapOf<String, String?>()
        // Unlike business records, caller properties go into one JSON string under "args", so they
        // never clash with general or dynamic keys; org.json's put with a null value removes the
        // key, so null-valued properties are dropped.
        val argsJSON = JSONObject()
        // only non-empty String keys with String or null values are kept
        properties?.entries?.iterator()?.let { iterator ->
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()
                if (key is String && key.isNotEmpty() && (value == null || value is String)) {
                    argsJSON.put(key, value)
                }
            }
        }
        generalParameter.keys.forEach {
            contentElementMap[it] = generalParameter[it]
        }
        val logId = UUID.randomUUID().toString()
        contentElementMap["t_log_id"] = logId
        TapOpenlogParameterKit.obtainDynamicProperties(TapTapKit.context, sdkProject, sdkProjectVersion).forEach {
            contentElementMap[it.key] = it.value
        }
        contentElementMap["action"] = action
        for (item in contentElementMap.keys) {
            tLog.content.add(TapLogContent(item, contentElementMap[item]))
        }
        // Added after the loop, so "args" is always the last content entry.
        tLog.content.add(TapLogContent("args", argsJSON.toString()))
        return TapLogStoreBean(action, logTime, logId, tLog)
    }

    fun isInitialized(): Boolean {
        return initialized.get()
    }

    @Synchronized
    fun init(clientId: String, clientToken: String, regionType: Int) {
        // The flag plus @Synchronized make the first call win; later calls with other values are
        // ignored.
        if (initialized.compareAndSet(false, true)) {
            TapOpenlogInner.clientId = clientId
            TapOpenlogInner.clientToken = clientToken
            TapOpenlogInner.regionType = regionType
            // Runs only after the fields are set, so anything flushed can use the credentials.
            TapLogBusinessQueue.flush()
            TapLogTechnologyQueue.flush()
            TapLogger.logd(TAG, "initialized\nclientId = $clientId, regionType = $regionType")
        }
    }

    internal fun logInner(
        eventType: TapOpenlogType,
        sdkProject: String,
        sdkProjectVersion: String,
        action: String,
        properties: Map<*, *>?
    ) {
        // Each type has its own single-thread executor, so records of one type are built and added
        // in call order. The properties map is read on that thread after logInner returns, so it
        // should not be changed afterwards.
        when (eventType) {
            TapOpenlogType.Business -> {
                TapLogBusinessQueue.singleThreadExecutor.execute {
                    try {
                        val bean = buildBusinessBean(sdkProject, sdkProjectVersion, action, properties)
                        TapLogBusinessQueue.add(bean)
                    } catch (e: Exception) {
                        // The record is dropped; nothing is rethrown to the caller.
                        TapLogger.loge(TAG, throwable = e)
                    }
                }
            }

            TapOpenlogType.Technology -> {
                TapLogTechnologyQueue.singleThreadExecutor.execute {
                    try {
                        val bean = buildTechnologyBean(sdkProject, sdkProjectVersion, action, properties)
                        TapLogTechnologyQueue.add(bean)
                    } catch (e: Exception) {
                        TapLogger.loge(TAG, throwable = e)
                    }
                }
            }
        }
    }
}
