package com.bradavia.dianjia.bean

/**
 * Unlike Order, this class is not Serializable, so it cannot be passed as a Serializable extra.
 */
class OrderRecord {
    var product_name:String="" //商品名字

    var sale_price :String="" //讲单一价格

    var specifications:String="" //规格

    var sup_name:String="" //供应商名字

    var add_date:String="" //下单时间
}
