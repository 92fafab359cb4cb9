// Stand-in for AMap location's client options (com.amap.api.location): one fix or a fix every
// interval; the address and accuracy settings change nothing here.
package com.amap.api.location

class AMapLocationClientOption {
    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    internal var once = false
    internal var intervalMillis = 2000L

    fun setOnceLocation(once: Boolean) = apply { this.once = once }

    fun setInterval(millis: Long) = apply { intervalMillis = millis }

    fun setNeedAddress(need: Boolean) = this

    fun setLocationMode(mode: AMapLocationMode) = this
}
