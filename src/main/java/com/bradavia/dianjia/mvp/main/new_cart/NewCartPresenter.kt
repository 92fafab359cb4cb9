/*
 * Joins the shared cart sync to the promotion-grouped cart. The loading, loaded, show and empty
 * hooks become NavView's onClear, onLoad, onShow and onHide.
 */
package com.bradavia.dianjia.mvp.main.new_cart

import app.cart.group.CartFragment
import app.cart.group.NavView
import com.bradavia.dianjia.mvp.main.cart.CartSyncPresenter

/** The presenter of the cart tab grouped by promotion (app.cart.group). */
class NewCartPresenter(fragment: CartFragment) : CartSyncPresenter<NavView>(fragment) {

    override fun showLoading() { view?.onClear() }
    override fun hideLoading() { view?.onLoad() }
    override fun showGoods() { view?.onShow() }
    override fun showEmpty() { view?.onHide() }

    /**
     * Read from replenishment on each access, so the values follow the latest loadCart; each is ""
     * while the key is absent.
     */
    val normalReplenishFlag: String get() = replenishment.optString("normalReplenishFlag")
    val coldReplenishFlag: String get() = replenishment.optString("coldReplenishFlag")
    val normalReplenishSheet: String get() = replenishment.optString("normalReplenishSheet")
    val coldReplenishSheet: String get() = replenishment.optString("coldReplenishSheet")

    // the four values CartOrderPopup takes, in its order
    fun cartOrderData() = normalReplenishFlag
    /**
     * In order, cartOrderData to cartOrderState return the normal flag, the cold flag, the normal
     * sheet and the cold sheet.
     */
    fun cartOrderOptions() = coldReplenishFlag
    fun cartOrderExtras() = normalReplenishSheet
    fun cartOrderState() = coldReplenishSheet
}
