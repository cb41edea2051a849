/*
 * Unchecked through TapTapException. It carries a message only, with no cause.
 */
package com.taptap.sdk.kit.internal.exception

open class TapInvalidDataException(message: String?) : TapTapException(message)
