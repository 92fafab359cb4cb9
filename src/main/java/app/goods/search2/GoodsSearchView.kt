/*
 * Callbacks through which GoodsSearchPresenter shows loading, search results and item batches.
 */
package app.goods.search2

import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsBatch

interface GoodsSearchView {
    fun showGoods(goods: List<Goods>)
    fun showGoodsBatches(goodsBatches: List<GoodsBatch>)
    fun showLoading()
    fun hideLoading()
}
