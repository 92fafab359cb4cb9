package com.bradavia.dianjia.bean

import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 二级分类
 */
class GoodsClsSecond : BaseNode() {
    var clsNo = ""
    var clsName = ""
    var clsParent = ""
    var supplierNo = ""

    override val childNode: MutableList<BaseNode>?
        get() = null
}
