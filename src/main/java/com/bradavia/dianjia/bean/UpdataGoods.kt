/*
 * A cart line changed on this device and stored through LitePal until the cart is next loaded.
 */
package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

/**
 * A cart line changed locally and not yet uploaded.
 */
class UpdataGoods : LitePalSupport() {
    var itemNo = ""
    var sourceNo = ""
    var sourceType = ""
    var specType = ""
    var parentItemNo = ""
    var currentPromotionNo = ""
    var createDate = ""
    var realQty = 0.0
    var origPrice = 0.0
    var validPrice = 0.0

    /**
     * Copies the same ten fields that CartSyncPresenter.loadCart sends for each stored row;
     * loadCart adds branchNo itself.
     */
    fun setValue(goods: Goods) {
        itemNo = goods.itemNo
        sourceNo = goods.sourceNo
        sourceType = goods.sourceType
        specType = goods.specType
        parentItemNo = goods.parentItemNo
        currentPromotionNo = goods.currentPromotionNo
        createDate = goods.createDate
        realQty = goods.realQty
        origPrice = goods.origPrice
        validPrice = goods.validPrice
    }
}
