/*
 * Puts goods last if they are below minSupplyQty or have fillState "1", because false sorts before
 * true.
 */
package app.goods.search3

import com.bradavia.dianjia.bean.Goods

/**
 * 库存排序
 */
class StockComparator : Comparator<Goods> {


    override fun compare(g1: Goods, g2: Goods): Int {
        val r1 = g1.stockQty < g1.minSupplyQty || g1.fillState == "1"
        val r2 = g2.stockQty < g2.minSupplyQty || g2.fillState == "1"
        return r1.compareTo(r2)
    }

}
