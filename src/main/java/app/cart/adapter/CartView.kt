/*
 * Screen operations CartFragment implements: toggle loading, show grouped goods, or show an empty
 * cart.
 */
package app.cart.adapter

interface CartView {
    fun hideLoading()
    fun showLoading()
    fun showGoods()
    fun showEmpty()
}
