package com.bradavia.dianjia

import android.content.Context
import androidx.multidex.MultiDex
import app.config.AppEnvironment
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.commonsdk.UMConfigure
import org.litepal.LitePalApplication

class MyApplication : LitePalApplication(){
    companion object {
        lateinit var instance: MyApplication
        var activityCount :Int= 0//界面计数 上一个activity stop 再打开的activity start了
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        d.f.a.a.b.a.e(this)
        // The third dot-separated part of the package name, e.g. "dianjia" for com.bradavia.dianjia;
        // fewer than three parts throws.
        UMConfigure.preInit(this, AppEnvironment.getAppId(),packageName.split(".")[2])
        //初始化监听
        registerActivityLifecycleCallbacks(ActivityTracker())
    }

}
