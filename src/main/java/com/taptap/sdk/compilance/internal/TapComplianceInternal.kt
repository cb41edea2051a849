/*
 * Holds the compliance module's settings in one process-wide object, with a logging helper that
 * uses a fixed tag.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger

/**
 * The compliance module's settings, from its options and base options at init.
 */
internal object TapComplianceInternal {

    /**
     * Volatile so that a value written at init on one thread is seen by reads on other threads.
     * Each field keeps its default (empty, false or 0) until it is set.
     */
    @Volatile
    var userId: String = ""

    @Volatile
    var withUserAgeInfo: Boolean = false

    @Volatile
    var showSwitchAccount: Boolean = false

    @Volatile
    var clientId: String = ""

    @Volatile
    var regionType: Int = 0
}

internal fun logInfo(msg: String) {
    TapLogger.logi("TapComplianceLog", msg)
}
