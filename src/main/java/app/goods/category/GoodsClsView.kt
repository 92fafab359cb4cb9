/*
 * Callbacks a goods category screen implements: toggle loading, show goods, show first-level
 * classes.
 */
package app.goods.category

import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst

interface GoodsClsView {
    fun showLoading()
    fun hideLoading()
    fun showGoods(data: List<Goods>)

    fun showClasses(classes: List<GoodsClsFirst>)
}
