package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * 订单/退货单 (order or return sheet)
 */
class Sheet : Serializable {
    var sheetNo = ""//单号
    var transNo = ""//单据类型 YH/ZC
    var supplierNo = ""
    var supcustName = ""//供应商名称
    var supTel = ""//供应商电话
    var orderName = ""//下单人
    var yhBranchName = ""
    var supplyFlag = ""//单据状态
    var approveFlag = ""
    var acctFlag = ""
    var payWay = ""//付款方式
    var onlinePayway = ""//在线支付方式
    var sheetSource = ""//订单来源
    var stockType = ""//货位类型
    var operType = ""
    var refundState = ""
    var memo = ""//备注
    var doSheetNo = ""
    var createDate = ""
    var minDeliveryMomey = 0.0
    var onlinePayAmt = 0.0//在线支付金额
    var codPayAmt = 0.0//COD支付金额
    var czPayAmt = 0.0//钱包支付金额
    var orgiSheetAmt = 0.0//原始单据金额
    var realPayAmt = 0.0//实付金额
    var realSheetAmt = 0.0
    var vouchersAmt = 0.0//代金券金额
    var couponsAmt = 0.0//券金额
    var discountAmt = 0.0//折扣金额
    var transportFee = 0.0//运费
    var doAmt = 0.0
    var differenceAmt = 0.0
    var sheetQty = 0.0//总件数
    var sheetAmt = 0.0
    var details: MutableList<Goods> = ArrayList()//商品明细
}
