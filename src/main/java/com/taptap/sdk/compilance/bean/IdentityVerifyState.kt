/*
 * Holds an identity verification result read from the JSON keys status, anti_addiction_token and
 * age_limit.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input fall back to status "failed", an empty token and age limit 0.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("status") var verifyState: String = "failed",
    @SerialName("anti_addiction_token") var accessToken: String = "",
    @SerialName("age_limit") var ageLimit: Int = 0,
)
