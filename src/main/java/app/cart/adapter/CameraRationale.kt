/*
 * PermissionX callback that shows a confirm/cancel dialog explaining that scanning needs the
 * camera before the permission is requested again.
 */
package app.cart.adapter

import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope

object CameraRationale : ExplainReasonCallback {
    override fun onExplainReason(rationaleRequest: ExplainScope, rationaleList: MutableList<String>) {
        rationaleRequest.showRequestReasonDialog(rationaleList, "使用扫码时需要获取相机权限", "确定", "取消")
    }
}
