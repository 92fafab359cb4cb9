/*
 * Callbacks the cart presenter uses for list refresh, loading state and the cart dialog.
 */
package app.goods.cart

interface GoodsCartView {
    fun showGoods()
    fun showLoading()
    fun hideLoading()
    fun showCartDialog()
}
