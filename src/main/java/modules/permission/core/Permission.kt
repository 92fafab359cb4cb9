/*
 * Wraps PermissionX behind a small chain. with(activity).permissions(...) gives a Request.
 * rationale and denied only register callbacks on the underlying builder and return the same
 * Request, so they must come before request, which starts the asking and reports the result. Each
 * callback gets this package's request wrapper in place of the PermissionX scope.
 */
package modules.permission.core

import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.PermissionBuilder
import modules.permission.core.callback.PermissionCallback
import modules.permission.core.callback.PermissionDenied
import modules.permission.core.callback.PermissionRationale
import modules.permission.core.request.DeniedRequest
import modules.permission.core.request.RationaleRequest

/**
 * Runtime permissions, handed on to PermissionX: with(activity).permissions(...), then
 * rationale (explain and ask again), denied (send to settings) and request (the result).
 */
class Permission private constructor(private val activity: FragmentActivity) {

    /**
     * Each call makes a new PermissionX builder, so separate chains do not share callbacks.
     */
    fun permissions(vararg permissions: String) = Request(PermissionX.init(activity).permissions(*permissions))

    class Request internal constructor(private val builder: PermissionBuilder) {
        // The rationale callback can call RationaleRequest.showDialog to explain the reason and
        // ask again for the denied list.
        fun rationale(rationale: PermissionRationale) = apply {
            builder.onExplainRequestReason { scope, deniedList -> rationale.onRationale(RationaleRequest(scope), deniedList) }
        }

        // Runs when PermissionX forwards the user to settings; DeniedRequest.showDialog shows that
        // prompt.
        fun denied(denied: PermissionDenied) = apply {
            builder.onForwardToSettings { scope, deniedList -> denied.onDenied(DeniedRequest(scope), deniedList) }
        }

        // Ends the chain: the three PermissionX result values go to onResult in the same order.
        fun request(callback: PermissionCallback) = builder.request { allGranted, grantedList, deniedList ->
            callback.onResult(allGranted, grantedList, deniedList)
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity) = Permission(activity)
    }
}
