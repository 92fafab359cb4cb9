package com.bradavia.dianjia.bean

/**
 * 一级分类
 */
class GoodsClsFirst {
    var clsNo = ""
    var clsName = ""
    var itemClsno = ""
    var itemClsname = ""
    var supplierNo = ""
    var supplierName = ""
    var minDeliveryMomey = ""//起送价
    var customDescription = ""
    var isDisPlay = ""//1:显示
    var sortNo = 0.0
    var expanded = false
    var goodsClsSecondList: MutableList<GoodsClsSecond> = ArrayList()
}
