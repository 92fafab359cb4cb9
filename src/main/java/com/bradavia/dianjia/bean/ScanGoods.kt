/*
 * A scanned goods record that LitePal can store, and Serializable so a ShareHistory holding a list
 * of them can be serialized.
 */
package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport
import java.io.Serializable

/**
 * 扫码记录的商品
 */
class ScanGoods : LitePalSupport(), Serializable {
    var itemId = ""
    var itemSubno = ""
    var itemName = ""
    var salePrice = 0.0
    var unit = ""
    var realQty = 0.0
    var date = ""
}
