/*
 * Persisted cart selection key; setValues copies the item number, source number and source type
 * from a Goods.
 */
package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

class CartSelect:LitePalSupport() {
    var itemNo=""//商品编号
    var sourceNo=""//来源编号
    var sourceType=""//来源类型

    fun setValues(goods: Goods){
        itemNo=goods.itemNo
        sourceNo=goods.sourceNo
        sourceType=goods.sourceType
    }
}
