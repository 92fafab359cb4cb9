package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * Serializable, so every field must stay a serializable type such as String or Double.
 */
class Bill :Serializable{
    var sheetAmt=0.00//总价
    var sheetNo=""//订单号
    var workDate=""//交易时间
    var payStatus=""//支付状态　０未支付　１支付
    var receiptStatus=""//回单状态　０未打印　１打印
    var transNo=""//物流编号
    var branchName=""//客户名称

    var arrearsAmt=0.00//已付

    var branchNo=""//部门编号
    var branchTel=""

}
