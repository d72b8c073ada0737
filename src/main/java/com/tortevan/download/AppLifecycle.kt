package com.tortevan.download

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells its listeners when the app comes to the foreground (its first activity starts) and when it
 * goes to the background (its last started activity stops).
 */
class AppLifecycle private constructor() : Application.ActivityLifecycleCallbacks {

    interface LifecycleCallbacks {
        fun onAppForeground()
        fun onAppBackground()
    }

    private val listeners = ArrayList<LifecycleCallbacks>()
    private var startedActivities = 0

    /** Starts tracking this application afresh: no listeners, no started activities. */
    fun attach(application: Application) {
        listeners.clear()
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addListener(listener: LifecycleCallbacks) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old count, so only the first started activity (0 to 1)
        // signals the foreground. Listeners are copied first, so one that adds a listener mid-loop
        // does not break the iteration.
        if (startedActivities++ == 0)
            for (listener in ArrayList(listeners)) listener.onAppForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement compares the new count, so only the stop that brings it back to 0 signals
        // the background.
        if (--startedActivities == 0)
            for (listener in ArrayList(listeners)) listener.onAppBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * The constructor is private, so this is the only instance.
         */
        val tracker = AppLifecycle()
    }
}
