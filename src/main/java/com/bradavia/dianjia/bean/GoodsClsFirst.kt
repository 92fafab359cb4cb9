package com.bradavia.dianjia.bean

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 一级分类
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
    var goodsClsSecondList: MutableList<GoodsClsSecond> = ArrayList()

    init {
        isExpanded = false
    }

    /** isExpanded under the name the goods screen uses */
    var expanded: Boolean
        get() = isExpanded
        @JvmName("setExpandedFlag") set(value) {
            isExpanded = value
        }

    /** The category tree shows the second-level classes under this one. */
    override val childNode: MutableList<BaseNode>
        get() = ArrayList<BaseNode>(goodsClsSecondList)
}
