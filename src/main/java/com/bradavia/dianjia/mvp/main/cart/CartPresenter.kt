/*
 * Joins the shared cart sync to the first cart design: each hook calls CartView's method of the
 * same name. The replenishment answer is exposed under two sets of names.
 */
package com.bradavia.dianjia.mvp.main.cart

import app.cart.adapter.CartFragment
import app.cart.adapter.CartView

/** The presenter of the cart tab of the first design (app.cart.adapter). */
class CartPresenter(fragment: CartFragment) : CartSyncPresenter<CartView>(fragment) {

    /**
     * view is null once the fragment has detached, and then these calls do nothing.
     */
    override fun showLoading() { view?.showLoading() }
    override fun hideLoading() { view?.hideLoading() }
    override fun showGoods() { view?.showGoods() }
    override fun showEmpty() { view?.showEmpty() }

    /**
     * optString gives "" when the key is absent, for example before couldReplenishment answers or
     * after it fails and replenishment is reset.
     */
    fun getNormalReplenishState(): String = replenishment.optString("normalReplenishFlag")
    fun getColdReplenishState(): String = replenishment.optString("coldReplenishFlag")
    fun getNormalReplenishSheet(): String = replenishment.optString("normalReplenishSheet")
    fun getColdReplenishSheet(): String = replenishment.optString("coldReplenishSheet")

    // the four values CartOrderPopup takes, in its order
    fun totalNum() = getNormalReplenishState()
    /**
     * totalNum gives the normal flag; these three give the cold flag, the normal sheet and the
     * cold sheet.
     */
    fun totalAmount() = getColdReplenishState()
    fun discountAmount() = getNormalReplenishSheet()
    fun payAmount() = getColdReplenishSheet()
}
