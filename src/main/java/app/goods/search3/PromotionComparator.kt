/*
 * Puts goods with non-blank promotion numbers first. If g1 is promoted and g2 is not,
 * false.compareTo(true) gives -1.
 */
package app.goods.search3

import app.util.StringUtil
import com.bradavia.dianjia.bean.Goods

/**
 * 有促销价的降序排序
 *
 */
class PromotionComparator : Comparator<Goods> {

    override fun compare(g1: Goods, g2: Goods): Int {
        val r2 = !StringUtil.isBlank(g2.getPromotionNos())
        val r1 = !StringUtil.isBlank(g1.getPromotionNos())
        return r2.compareTo(r1)
    }

}
