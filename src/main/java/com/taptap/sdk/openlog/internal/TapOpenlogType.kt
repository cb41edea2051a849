/*
 * Selects the business or technology kind of an openlog entry.
 */
package com.taptap.sdk.openlog.internal

internal enum class TapOpenlogType {
    Business,
    Technology,
}
