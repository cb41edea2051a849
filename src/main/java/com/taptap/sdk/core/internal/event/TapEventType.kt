/*
 * Device and user constants share the same type strings, so only the enum constant, not its
 * string, tells which target an event is for.
 */
package com.taptap.sdk.core.internal.event

internal enum class TapEventType(val type: String) {
    TRACK("track"),
    DEVICE_INITIALISE("initialise"),
    DEVICE_UPDATE("update"),
    DEVICE_ADD("add"),
    USER_INITIALISE("initialise"),
    USER_UPDATE("update"),
    USER_ADD("add"),
}
