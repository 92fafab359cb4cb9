/*
 * Shows a dialog explaining why the storage permissions are needed; confirming lets PermissionX
 * request them again.
 */
package com.bradavia.dianjia.mvp.goods.scan

import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope

object StorageRationale : ExplainReasonCallback {

    override fun onExplainReason(request: ExplainScope, permissions: List<String>) {
        request.showRequestReasonDialog(permissions, "使用照片需要存储权限", "确定", "取消")
    }
}
