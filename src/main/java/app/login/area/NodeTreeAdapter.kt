/*
 * Backs a ListView with the visible nodes of an area tree, kept as one flat list in display order.
 * Expanding a node inserts its children right after it. Collapsing removes the following rows
 * recursively, so descendants always sit right after their ancestor. Rows are indented by tree
 * level, and a click either toggles a branch or passes a leaf to OnNodeClickListener. The list
 * passed in is mutated directly.
 */
package app.login.area

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bradavia.dianjia.mvp.about_login.select_area.Node

class NodeTreeAdapter(context: Context, nodes: MutableList<Node<*>>, listener: NodeTreeAdapter.OnNodeClickListener) : BaseAdapter() {

    private var nodes: MutableList<Node<*>>? = null
    private var context: Context? = null
    private var indent: Int = 0
    private var listener: NodeTreeAdapter.OnNodeClickListener? = null

    init {
        this.context = context
        this.nodes = nodes
        this.listener = listener
        // Ten dp in pixels, rounded: density 2.0 gives 20.5, truncated to 20.
        this.indent = (context.resources.displayMetrics.density * 10 + 0.5f).toInt()
    }

    internal fun toggleExpand(position: Int) {

        val node = nodes!![position]

        if (!node.isLeaf) {

            if (node.isExpand) {

                // Each child and its expanded descendants sit right after position, so removing at
                // position + 1 repeatedly takes them in order. Example: P at 3 has children A
                // (expanded, holding a1 and a2) and B; collapsing A removes a1 and a2 at 5, then A
                // and B are each removed from 4.
                val childrenList = node.childrenList
                val size = childrenList.size
                for (i in 0..size - 1) {

                    val n = childrenList[i]
                    if (n.isExpand) {
                        collapseNode(n, position + 1)

                    }
                    nodes!!.removeAt(position + 1)
                }

            } else {
                nodes!!.addAll(position + 1, node.childrenList)
            }

            node.setIsExpand(!node.isExpand)

            notifyDataSetChanged()

        }

    }

    private fun collapseNode(node: Node<*>, position: Int) {

        // Cleared so the flag matches the rows once they are gone; a stale true would make a later
        // toggle try to remove rows that are not shown.
        node.setIsExpand(false)
        val childrenList = node.childrenList
        val size = childrenList.size
        for (i in 0 until size) {
            val n = childrenList[i]
            if (n.isExpand) {
                collapseNode(n, position + 1)
            }
            nodes!!.removeAt(position + 1)
        }

    }

    override fun getCount(): Int {
        return nodes!!.size
    }

    override fun getItem(position: Int): Any {
        return nodes!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var v: View? = null
        val holder: NodeTreeAdapter.ViewHolder
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(com.bradavia.dianjia.R.layout.item_login_register_area, null)
            holder = NodeTreeAdapter.ViewHolder()
            holder.icon = v!!.findViewById(com.bradavia.dianjia.R.id.id_treeNode_icon)
            holder.label = v.findViewById(com.bradavia.dianjia.R.id.id_treenode_label)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as NodeTreeAdapter.ViewHolder
        }

        val node = this.nodes!![position]
        holder.label!!.text = node.getLabel()
        if (node.icon == -1) {
            holder.icon!!.visibility = View.INVISIBLE
        } else {
            holder.icon!!.visibility = View.VISIBLE
            holder.icon!!.setImageResource(node.icon)
        }

        // Left padding grows with level; for example, level 2 with indent 20 gives 40 px.
        v.setPadding(node.getLevel() * this.indent, this.indent, this.indent, this.indent)
        v.setOnClickListener {
            // position is the one bound here; notifyDataSetChanged rebinds every row, so it stays
            // current after toggles.
            if (node.childrenList.size > 0) {
                toggleExpand(position)
            } else {
                listener!!.onNodeClick(node)
            }
        }

        return v
    }

    class ViewHolder {

        internal var icon: ImageView? = null
        internal var label: TextView? = null
    }

    interface OnNodeClickListener {
        fun onNodeClick(node: Node<*>)
    }
}
