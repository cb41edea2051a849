/*
 * Root of the SDK's exceptions. It is a RuntimeException, so callers need not declare it.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
