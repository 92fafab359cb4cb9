/*
 * A Comparator that casts both arguments to Goods and orders them by serialNo parsed as a number,
 * with blank values sorted last.
 */
package com.bradavia.dianjia.mvp.goods.goods_detail

import com.bradavia.dianjia.bean.Goods

import app.util.NumberUtils
import app.util.StringUtil

import java.util.Comparator

//按serialNo升序, 没有serialNo的排在最后
class SerialNoComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val d1 = if (StringUtil.isBlank((o1 as Goods).serialNo)) {
            Double.MAX_VALUE
        } else {
            NumberUtils.parseScaledDouble((o1 as Goods).serialNo)
        }
        val d2 = if (StringUtil.isBlank((o2 as Goods).serialNo)) {
            Double.MAX_VALUE
        } else {
            NumberUtils.parseScaledDouble((o2 as Goods).serialNo)
        }
        // A blank serialNo becomes Double.MAX_VALUE, so "3" sorts before "10" and both sort before
        // a blank.
        return d1.compareTo(d2)
    }

}
