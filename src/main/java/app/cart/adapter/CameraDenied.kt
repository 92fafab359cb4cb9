package app.cart.adapter

import d.q.a.h.d_2

/**
 * Attached to the camera request from the scan button. It asks the user to enable the camera
 * permission in the app settings.
 */
object CameraDenied : d.q.a.f.c_2 {
    override fun a(deniedRequest: d_2, deniedList: MutableList<String>) {
        deniedRequest.a(deniedList, "请在应用设置中开启相机权限", "确定", "取消")
    }
}
