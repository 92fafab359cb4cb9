package app.cart.group

import d.q.a.f.c_2
import d.q.a.h.d_2

/**
 * Used after denial; points the user to app settings.
 */
object CameraDeniedRationale: c_2 {

    override fun a(request: d_2, permissions: List<String>) {
        request.a(permissions, "请在应用设置中开启相机权限", "确定", "取消")
    }
}
