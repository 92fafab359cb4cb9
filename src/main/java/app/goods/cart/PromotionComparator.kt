/*
 * Comparing the second item's flag against the first item's puts goods with non-blank promotionNos
 * first.
 */
package app.goods.cart

import com.bradavia.dianjia.bean.Goods
import app.util.StringUtil

/**
 * 促销商品优先比较器
 */
class PromotionComparator<T : Goods?> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val a = !StringUtil.isBlank(o1!!.promotionNos)
        val b = !StringUtil.isBlank(o!!.promotionNos)
        return compareValues(a, b)
    }
}
