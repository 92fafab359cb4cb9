/*
 * One share: its time as text and the scanned goods shared, serializable whole.
 */
package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * 一次分享的扫码商品
 */
class ShareHistory : Serializable {
    var date = ""//分享时间（毫秒）
    var goodsList: MutableList<ScanGoods> = ArrayList()
}
