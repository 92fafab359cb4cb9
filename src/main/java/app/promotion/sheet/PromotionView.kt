/*
 * Receives loading toggles and one promotion sheet's goods from PromotionPresenter.
 */
package app.promotion.sheet

import com.bradavia.dianjia.bean.Goods

interface PromotionView {
    fun showLoading()
    fun hideLoading()
    fun showGoods(list: List<Goods>)
}
