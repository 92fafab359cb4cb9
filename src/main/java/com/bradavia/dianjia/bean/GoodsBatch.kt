/*
 * One stock batch: sheet number, quantity out, production and effcetDate strings.
 */
package com.bradavia.dianjia.bean

/**
 * 商品批次
 */
class GoodsBatch {
    var sheetNo = ""
    var outQty = 0.0
    var productionDate = ""
    var effcetDate = ""
}
