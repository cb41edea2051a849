/*
 * Unchecked base for SDK-side errors. It is open, so TapSdkNotInitializedException can narrow it.
 */
package com.taptap.sdk.kit.internal.exception

open class TapSdkException(message: String?) : TapTapException(message)
