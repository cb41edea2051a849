package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A MAC token: requests are signed with macKey under the key id kid. */
@Serializable
class AccessToken(
    val kid: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("token_type") val tokenType: String = "mac",
    @SerialName("mac_algorithm") val macAlgorithm: String = "hmac-sha-1",
    val scope: String = "",
)
