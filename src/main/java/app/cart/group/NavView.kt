/*
 * Declares four no-argument callbacks, onLoad, onClear, onShow and onHide, that implementers must
 * provide.
 */
package app.cart.group

interface NavView {
    fun onLoad()
    fun onClear()
    fun onShow()
    fun onHide()
}
