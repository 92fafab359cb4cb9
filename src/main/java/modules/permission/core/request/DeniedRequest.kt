package modules.permission.core.request

import com.permissionx.guolindev.request.ForwardScope

/** Asks the user to grant the denied permissions in the app's settings. */
class DeniedRequest(private val scope: ForwardScope) {
    fun showDialog(permissions: List<String>, message: String, positiveText: String, negativeText: String) =
        scope.showForwardToSettingsDialog(permissions, message, positiveText, negativeText)
}
