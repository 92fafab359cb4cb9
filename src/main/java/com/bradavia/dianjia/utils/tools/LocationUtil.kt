/*
 * A lazily created singleton wraps an AMap location client: callers configure it with an activity,
 * a single-shot flag and an interval, then call startLocation. startLocation builds high-accuracy
 * options with reverse geocoding, tears down any earlier client and starts a new one that reports
 * back to this object. Each non-null fix is stored in AppState and passed to the current callback,
 * and in single-shot mode the client is stopped after the first callback. configure must run
 * before startLocation, because the activity is dereferenced with !!.
 */
package com.bradavia.dianjia.utils.tools

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import app.config.AppState

class LocationUtil : AMapLocationListener {
    private var activity: RxAppCompatActivity? = null
    private var onceLocation = true
    private var interval = 1000L

    private var listener: LocationCallback? = null
    private var locationClient: AMapLocationClient? = null

    /**
     * Private, so the only instance is the companion's instance.
     */
    private constructor()

    /**
     * Returns this same object, so calls chain as instance.configure(act).startLocation(cb). The
     * settings stay in place for later starts until configure is called again.
     */
    fun configure(
        activity: RxAppCompatActivity,
        onceLocation: Boolean = true,
        interval: Long = 1000L
    ) = apply {
        this.activity = activity
        this.onceLocation = onceLocation
        this.interval = interval
    }

    fun startLocation(listener: LocationCallback?): AMapLocationClient {
        this.listener = listener
        val option = AMapLocationClientOption().apply {
            setOnceLocation(onceLocation) // 是否单次定位
            setNeedAddress(true)          // 是否需要逆地理编码
            setInterval(this@LocationUtil.interval)
            setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        }
        // Stops and destroys the previous client so that repeated starts never leave two clients
        // delivering updates.
        locationClient?.stopLocation()
        locationClient?.onDestroy()
        // Uses the application context. This throws NullPointerException if configure was never
        // called.
        locationClient = AMapLocationClient(activity!!.applicationContext).apply {
            setLocationListener(this@LocationUtil)
            setLocationOption(option)
            startLocation()
        }
        return locationClient as AMapLocationClient
    }

    override fun onLocationChanged(location: AMapLocation?) {
        if(location!=null){
            AppState.reservedAmount=location.latitude
            AppState.reservedRate=location.longitude
            AppState.location = location
        }
        if (location != null) listener?.onLocationReceived(location)
        // This runs even when location is null, so in single-shot mode a null callback also ends
        // locating.
        if (onceLocation) locationClient?.stopLocation()
    }

    companion object {
        /**
         * There is one shared instance, so a later startLocation replaces the earlier caller's
         * listener and client.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationUtil()
        }
    }

    interface LocationCallback {
        fun onLocationReceived(location: AMapLocation)
    }
}
