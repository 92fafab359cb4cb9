// Stands for LitePal's LitePalApplication (org.litepal, not served): the Application that
// hands its context to the LitePal replacement (LitePal.kt).
package org.litepal

import android.app.Application

open class LitePalApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        LitePal.attach(this)
    }
}
