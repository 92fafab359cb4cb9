/*
 * Receives permissions needing an explanation, with a re-ask dialog helper.
 */
package modules.permission.core.callback

import modules.permission.core.request.RationaleRequest

interface PermissionRationale {
    fun onRationale(rationaleRequest: RationaleRequest, value: List<String>)
}
