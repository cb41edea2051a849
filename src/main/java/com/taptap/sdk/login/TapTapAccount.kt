/*
 * The logged-in account with its token, serialised under the annotated field names when it is
 * stored.
 */
package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TapTapAccount(
    @SerialName("openid") val openId: String,
    @SerialName("unionid") val unionId: String,
    val name: String,
    val avatar: String,
    @SerialName("access_token") val accessToken: AccessToken,
)
