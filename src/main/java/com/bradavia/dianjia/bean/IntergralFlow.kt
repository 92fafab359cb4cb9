package com.bradavia.dianjia.bean

/**
 * 积分流水
 */
class IntergralFlow {
    var operDes = ""//说明
    var operDate = ""
    var accNum = 0.0//积分变动
}
