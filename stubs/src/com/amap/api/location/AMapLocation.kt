// Stand-in for AMap location's AMapLocation (com.amap.api.location): a position fix with its
// address parts. Here fixes are only those handed to AMapLocationClient.location.
package com.amap.api.location

class AMapLocation(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var province: String = "",
    var city: String = "",
    var district: String = "",
    var street: String = "",
    var streetNum: String = "",
    var address: String = ""
)
