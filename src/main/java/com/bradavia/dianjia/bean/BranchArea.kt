package com.bradavia.dianjia.bean

import com.bradavia.dianjia.mvp.about_login.select_area.Node

class BranchArea: Node<String>() {
    var branchClsno=""
    var branchClsparent=""//　父类编号
    var branchClsname=""

    override fun getId(): String = branchClsno

    override fun getParentId(): String = branchClsparent

    override fun getLabel(): String = branchClsname

    /**
     * True when the given node is this node's parent.
     */
    override fun child(node: Node<*>): Boolean = branchClsparent == node.getId()

    /**
     * True when this node is the given node's parent.
     */
    override fun parent(node: Node<*>): Boolean = branchClsno == node.getParentId()
}
