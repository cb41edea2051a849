package com.taptap.sdk.core

/**
 * A purchase that the game reports. amount is in the currency's smallest unit.
 */
class TapTapPurchasedEvent(
    val orderId: String,
    val productId: String,
    val amount: Long,
    val currencyType: String,
    val paymentMethod: String,
    val properties: org.json.JSONObject? = null,
)
