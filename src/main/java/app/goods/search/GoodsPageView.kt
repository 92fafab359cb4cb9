/*
 * Screen contract for loading state and a read-only list of goods.
 */
package app.goods.search

import com.bradavia.dianjia.bean.Goods

interface GoodsPageView {

    fun showLoading()
    fun hideLoading()
    fun showGoods(data: List<Goods>)

}
