/*
 * One balance entry; both amounts are publicly readable but settable only inside this class.
 */
package com.bradavia.dianjia.bean

class BalanceDetail {
    val memo= ""
    val sheetNo=""
    var busiFrozenAmt=0.0//冻结余额/累计消费
        private set
    var busiAmt=0.0//余额
        private set
    val createDate=""
}
