/*
 * Applies the same rule as StockFillComparator to supplier results: an item below minSupplyQty or
 * with fillState "1" sorts after the items that are not.
 */
package com.bradavia.dianjia.mvp.goods.goods_pool

import com.bradavia.dianjia.bean.Goods

class SupplierStockFillComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {

        val condition1 = ((o1 as Goods).stockQty < o1.minSupplyQty) || (o1.fillState == "1")
        val condition2 = ((o2 as Goods).stockQty < o2.minSupplyQty) || (o2.fillState == "1")

        // 💡 核心：比较 Boolean 引发的排序优先级
        // 库存不足或 fillState 为 "1" 的商品排在后面
        return compareValues(condition1, condition2)
    }
}
