package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * One class covers several payload shapes, marked by the group comments; fields outside the shape
 * received keep their empty or 0.0 default. It has no serialVersionUID, so field changes break
 * older serialized copies.
 */
class PromotionGoods : Serializable {
    var id: String = "" //ID
    var createDate: String = "" //创建时间

    var modifyDate: String = "" //修改时间

    var startDate: String = "" //开始时间

    var endDate: String = "" //结束时间

    var sheetNo: String = "" //单号

    var branchLevel: String = "" //客户级别

    var stockType: String = "" //仓库类型

    var branchNo: String = ""

    var itemNo: String = "" //商品条码

    var price: Double = 0.0 //商品价格

    var itemSize: String = "" //商品尺码

    var discount: Double = 0.0 //折扣(%)

    var promotionType: String = "" //满赠类型

    var buyQty: Double = 0.0 //购买数量

    var week: String = "" //星期

    var limitedQty: Double = 0.0 //限购(天)

    var bindType: String = "" //赠品类型

    var conditionLimit: String = "" //赠品条件限制

    var comFlag: String = "" //优惠比较标识

    //giftList
    var orderedQty: Double = 0.0 //已订购数量
    var orderQty: Double = 0.0 //订购数量
    var orderAmt: Double = 0.0 //订购金额
    var giftNo: String = "" //赠品条码

    var giftQty: Double = 0.0 //获赠数量

    var giftPrice: Double = 0.0 //单价

    //Pro
    var parentItemNoSet: String = "" //满赠组合商品条码

    var giftImgName: String = "" //赠品图片

    var explain: String = "" //规则说明

    var promotionName: String = "" //满赠活动名称

    var filterType: String = "" //商品条码类型

    var filterValue: String = "" //商品条码内容

    var bgType: String = "" //优惠方式

    var mjType: String = "" //优惠方式

    var bonousAmt: Double = 0.0 //优惠结果

    var groupNo: String = "" //赠品唯一号

    var reachVal: Double = 0.0 //达到条件

    var giftListNo: String = "" //赠品单号

    /**
     * The gift total is a String, while giftQty is a Double.
     */
    var giftListQty: String = "" //赠品总数

    var giftName: String = "" //赠品名称

    var giftType: String = ""

    var giftUnitNo: String = "" //赠品计量单位

    /**
     * Only the threshold M is held here; for 满100减10, subMoney is 100.0.
     */
    var subMoney: Double = 0.0 //满M减X：M

    //comAry
    var zkText: String = "" //折扣文字

    var promotionSheetNo: String = "" //满赠单号

    var promotionId: String = "" //满赠ID

    var promotionItemNo: String = "" //商品条码

    var onlinePayFlag: String = ""

    var memo: String = "" //满赠活动内容备注
}
