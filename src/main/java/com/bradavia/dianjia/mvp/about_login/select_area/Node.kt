package com.bradavia.dianjia.mvp.about_login.select_area

import com.bradavia.dianjia.R
import java.io.Serializable

abstract class Node<T> : Serializable {

  /**
   * 操作按钮图标
   */
  var icon: Int = 0
  /**
   * 是否展开
   */
  var isExpand: Boolean = false
  /**
   * 父节点
   */
  var parent: Node<*>? = null
  /**
   * 子节点集合
   */
  var childrenList: MutableList<Node<*>> = ArrayList()
  private var level = -1


  /**
   * 获取节点的级别，根节点为第1级
   * @return int 级别
   */
  fun getLevel(): Int {
    var level = level
    return if (level == -1) {
      if (parent == null) 1 else 1 + parent!!.getLevel()
    } else level

  }

  /**
   * 获得id
   */
  abstract fun getId(): T

  /**
   * 获得label
   */
  abstract fun getLabel(): String

  /**
   * 获得父节点id
   */
  abstract fun getParentId(): T

  /**
   * 是否为叶子节点
   * @return 是叶子节点返回true，否则返回false
   */
  val isLeaf: Boolean
    get() = childrenList.isEmpty()

  /**
   * 是否为根节点
   * @return 根节点返回true，否则返回false
   */
  val isRoot: Boolean
    get() = parent == null

  /**
   * 判定是否为父节点
   * @param node 结点
   * @return ture为是，false为不是
   */
  abstract fun parent(node: Node<*>): Boolean

  /**
   * 判定是否为子节点
   * @param node 结点
   * @return ture为是，false为不是
   */
  abstract fun child(node: Node<*>): Boolean

  /**
   * 设置展开状态及节点图标
   * @param isExpand 是否展开
   */
  fun setIsExpand(isExpand: Boolean) {
    this.isExpand = isExpand
    this.icon = if (isExpand) R.mipmap.collapse else R.mipmap.expand
  }

}
