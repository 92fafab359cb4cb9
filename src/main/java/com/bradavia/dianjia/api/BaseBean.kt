/*
 * Response envelope for API calls, where the string code decides the outcome: succeed() is true
 * only for "0", and loginOut() is true for "-2", "-3" or "2".
 */
package com.bradavia.dianjia.api

class BaseBean {
    var msg: String = "" //返回信息
    var code:String=""
    var data:Any ?= null
    var result:Any?=null

    var other:String = ""

    var fail:String = ""


    var success:String = ""//能下单
    var notSuccess:String = ""//不能下单

    var title:String = ""
    var price:String = ""
    fun loginOut(): Boolean {
        return "-2" == code || "-3" == code || "2" == code
    }//退出登录处理

    fun succeed() = "0" == code//请求成功标准

    /**
     * Prints only msg, data and code; the other fields are left out.
     */
    override fun toString(): String {
        return "{" +
                "msg='" + msg + '\''.toString() + ", " +
                "data=" + data + ", " +
                "code='" + code + '\''.toString() + "}"
    }
}
