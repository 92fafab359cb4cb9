/*
 * Receives the figures that StatsPresenter loads, one method per request; the two count methods
 * are also called with 0 when loading fails.
 */
package app.home.summary

interface StatsView {
    fun showContact(name: String, phone: String)
    fun showDcBranchCount(count: Int)
    fun showReceiveCount(count: Int)
    fun showCoupons(couponsCount: Int, vouchersCount: Int)
    fun showOrderCounts(unpay: Int, unreceive: Int, finished: Int, canceled: Int)
    fun showAmounts(diAmt: Double, doAmt: Double, drAmt: Double, memo: String)
}
