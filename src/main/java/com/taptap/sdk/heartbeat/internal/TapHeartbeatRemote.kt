/*
 * Each method is implemented in native code, and calling one before the library is loaded throws
 * UnsatisfiedLinkError. JSON crosses the boundary as strings.
 */
package com.taptap.sdk.heartbeat.internal

/**
 * The JNI face of the native library tapsdkcore, which TapHeartbeatSdk loads.
 */
internal object TapHeartbeatRemote {

    /** 0 when the heartbeat started. */
    external fun onAppStarted(params: String): Int

    external fun onAppStopped()

    external fun onForeground()

    external fun onBackground()

    external fun onLogin(json: String)

    external fun onLogout()

    external fun setExtraParams(json: String)

    external fun updateConfig(json: String)
}
