package com.bradavia.dianjia.bean

import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 二级分类, a leaf of the category tree.
 */
class GoodsClsSecond : BaseNode() {
    var clsNo = ""
    var clsName = ""
    var clsParent = ""
    var supplierNo = ""

    override val childNode: MutableList<BaseNode>?
        get() = null
}
