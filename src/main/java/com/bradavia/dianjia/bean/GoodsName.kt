package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

/**
 * Goods names kept for search suggestions.
 */
class GoodsName : LitePalSupport() {
    var itemName = ""
}
