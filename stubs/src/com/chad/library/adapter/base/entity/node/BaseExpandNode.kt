package com.chad.library.adapter.base.entity.node

/** Stand-in for BaseRecyclerViewAdapterHelper's BaseExpandNode: a tree item whose children show only while expanded. */
abstract class BaseExpandNode : BaseNode() {
    open var isExpanded: Boolean = true
}
