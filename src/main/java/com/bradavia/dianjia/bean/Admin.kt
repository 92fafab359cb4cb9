package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

/**
 * Stored through LitePal, so each property is a persisted column.
 */
class Admin:LitePalSupport() {

    var username=""//用户id
    var branchNo=""
    var branchName=""//昵称
    var token=""//　令牌（用来判断是否登录）
    var picHeader=""//　图片网站
    var branchApproveSwitch=""//订单是否审核 (1需要审核)
    var location=""
    var address=""
    var customerTel=""//客服电话
    var transportFee=0.00//运费
    var dbBranchNo=""
    var dbBranchName=""

    }
