/*
 * Registers itself once with the activity lifecycle tracker and times each foreground stay with
 * SystemClock.elapsedRealtime. That clock is monotonic, so wall-clock changes do not skew
 * durations. onForeground restarts the clock, and onBackground logs the time since then.
 */
package com.taptap.sdk.core.internal.event.playgame

import android.content.Context
import android.os.SystemClock
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.core.internal.event.TapEventType
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * While automatic events are on, each stay in the foreground goes out as a play_game_duration
 * track event, its duration in milliseconds.
 */
internal object TapPlayGameDurationTracker : TapActivityLifecycleCallbacks {

    private const val EVENT_PLAY_GAME_DURATION = "play_game_duration"

    private val initialized = AtomicBoolean(false)
    private val autoEventEnable = AtomicBoolean(false)

    @Volatile
    private var foregroundAt = 0L

    fun initializeIfNotInitialized() {
        if (initialized.compareAndSet(false, true)) {
            // The clock starts at registration, so a stay that began before the first onForeground
            // is measured from init.
            foregroundAt = SystemClock.elapsedRealtime()
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(this)
        }
    }

    fun setAutoEventEnable(enable: Boolean) {
        autoEventEnable.set(enable)
    }

    override fun onForeground(context: Context) {
        // Updated even while automatic events are off, so turning them on later does not count
        // time from an older stay.
        foregroundAt = SystemClock.elapsedRealtime()
    }

    override fun onBackground(context: Context) {
        if (!autoEventEnable.get()) {
            return
        }
        // Example: foreground at 5,000 ms and background at 65,000 ms gives a duration of 60,000.
        val duration = SystemClock.elapsedRealtime() - foregroundAt
        TapEventLogger.logEventInner(
            TapEventType.TRACK, EVENT_PLAY_GAME_DURATION, true, JSONObject().put("duration", duration)
        )
    }
}
