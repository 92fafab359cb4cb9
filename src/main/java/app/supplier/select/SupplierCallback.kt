/*
 * Receives the class list and the filtered supplier list that SupplierPresenter delivers to its
 * view.
 */
package app.supplier.select

import com.bradavia.dianjia.bean.Supplier
import com.bradavia.dianjia.bean.SupplierCls

interface SupplierCallback {
    fun showSupplierClasses(supplierClasses: List<SupplierCls>)
    fun showSuppliers(suppliers: MutableList<Supplier>)
}
