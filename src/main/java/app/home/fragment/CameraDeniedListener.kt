/*
 * When camera permission is refused, asks the request to show a dialog telling the user to enable
 * the camera in app settings, with confirm and cancel buttons.
 */
package app.home.fragment

import modules.permission.core.callback.PermissionDenied
import modules.permission.core.request.DeniedRequest

internal object CameraDeniedListener : PermissionDenied {

    override fun onDenied(deniedRequest: DeniedRequest, value: List<String>) {
        deniedRequest.showDialog(value, "请在应用设置中开启相机权限", "确定", "取消")
    }

}
