package app.util

import android.app.Activity

/** The started activities of the app (fed by ActivityTracker) and the one in front. */
object ActivityStackManager {
    @get:JvmName("instanceRef")
    val instance get() = this
    fun getInstance() = this

    private val activities = mutableListOf<Activity>()
    private var current: Activity? = null

    val currentActivity: Activity? get() = current

    fun setCurrentActivity(activity: Activity?) {
        current = activity
    }

    fun pushActivity(activity: Activity) {
        if (activity !in activities) activities.add(activity)
    }

    fun popActivity(activity: Activity?) {
        activities.remove(activity)
        if (current === activity) current = null
    }

    /** Finishes every started activity of the given class. */
    fun popActivityByClass(cls: Class<*>) {
        activities.filter { it.javaClass == cls }.forEach { it.finish() }
    }

    fun finishAllActivities() {
        activities.toList().forEach { it.finish() }
        activities.clear()
    }

    fun exitApp() = finishAllActivities()
}
