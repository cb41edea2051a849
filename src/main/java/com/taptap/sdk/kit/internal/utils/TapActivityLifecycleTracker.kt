/*
 * Turns one Application's activity start and stop callbacks into app-wide foreground and
 * background notifications. attach must run before anything is reported, because it registers this
 * object with the application and resets the counter. Each start raises the count and each stop
 * lowers it. Listeners hear onForeground on 0→1 and onBackground on 1→0, given the activity that
 * caused the change.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities: the first one started brings the app to the foreground, the last
 * one stopped sends it to the background.
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write, so a listener may unregister itself during a dispatch without disturbing the
     * loop.
     */
    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()

    private var application: Application? = null

    private var startedCount = 0

    /** Follows the activities of the context's application from now on. */
    @Synchronized
    fun attach(context: Context) {
        val app = context.applicationContext as Application
        // Attaching the same application again keeps the count and avoids a second registration.
        if (app === application) {
            return
        }
        application?.unregisterActivityLifecycleCallbacks(this)
        application = app
        startedCount = 0
        app.registerActivityLifecycleCallbacks(this)
    }

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.addIfAbsent(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityStarted(activity: Activity) {
        if (++startedCount == 1) {
            callbacks.forEach { it.onForeground(activity) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps a stop without a counted start, such as one for an activity started
        // before attach, from taking the count below zero.
        if (startedCount > 0 && --startedCount == 0) {
            callbacks.forEach { it.onBackground(activity) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
