package com.bradavia.dianjia.bean

class BillDetail {
    //购买信息
    var sheetNo=""
    /**
     * Flags are kept as text, so checks must compare against "0" or "1" strings.
     */
    var measureFlag=""//是否称重商品   ０　不称重　１　称重
    var itemNo=""//商品编号
    var itemSubno=""//单品编码
    var itemName=""//商品名称
    var realQty=0.0//	参考数量 (订单中属于实际数量）
    var itemSize=""//规格
    var unitNo=""//单位

    var orgiPrice=0.0//原价 (0不显示原价）
    var StringidPrice=""//参考售价/折后价
    var subAmt=0.0//折扣额
    var validPrice=0.0//售价/售价
    var orgiAmt=0.0//小计 （原单的小计）

    var arrearsImgName=""//铃铛上红点标识
    var branchName=""//该市场名字
    var imgName=""

    var masterMemo=""

}
