package com.chad.library.adapter.base

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseItemProvider

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseNodeAdapter: shows a tree flattened into rows,
 * the children of a BaseExpandNode only while it is expanded.
 */
abstract class BaseNodeAdapter : BaseProviderMultiAdapter<BaseNode>() {

    fun addNodeProvider(provider: BaseItemProvider<BaseNode>) = addItemProvider(provider)

    private fun flatten(nodes: Collection<BaseNode>): List<BaseNode> = nodes.flatMap { node ->
        if (node is BaseExpandNode && !node.isExpanded) listOf(node)
        else listOf(node) + flatten(node.childNode.orEmpty())
    }

    /** The roots are given; the rows are the roots with their visible descendants. */
    override fun setList(list: Collection<BaseNode>?) = super.setList(flatten(list.orEmpty()))

    fun collapse(position: Int) {
        val node = data.getOrNull(position) as? BaseExpandNode ?: return
        if (!node.isExpanded) return
        val shown = flatten(node.childNode.orEmpty()).size
        node.isExpanded = false
        repeat(shown) { data.removeAt(position + 1) }
        notifyDataSetChanged()
    }

    fun expand(position: Int) {
        val node = data.getOrNull(position) as? BaseExpandNode ?: return
        if (node.isExpanded) return
        node.isExpanded = true
        data.addAll(position + 1, flatten(node.childNode.orEmpty()))
        notifyDataSetChanged()
    }

    /** Expands the node at [position] and collapses its expanded siblings. */
    fun expandAndCollapseOther(position: Int) {
        val target = data.getOrNull(position) ?: return
        val parent = parentOf(target)
        val siblings = parent?.childNode ?: data.filter { parentOf(it) == null }
        siblings.filter { it !== target && it is BaseExpandNode && it.isExpanded }
            .forEach { collapse(data.indexOf(it)) }
        expand(data.indexOf(target))
    }

    private fun parentOf(node: BaseNode): BaseNode? =
        data.firstOrNull { parent -> parent.childNode.orEmpty().any { it === node } }
}
