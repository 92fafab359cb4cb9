/*
 * Compares goods so that those needing replenishment, with stock below the minimum supply quantity
 * or fillState "1", come after the others.
 */
package com.bradavia.dianjia.mvp.home.activity

import com.bradavia.dianjia.bean.Goods

class FillPriorityComparator<T> : Comparator<T> {
    /**
     * 补货排序：库存低于最小供货量或补货状态(fillState == "1")的商品排到后面
     */
        override fun compare(o: T, o1: T): Int {
        // Boolean compareTo puts false before true, so goods not needing replenishment return a
        // negative result.
        val orderComparison =
            ((o as Goods).stockQty < (o as Goods).minSupplyQty || (o as Goods).fillState == "1").compareTo(
                ((o1 as Goods).stockQty < (o1 as Goods).minSupplyQty || (o1 as Goods).fillState == "1")
            )
        return orderComparison
    }
}
