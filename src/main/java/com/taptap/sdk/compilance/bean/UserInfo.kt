package com.taptap.sdk.compilance.bean

/** The current user's verification: adult is the age limit the verification gave. */
data class UserInfo(val identifier: String, val adult: Int, val accessToken: String)
