/*
 * Flags goods whose stockQty is below minSupplyQty or whose fillState is "1", and unflagged goods
 * sort first. For example, stock 2 with a minimum of 5 goes after.
 */
package app.goods.cart

import com.bradavia.dianjia.bean.Goods

// ==================== 比较器（用于排序） ====================

/**
 * 库存优先比较器
 * 库存低于起订量或 fillState 为 "1" 的商品排在后面
 */
class StockPriorityComparator<T : Goods?> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val a = (o!!.stockQty < o.minSupplyQty || "1" == o.fillState)
        val b = (o1!!.stockQty < o1.minSupplyQty || "1" == o1.fillState)
        return compareValues(a, b)
    }
}
