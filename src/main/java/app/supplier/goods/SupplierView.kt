/*
 * Screen contract for the supplier goods page: loading state, supplier details (null when the
 * lookup parse fails), categories and goods.
 */
package app.supplier.goods

import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.Supplier

interface SupplierView {

    fun showLoading()
    fun hideLoading()

    fun showSupplier(s: Supplier?)
    fun showClsFirst(data: MutableList<GoodsClsFirst>)
    fun showGoods(data: MutableList<Goods>)

}
