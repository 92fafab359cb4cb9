// Stand-in for Bugly crash reports (com.tencent.bugly): the real SDK installs native crash
// handlers and uploads reports to its maker's servers. Here crashes go to the usual log only.
package com.tencent.bugly.crashreport

import android.content.Context

object CrashReport {
    fun initCrashReport(context: Context, appId: String, isDebug: Boolean) {}
}
