package com.bradavia.dianjia.mvp.goods.scan

/**
 * Rationale for the gallery storage request, with confirm and cancel labels.
 */
object StorageRationale : d.q.a.f.a {

    override fun a(request: d.q.a.h.c, permissions: List<String>) {
        request.a(permissions, "使用照片需要存储权限", "确定", "取消")
    }
}
