/*
 * What the invoice-header presenter calls: a loading overlay and the list to show.
 */
package app.mvp.mine.receipt

import com.bradavia.dianjia.bean.Receipt

/**
 * 发票抬头界面
 */
interface ReceiptView {
    fun showLoadingView(text: String)
    fun hideLoadingView()
    fun showReceipts(receiptList: List<Receipt>)
}
