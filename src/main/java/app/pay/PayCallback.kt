/*
 * Receives a payment outcome by order number and type, or a message.
 */
package app.pay

interface PayCallback {
    fun onPayResult(orderNo:String, type: Int)
    fun onPayMessage(msg:String)
}
