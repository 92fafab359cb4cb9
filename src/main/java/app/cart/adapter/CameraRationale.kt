package app.cart.adapter

import d.q.a.h.c_2

/**
 * Attached to the camera request from the scan button. It passes its list on with a prompt, a
 * confirm label and a cancel label.
 */
object CameraRationale : d.q.a.f.a {
    override fun a(rationaleRequest: c_2, rationaleList: MutableList<String>) {
        rationaleRequest.a(rationaleList, "使用扫码时需要获取相机权限", "确定", "取消")
    }
}
