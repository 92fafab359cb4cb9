package com.bradavia.dianjia.mvp.goods.scan

/**
 * Shown after denial, pointing the user to app settings.
 */
object StorageDenied : d.q.a.f.c {

    override fun a(request: d.q.a.h.d, permissions: List<String>) {
        request.a(permissions, "请在应用设置中开启存储权限", "确定", "取消")
    }
}
