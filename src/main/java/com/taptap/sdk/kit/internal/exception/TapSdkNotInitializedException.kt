/*
 * A final subclass of TapSdkException, with a message and no cause.
 */
package com.taptap.sdk.kit.internal.exception

class TapSdkNotInitializedException(message: String?) : TapSdkException(message)
