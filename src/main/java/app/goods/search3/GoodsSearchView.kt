/*
 * Receives the filtered, sorted goods, or the current list after failures.
 */
package app.goods.search3

import com.bradavia.dianjia.bean.Goods

interface GoodsSearchView {
    fun showGoods(goods: List<Goods>)
}
