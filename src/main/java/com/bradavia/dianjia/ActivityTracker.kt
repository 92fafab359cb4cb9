/*
 * Keeps app-wide activity state in step with the Android lifecycle. Each start increments
 * MyApplication.activityCount and each stop decrements it, so the count is the number of started
 * but not yet stopped activities. The stack manager gets a push on start, a current-activity
 * update on resume and a pop on destroy.
 */
package com.bradavia.dianjia

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.util.ActivityStackManager

/**
 * 监听Activity生命周期
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        MyApplication.activityCount++
        ActivityStackManager.instance.pushActivity(activity!!)
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityStackManager.instance.setCurrentActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        MyApplication.activityCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        ActivityStackManager.instance.popActivity(activity)
    }
}
