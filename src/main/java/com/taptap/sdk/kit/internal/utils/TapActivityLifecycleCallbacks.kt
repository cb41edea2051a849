/*
 * Receives app foreground and background changes; both methods default to doing nothing.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context

interface TapActivityLifecycleCallbacks {
    fun onForeground(context: Context) {}

    fun onBackground(context: Context) {}
}
