package com.bradavia.dianjia.bean

/**
 * 优惠券
 */
class Coupon {
    var id = ""
    var couponsNo = ""//券码
    var status = ""
    var subAmt = 0.0//优惠金额
    var limitAmt = 0.0//满多少可用
    var startDate = ""
    var endDate = ""
    var bundling = ""
    var filterType = ""//适用范围 空:全场 0:商品 1:类别 2:品牌
    var filterDatas = ""//JSON数组
    var instructions = ""//使用说明
    var isChecked = false
}
