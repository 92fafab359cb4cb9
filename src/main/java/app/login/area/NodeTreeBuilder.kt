/*
 * Links a flat list of nodes into trees by testing each pair once, in both directions, with parent
 * and child. It then returns only the root nodes and sets each node's icon.
 */
package app.login.area

import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.select_area.Node

object NodeTreeBuilder {

    fun buildTree(nodeList: MutableList<Node<*>>): MutableList<Node<*>> {

        val rootNodes = ArrayList<Node<*>>()

        val s = nodeList.size

        for (i in 0..s-1) {
            val start = nodeList[i]

            for (j in  i + 1..s-1)
            {
                val end = nodeList[j]
                if (start.parent(end)) {
                    start.childrenList.add(end)
                    end.parent = start
                } else if (start.child(end)) {
                    end.childrenList.add(start)
                    start.parent = end
                }
            }
        }

        for (i in 0..s-1) {
            val n = nodeList[i]
            if (n.isRoot) {
                rootNodes.add(n)
            }
            // Runs after linking, so children are already attached when the icon is chosen.
            updateIcon(n)
        }

        // Empties the caller's list; the nodes stay reachable through the returned roots.
        nodeList.clear()
        return rootNodes
    }

    private fun updateIcon(node: Node<*>) {
        if (node.isLeaf ) {
            // -1 means the node shows no icon
            node.icon = -1
        }else if (node.isExpand) {
            node.icon = R.mipmap.collapse
        } else {
            node.icon = R.mipmap.expand
        }

    }
}
