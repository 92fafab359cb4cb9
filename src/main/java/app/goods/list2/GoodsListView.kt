/*
 * Screen contract for toggling a loading indicator and showing fetched goods.
 */
package app.goods.list2

import com.bradavia.dianjia.bean.Goods

interface GoodsListView {

    fun showLoading()
    fun hideLoading()
    fun showGoods(data: MutableList<Goods>)

}
