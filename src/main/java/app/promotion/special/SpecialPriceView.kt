/*
 * Receives loading toggles and the sorted special-price goods from SpecialPricePresenter.
 */
package app.promotion.special

import com.bradavia.dianjia.bean.Goods

interface SpecialPriceView {
    fun showLoading()
    fun hideLoading()
    fun showGoods(list: MutableList<Goods>)
}
