/*
 * Decoded with kotlinx.serialization. Every field is nullable with a null default, so a missing
 * key or nested object decodes as null instead of failing.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's anti-addiction config; local holds the rules kept on the device. */
@Serializable
data class UserAntiConfig(val local: Local? = null) {

    /**
     * The JSON key time_range is mapped to timeRange by SerialName.
     */
    @Serializable
    data class Local(@SerialName("time_range") val timeRange: TimeRange? = null)

    @Serializable
    data class TimeRange(val holidays: List<String>? = null)
}
