/*
 * Holds one volatile flag, false until setEnableAutoLogging sets it. The private setter makes that
 * method the only writer.
 */
package com.taptap.sdk.core.internal.event.iap

/**
 * The switch of automatic purchase events. Google Play Billing, whose purchases they would report,
 * is not in this app.
 */
internal object InAppPurchaseManager {

    @Volatile
    var autoLogging: Boolean = false
        private set

    fun setEnableAutoLogging(enable: Boolean) {
        autoLogging = enable
    }
}
