// Stand-in for the Alipay SDK's PayTask (com.alipay): the real one opens the Alipay app or its
// web flow to take a payment. Nothing is paid here: every payment answers as cancelled
// (resultStatus 6001), never as paid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        hashMapOf("resultStatus" to "6001", "result" to "", "memo" to "payment cancelled: no Alipay here")
}
