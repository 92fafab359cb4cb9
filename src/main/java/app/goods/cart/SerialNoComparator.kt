/*
 * Sorts goods in ascending order of parsed serialNo. A blank serialNo counts as Double.MAX_VALUE,
 * so "3" comes before a blank one and blanks tie at the end.
 */
package app.goods.cart

import com.bradavia.dianjia.bean.Goods
import app.util.NumberUtils
import app.util.StringUtil

/**
 * 按流水号排序比较器
 * 没有流水号的商品排在最后
 */
class SerialNoComparator<T : Goods?> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val a = if (StringUtil.isBlank(o!!.serialNo)) Double.MAX_VALUE else NumberUtils.parseScaledDouble(o.serialNo)
        val b = if (StringUtil.isBlank(o1!!.serialNo)) Double.MAX_VALUE else NumberUtils.parseScaledDouble(o1.serialNo)
        return compareValues(a, b)
    }
}
