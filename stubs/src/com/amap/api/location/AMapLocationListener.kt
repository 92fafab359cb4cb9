// Stand-in for AMap location's listener (com.amap.api.location): receives each fix.
package com.amap.api.location

interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}
