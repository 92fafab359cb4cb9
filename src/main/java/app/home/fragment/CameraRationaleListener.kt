/*
 * Before camera permission is requested, asks the request to show a dialog explaining that
 * scanning needs the camera, with confirm and cancel buttons.
 */
package app.home.fragment

import modules.permission.core.callback.PermissionRationale
import modules.permission.core.request.RationaleRequest

internal object CameraRationaleListener : PermissionRationale {

    override fun onRationale(rationaleRequest: RationaleRequest, value: List<String>) {
        rationaleRequest.showDialog(value, "使用扫码时需要获取相机权限", "确定", "取消")
    }

}
