/*
 * Groups cart goods under one promotion sheet, source and source type.
 */
package com.bradavia.dianjia.bean

/**
 * 同一促销单的购物车商品
 */
class GoodsPromotionGroup {
    var promotionSheetNo = ""//促销单号
    var sourceNo = ""
    var sourceType = ""
    var goodsList: MutableList<Goods> = ArrayList()
}
