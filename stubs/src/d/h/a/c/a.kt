/*
 * Positions are worked out again on every call by walking the groups through the subclass's R, N,
 * c0 and b0, so they follow the data at once, whereas GroupedRecyclerViewAdapter keeps a cached
 * structure. Group and child removals (m0, h0) rebind everything with notifyDataSetChanged rather
 * than posting ranged removals as the library does.
 */
package d.h.a.c

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * GroupedRecyclerViewAdapter under its obfuscated names: rows are groups, each an optional
 * header, its children and an optional footer, or an empty view when there is nothing and r0(true)
 * asked for it. Subclasses give R group count, N children count, c0/b0 has header/footer,
 * T/K/P header/child/footer layout, q0/o0/p0 bind them, O the empty view.
 */
abstract class a(context: Context) : RecyclerView.Adapter<d.h.a.d.a>() {
    /** mContext */
    protected val f: Context = context
    /**
     * When there is nothing to show, the empty view defaults to a blank FrameLayout from O,
     * whereas the library inflates its own default empty layout.
     */
    private var showEmpty = false

    abstract fun R(): Int
    abstract fun N(groupPosition: Int): Int
    abstract fun c0(groupPosition: Int): Boolean
    abstract fun b0(groupPosition: Int): Boolean
    abstract fun T(viewType: Int): Int
    abstract fun P(viewType: Int): Int
    abstract fun K(viewType: Int): Int
    abstract fun q0(holder: d.h.a.d.a, groupPosition: Int)
    abstract fun p0(holder: d.h.a.d.a, groupPosition: Int)
    abstract fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int)

    /** getEmptyView */
    open fun O(parent: ViewGroup): View = FrameLayout(parent.context)

    private fun groupSize(group: Int) = (if (c0(group)) 1 else 0) + N(group) + (if (b0(group)) 1 else 0)

    private fun groupStart(group: Int) = (0 until group).sumOf { groupSize(it) }

    private fun itemsCount() = (0 until R()).sumOf { groupSize(it) }

    private fun isEmptyShown() = showEmpty && itemsCount() == 0

    /** (view type, group, child) of an adapter position */
    private fun locate(position: Int): Triple<Int, Int, Int> {
        var start = 0
        for (group in 0 until R()) {
            var p = position - start
            if (p < groupSize(group)) {
                if (c0(group)) {
                    if (p == 0) return Triple(TYPE_HEADER, group, -1)
                    p--
                }
                return if (p < N(group)) Triple(TYPE_CHILD, group, p) else Triple(TYPE_FOOTER, group, -1)
            }
            start += groupSize(group)
        }
        return Triple(TYPE_EMPTY, -1, -1)
    }

    internal fun isChild(position: Int) = !isEmptyShown() && locate(position).first == TYPE_CHILD

    override fun getItemCount() = if (isEmptyShown()) 1 else itemsCount()

    override fun getItemViewType(position: Int) = if (isEmptyShown()) TYPE_EMPTY else locate(position).first

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): d.h.a.d.a {
        if (viewType == TYPE_EMPTY) return d.h.a.d.a(O(parent))
        val layout = when (viewType) {
            TYPE_HEADER -> T(viewType)
            TYPE_FOOTER -> P(viewType)
            else -> K(viewType)
        }
        return d.h.a.d.a(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: d.h.a.d.a, position: Int) {
        if (isEmptyShown()) return
        val (type, group, child) = locate(position)
        when (type) {
            TYPE_HEADER -> q0(holder, group)
            TYPE_FOOTER -> p0(holder, group)
            TYPE_CHILD -> o0(holder, group, child)
        }
    }

    /** showEmptyView */
    fun r0(show: Boolean) {
        showEmpty = show
        notifyDataSetChanged()
    }

    /** notifyDataSetChanged */
    fun j() = notifyDataSetChanged()

    /** notifyItemChanged */
    fun k(position: Int) = notifyItemChanged(position)

    /** notifyGroupChanged */
    fun l0(groupPosition: Int) {
        if (groupPosition in 0 until R()) notifyItemRangeChanged(groupStart(groupPosition), groupSize(groupPosition))
    }

    /** notifyGroupRemoved (the group is already gone from the data) */
    fun m0(groupPosition: Int) = notifyDataSetChanged()

    /** notifyChildRemoved (the child is already gone from the data) */
    fun h0(groupPosition: Int, childPosition: Int) = notifyDataSetChanged()

    /** notifyChildChanged */
    fun g0(groupPosition: Int, childPosition: Int) {
        if (groupPosition in 0 until R() && childPosition in 0 until N(groupPosition)) {
            notifyItemChanged(groupStart(groupPosition) + (if (c0(groupPosition)) 1 else 0) + childPosition)
        }
    }

    /** notifyChildrenChanged */
    fun i0(groupPosition: Int) {
        if (groupPosition in 0 until R()) {
            notifyItemRangeChanged(groupStart(groupPosition) + (if (c0(groupPosition)) 1 else 0), N(groupPosition))
        }
    }

    /** notifyFooterChanged */
    fun k0(groupPosition: Int) {
        if (groupPosition in 0 until R() && b0(groupPosition)) {
            notifyItemChanged(groupStart(groupPosition) + groupSize(groupPosition) - 1)
        }
    }

    /** notifyHeaderChanged */
    fun n0(groupPosition: Int) {
        if (groupPosition in 0 until R() && c0(groupPosition)) notifyItemChanged(groupStart(groupPosition))
    }

    private companion object {
        const val TYPE_HEADER = 1
        const val TYPE_FOOTER = 2
        const val TYPE_CHILD = 3
        const val TYPE_EMPTY = 4
    }
}
