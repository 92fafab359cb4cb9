/*
 * Receives a bill's detail rows from BillDetailPresenter after every request outcome.
 */
package app.bill.detail

import com.bradavia.dianjia.bean.BillDetail

interface BillDetailView {
    fun showDetails(details: List<BillDetail>)
}
