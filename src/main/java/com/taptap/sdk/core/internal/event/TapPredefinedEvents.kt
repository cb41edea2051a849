/*
 * Builds the purchase track event from a TapTapPurchasedEvent and logs it through TapEventLogger
 * under a fixed name.
 */
package com.taptap.sdk.core.internal.event

import com.taptap.sdk.core.TapTapPurchasedEvent
import org.json.JSONObject

internal object TapPredefinedEvents {

    private const val EVENT_PAYMENT_PURCHASE = "tap_payment_purchase"

    fun trackPaymentPurchase(purchase: TapTapPurchasedEvent) {
        // The toString round trip copies the caller's properties, so the caller's object is not
        // changed. The fixed keys written afterwards replace any caller keys with the same name.
        // Null properties start from an empty object.
        val properties = JSONObject(purchase.properties?.toString() ?: "{}")
            .put("order_id", purchase.orderId)
            .put("product_id", purchase.productId)
            .put("amount", purchase.amount)
            .put("currency_type", purchase.currencyType)
            .put("payment_method", purchase.paymentMethod)
        TapEventLogger.logEventInner(TapEventType.TRACK, EVENT_PAYMENT_PURCHASE, false, properties)
    }
}
