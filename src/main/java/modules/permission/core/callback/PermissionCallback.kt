/*
 * Receives the final result: whether all were granted, the granted list and the denied list.
 */
package modules.permission.core.callback

interface PermissionCallback {
    fun onResult(granted: Boolean, allPermissions: List<String>, deniedPermissions: List<String>)
}
