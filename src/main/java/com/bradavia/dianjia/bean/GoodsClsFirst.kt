package com.bradavia.dianjia.bean

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 一级分类, a node of the category tree whose children are its GoodsClsSecond.
 */
class GoodsClsFirst : BaseExpandNode() {
    var clsNo = ""
    var clsName = ""
    var itemClsno = ""
    var itemClsname = ""
    var supplierNo = ""
    var supplierName = ""
    var minDeliveryMomey = ""//起送价
    var customDescription = ""
    var isDisPlay = ""//1:显示
    var sortNo = 0.0
    var goodsClsSecondList: MutableList<BaseNode> = ArrayList()

    /** The node's isExpanded, under the name some callers use. */
    var expanded: Boolean
        get() = isExpanded
        @JvmName("setExpandedFlag") set(value) { isExpanded = value }

    override val childNode: MutableList<BaseNode>
        get() = goodsClsSecondList
}
