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
     * True when the given node is this node's parent; a null node throws.
     */
    override fun child(node: Node<*>?): Boolean = branchClsparent == node!!.id

    /**
     * True when this node is the given node's parent; a null node throws.
     */
    override fun parent(node: Node<*>?): Boolean = branchClsno == node!!.parentId
}
