package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * Serializable without a serialVersionUID, so adding, removing or retyping a field changes the
 * computed ID and older serialized copies fail to deserialize.
 */
class Order : Serializable {

    //order
    var codPayAmt:Double =0.0//	COD支付金额
    var couponsAmt:Double =0.0//	券金额
    var czPayAmt:Double =0.0//	钱包支付金额
    var discountAmt:Double =0.0//	折扣金额
    var itemQty:Double=0.0//	总件数
    var onlinePayAmt:Double =0.0//	在线支付金额
    var orgiSheetAmt:Double=0.0//	原始单据金额总和
    var realPayAmt:Double=0.0//	实收-支付金额
    var sheetAmt:Double  =0.0//	原始单据金额总和
    var vouchersAmt:Double =0.0//	代金券金额
    var orderState:String=""//	单据状态
    var onlinePayway:String=""//	在线支付方式
    var payWay:String=""//	付款方式
    var stockType:String=""//	货位类型
    var memo:String=""//	备注
    var branchNo:String=""//	订货店
    var dbranchNo:String=""//	配送店
    var orderNo:String=""//	网上订单编号
    var manager:String=""//	处理人
    var sheetSource:String=""//	订单来源
    var branchTel:String=""
    var branchName:String=""
    var branchRate:String=""
    var address:String=""
    var bossName:String=""
    var appointBranchName:String=""
    var approveFlag:String=""
    var acctFlag:String=""
    var modifyDate:String=""
    var createDate:String=""
    var source:String=""
    var state:String=""
    //appointment
    var outTime:String=""//	预约时间
    /**
     * These three are val: Kotlin code cannot reassign them, so they stay empty unless
     * deserialization fills them.
     */
    val orderMan:String=""//	下单人
    val orderName:String="" //	供应商名称
    val sheetNo:String=""
}
