package com.chad.library.adapter.base.entity.node

/** Stand-in for BaseRecyclerViewAdapterHelper's BaseNode: an item of a tree, with its children. */
abstract class BaseNode {
    abstract val childNode: MutableList<BaseNode>?
}
