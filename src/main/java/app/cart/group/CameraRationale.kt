package app.cart.group

import d.q.a.f.a
import d.q.a.h.c_2

/**
 * Explains why the camera permission is needed before asking for it.
 */
object CameraRationale : a {

    override fun a(request: c_2, permissions: List<String>) {
        request.a(permissions, "使用扫码时需要获取相机权限", "确定", "取消")
    }
}
