package com.bradavia.dianjia.bean

class PopupHome {
    var popupType: String = ""  //弹窗类型  image为普通广告弹窗  coupon为领券弹窗
    var picUrl: String = "" //图片地址
    var batchNo: String = "" //优惠券批号
    /**
     * Width and height stay 0.0 when the source leaves them out.
     */
    var width: Double = 0.0
    var height: Double = 0.0
}
