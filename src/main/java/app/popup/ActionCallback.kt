/*
 * Single no-argument callback, invoked through onTriggered when its action fires.
 */
package app.popup

interface ActionCallback {
    fun onTriggered()
}
