/*
 * Serializable recharge entry: strings default empty, amounts zero, with a selection flag.
 */
package com.bradavia.dianjia.bean

import java.io.Serializable

class Recharge : Serializable {
    var isSelect = false
    var id = ""
    var createDate = ""
    var modifyDate = ""
    var dcBranchNo = ""
    var status = ""
    var rechargeAmt = 0.0
    var payAmt = 0.0
}
