package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter: a list adapter over `data` that
 * binds each item with convert() (or K(), its obfuscated name), shows an empty view while the list
 * is empty and footer views after the items. One-letter members are the obfuscated names the app
 * also calls (d.e.a.a.a.b is this class).
 */
abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(
    @LayoutRes private val layoutResId: Int,
    data: List<T>? = null
) : RecyclerView.Adapter<VH>() {

    @Suppress("UNCHECKED_CAST")
    var data: MutableList<T> = (data as? MutableList<T>) ?: data.orEmpty().toMutableList()
        internal set

    private var recyclerView: RecyclerView? = null
    private var emptyLayout: FrameLayout? = null
    private var footerLayout: LinearLayout? = null
    private var onItemClickListener: OnItemClickListener? = null

    val context: Context
        get() = recyclerView!!.context

    /** Binds one row. */
    protected open fun convert(holder: VH, item: T) = K(holder, item)

    /** convert() under its obfuscated name. */
    protected open fun K(holder: VH, item: T) {}

    protected open fun getDefItemViewType(position: Int): Int = 0

    protected open fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): VH =
        createBaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))

    @Suppress("UNCHECKED_CAST")
    protected fun createBaseViewHolder(view: View): VH = BaseViewHolder(view) as VH

    fun getItem(position: Int): T = data[position]

    private fun hasEmptyView() = emptyLayout != null && data.isEmpty()

    fun hasFooterLayout() = (footerLayout?.childCount ?: 0) > 0

    override fun getItemCount(): Int =
        if (hasEmptyView()) 1 else data.size + if (hasFooterLayout()) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        hasEmptyView() -> EMPTY_VIEW
        position >= data.size -> FOOTER_VIEW
        else -> getDefItemViewType(position)
    }

    private fun isFixedViewType(type: Int) = type == EMPTY_VIEW || type == FOOTER_VIEW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val fixed = when (viewType) {
            EMPTY_VIEW -> emptyLayout
            FOOTER_VIEW -> footerLayout
            else -> null
        }
        if (fixed != null) {
            (fixed.parent as? ViewGroup)?.removeView(fixed)
            return createBaseViewHolder(fixed)
        }
        val holder = onCreateDefViewHolder(parent, viewType)
        holder.itemView.setOnClickListener { v ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(holder, v, position)
        }
        return holder
    }

    protected open fun onItemClick(holder: VH, v: View, position: Int) {
        onItemClickListener?.onItemClick(this, v, position)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (!isFixedViewType(holder.itemViewType)) convert(holder, getItem(position))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            val inner = manager.spanSizeLookup
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    if (isFixedViewType(getItemViewType(position))) manager.spanCount else inner.getSpanSize(position)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /** Shown in place of the rows while the list is empty. */
    fun setEmptyView(emptyView: View) {
        val layout = emptyLayout ?: FrameLayout(emptyView.context).also {
            it.layoutParams = RecyclerView.LayoutParams(-1, -1)
            emptyLayout = it
        }
        layout.removeAllViews()
        (emptyView.parent as? ViewGroup)?.removeView(emptyView)
        layout.addView(emptyView)
        notifyDataSetChanged()
    }

    fun t0(emptyView: View) = setEmptyView(emptyView)

    fun addFooterView(view: View): Int {
        val layout = footerLayout ?: LinearLayout(view.context).also {
            it.orientation = LinearLayout.VERTICAL
            it.layoutParams = RecyclerView.LayoutParams(-1, -2)
            footerLayout = it
        }
        (view.parent as? ViewGroup)?.removeView(view)
        layout.addView(view)
        notifyDataSetChanged()
        return layout.childCount - 1
    }

    fun G(view: View): Int = addFooterView(view)

    /** Replaces the items with a copy of [list]. */
    open fun setList(list: Collection<T>?) {
        // This stub swaps in a new ArrayList, so a list handed to setNewInstance stops being the
        // adapter's data. The library instead clears and refills its current list.
        if (list !== data) data = ArrayList(list.orEmpty())
        notifyDataSetChanged()
    }

    fun v0(list: Collection<T>?) = setList(list)

    /** Makes [list] itself the adapter's data. */
    open fun setNewInstance(list: MutableList<T>?) {
        data = list ?: ArrayList()
        notifyDataSetChanged()
    }

    fun setNewData(list: MutableList<T>?) = setNewInstance(list)

    fun s0(list: MutableList<T>?) = setNewInstance(list)

    fun w0(list: MutableList<T>?) = setNewInstance(list)

    fun addData(item: T) {
        // Every change in this stub redraws the whole list with notifyDataSetChanged, where the
        // library sends item inserted and removed notices.
        data.add(item)
        notifyDataSetChanged()
    }

    fun addData(items: Collection<T>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun remove(item: T) {
        val index = data.indexOf(item)
        if (index >= 0) removeAt(index)
    }

    fun q0(item: T) = remove(item)

    fun removeAt(position: Int) {
        // A position past the end throws here; the library's removeAt returns without change.
        data.removeAt(position)
        notifyDataSetChanged()
    }

    fun r0(position: Int) = removeAt(position)

    fun S(): MutableList<T> = data

    fun R(): Context = context

    fun j() = notifyDataSetChanged()

    fun k(position: Int) = notifyItemChanged(position)

    companion object {
        const val EMPTY_VIEW = 0x10000555
        const val FOOTER_VIEW = 0x10000333
    }
}
