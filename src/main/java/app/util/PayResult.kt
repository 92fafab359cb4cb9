package app.util

/** The result map of an Alipay payment (payV2). */
class PayResult(map: Map<String, String>) {
    val resultStatus = map["resultStatus"]
    val resultInfo = map["result"]
}
