/*
 * PermissionX callback for permanently denied permissions: it shows a dialog that asks the user to
 * turn on camera access in the app settings.
 */
package app.cart.adapter

import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ForwardScope

object CameraDenied : ForwardToSettingsCallback {
    override fun onForwardToSettings(deniedRequest: ForwardScope, deniedList: MutableList<String>) {
        deniedRequest.showForwardToSettingsDialog(deniedList, "请在应用设置中开启相机权限", "确定", "取消")
    }
}
