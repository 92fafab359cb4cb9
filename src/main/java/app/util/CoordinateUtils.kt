/*
 * Moves a coordinate in polar form: radius and angle get small sine and cosine terms, then fixed
 * offsets are added to each axis.
 */
package app.util

import com.bradavia.dianjia.bean.LatLng

import java.math.BigDecimal

object CoordinateUtils {
    const val xPi = 52.35987755982988

    // 四舍五入保留 i 位小数
    fun roundDouble(i: Int,d: Double): Double {
        return BigDecimal(d).setScale(i, BigDecimal.ROUND_HALF_UP).toDouble()
    }
    // 坐标偏移转换，结果保留6位小数
    fun convertCoordinate(latlng: LatLng): LatLng {
        val x = latlng.longitude
        val y = latlng.latitude
        val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi)
        val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi)
        val gcjLng = z * Math.cos(theta)+0.0065
        val gcjLat = z * Math.sin(theta) + 0.006
        // Latitude is passed first, and each value is rounded half up to six decimals.
        return LatLng(roundDouble(6,gcjLat),roundDouble(6,gcjLng))
    }
}
