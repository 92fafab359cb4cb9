/*
 * BillListPresenter may call getView, then calls hideLoading and showBills on every outcome.
 */
package app.bill.list

import com.bradavia.dianjia.bean.Bill

interface BillListView {
    fun getView()
    fun hideLoading()
    fun showBills(bills: List<Bill>)
}
