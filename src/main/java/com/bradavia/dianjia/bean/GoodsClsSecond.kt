package com.bradavia.dianjia.bean

/**
 * 二级分类
 */
class GoodsClsSecond {
    var clsNo = ""
    var clsName = ""
    var clsParent = ""
    var supplierNo = ""
}
