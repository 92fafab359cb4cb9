/*
 * Orders Goods by numeric serialNo ascending, treating a blank serialNo as Double.MAX_VALUE so
 * that such items come last.
 */
package com.bradavia.dianjia.mvp.goods.goods_pool

import com.bradavia.dianjia.bean.Goods
import app.util.NumberUtils
import app.util.StringUtil

/**
 * Both arguments are cast to Goods, so T must be Goods.
 */
class SerialNoComparator<T> : Comparator<T> {

    // 没有序号的商品排在最后
    override fun compare(o1: T, o2: T): Int {
        val d1: Double =
            if (StringUtil.isBlank((o1 as Goods).serialNo)) Double.MAX_VALUE
            else NumberUtils.parseScaledDouble((o1 as Goods).serialNo)

        val d2: Double =
            if (StringUtil.isBlank((o2 as Goods).serialNo)) Double.MAX_VALUE
            else NumberUtils.parseScaledDouble((o2 as Goods).serialNo)

        return compareValues(d1, d2)
    }
}
