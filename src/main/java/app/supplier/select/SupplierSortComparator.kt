package app.supplier.select

import com.bradavia.dianjia.bean.Supplier

// Orders suppliers by sortNum, highest first
class SupplierSortComparator<T> : Comparator<T> {
    /**
     * Second is compared with first to reverse the order; any non-Supplier element throws
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int {
        return compareValues((second as Supplier).sortNum, (first as Supplier).sortNum)
    }
}
