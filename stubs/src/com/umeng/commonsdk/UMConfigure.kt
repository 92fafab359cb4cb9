// Stand-in for Umeng analytics' UMConfigure (com.umeng): the real SDK uploads device data to its
// maker's servers, which nothing here may reach. Initialising does nothing.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun preInit(context: Context, appKey: String?, channel: String?) {}

    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {}
}
