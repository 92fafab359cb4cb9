// Stand-in for AMap location's client (com.amap.api.location): the real one asks its maker's
// servers and the device's GPS. Here the fix is the one handed to AMapLocationClient.location
// (by a test or the start command); it reaches the listener on the main thread after
// startLocation, once or every interval until stopLocation. Without a fix nothing arrives.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(private val context: Context) {

    companion object {
        /** The position this stand-in reports. */
        @JvmStatic
        var location: AMapLocation? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()

    private val report = object : Runnable {
        override fun run() {
            val fix = location ?: return
            listener?.onLocationChanged(fix)
            if (!option.once) handler.postDelayed(this, option.intervalMillis)
        }
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun startLocation() {
        handler.removeCallbacks(report)
        handler.post(report)
    }

    fun stopLocation() {
        handler.removeCallbacks(report)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }
}
