package com.bradavia.dianjia.bean

/**
 * 经纬度
 */
class LatLng(var latitude: Double, var longitude: Double)
