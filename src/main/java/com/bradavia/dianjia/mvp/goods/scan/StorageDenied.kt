/*
 * Shows a dialog pointing the user to app settings when storage permissions are denied and can no
 * longer be requested.
 */
package com.bradavia.dianjia.mvp.goods.scan

import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ForwardScope

object StorageDenied : ForwardToSettingsCallback {

    override fun onForwardToSettings(request: ForwardScope, permissions: List<String>) {
        request.showForwardToSettingsDialog(permissions, "请在应用设置中开启存储权限", "确定", "取消")
    }
}
