/*
 * Wraps a TapLog with the action, timestamp and uuid it is stored under, so the store can
 * serialize it. Ordering uses only timeMillis, while equality and hashing use action, timeMillis
 * and uuid.
 */
package com.taptap.sdk.openlog.internal.log

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.taptap.sdk.kit.internal.store.ITapData
import com.taptap.sdk.openlog.internal.bean.TapLog
import kotlinx.serialization.Serializable

@Serializable
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TapLogStoreBean(
    val action: String,
    val timeMillis: Long,
    val uuid: String,
    val log: TapLog
) : ITapData<TapLogStoreBean> {

    /**
     * Beans with the same timeMillis but different uuids compare as 0, so a sort by this order
     * keeps no tie-break among them.
     */
    override fun compareTo(other: TapLogStoreBean): Int = timeMillis.compareTo(other.timeMillis)

    // Equality ignores the log payload.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (TapLogStoreBean::class.java != other?.javaClass) return false
        other as TapLogStoreBean
        if (action != other.action) return false
        if (timeMillis != other.timeMillis) return false
        return uuid == other.uuid
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals checks, so equal beans always share a hash
        // code.
        var result = action.hashCode()
        result = 31 * result + timeMillis.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    companion object {
        private const val TAG = "TapLogBean"
    }
}
