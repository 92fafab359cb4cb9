/*
 * Receives permissions to forward to settings, with a dialog helper.
 */
package modules.permission.core.callback

import modules.permission.core.request.DeniedRequest

interface PermissionDenied {
    fun onDenied(deniedRequest: DeniedRequest, value: List<String>)
}
