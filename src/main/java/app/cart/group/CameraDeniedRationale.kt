/*
 * Shows PermissionX's go-to-settings dialog for permanently denied camera permission, asking the
 * user to enable it in app settings.
 */
package app.cart.group

import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ForwardScope

object CameraDeniedRationale: ForwardToSettingsCallback {

    override fun onForwardToSettings(request: ForwardScope, permissions: List<String>) {
        request.showForwardToSettingsDialog(permissions, "请在应用设置中开启相机权限", "确定", "取消")
    }
}
