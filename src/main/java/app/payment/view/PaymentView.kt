package app.payment.view

/**
 * 结算界面: what PayPresenter asks of PayAct.
 */
interface PaymentView {
    fun showBackCartDialog(msg: String)
    fun showError(text: String)
    fun showLoading()
    fun hideLoading()
    fun onRetry()
    fun onPayResult(type: Int, payAmt: Double, data: String)
}
