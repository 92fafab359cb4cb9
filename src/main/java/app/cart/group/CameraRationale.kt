/*
 * Shows PermissionX's reason dialog after a camera denial, explaining that scanning needs the
 * camera, with confirm and cancel.
 */
package app.cart.group

import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope

object CameraRationale : ExplainReasonCallback {

    override fun onExplainReason(request: ExplainScope, permissions: List<String>) {
        request.showRequestReasonDialog(permissions, "使用扫码时需要获取相机权限", "确定", "取消")
    }
}
