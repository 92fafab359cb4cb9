/*
 * Callbacks that ItemPresenter drives: loading toggles and the final goods.
 */
package app.promotion.item

import com.bradavia.dianjia.bean.Goods

interface ItemView {
    fun showLoading()
    fun hideLoading()
    fun showGoods(list: MutableList<Goods>)
}
