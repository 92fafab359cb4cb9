package app.recharge

/**
 * Result of paying an order again: code 1 paid (data is the sheet number), otherwise data is the
 * message to show.
 */
interface PayResultCallback {
    fun onPayResult(code: Int, amount: Double, data: String)
}
