/*
 * Orders goods so that those whose stockQty is below minSupplyQty, or whose fillState is "1", come
 * after the rest, because compareValues puts false before true.
 */
package com.bradavia.dianjia.mvp.home.seckill

import com.bradavia.dianjia.bean.Goods

class GoodsSortComparator<T> : Comparator<T>{
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Goods).stockQty < o1.minSupplyQty || o1.fillState == "1",(o2 as Goods).stockQty < o2.minSupplyQty || o2.fillState == "1")
    }

}
