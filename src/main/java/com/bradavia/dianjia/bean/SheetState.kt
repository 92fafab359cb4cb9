/*
 * One step of a sheet's status log: time, status and description.
 */
package com.bradavia.dianjia.bean

/**
 * 订单状态记录
 */
class SheetState {
    var createDate = ""
    var status = ""
    var operDesc = ""//操作说明
}
