package modules.permission.core.request

import com.permissionx.guolindev.request.ExplainScope

/** Explains why the permissions are needed, then asks for them again. */
class RationaleRequest(private val scope: ExplainScope) {
    fun showDialog(permissions: List<String>, message: String, positiveText: String, negativeText: String) =
        scope.showRequestReasonDialog(permissions, message, positiveText, negativeText)
}
