package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseProviderMultiAdapter: rows of several types,
 * each created and bound by the project's BaseItemProvider registered for it (called by that
 * file's obfuscated member names: g type, h layout, m create, q created, a/b bind, l/n click,
 * j/k child click, f/i child view ids, o/p attach/detach, r/s adapter and context).
 */
abstract class BaseProviderMultiAdapter<T>(data: MutableList<T>? = null) :
    BaseQuickAdapter<T, BaseViewHolder>(0, data) {

    private val providers = SparseArray<BaseItemProvider<T>>()

    /** The row type of data[position]: the g() of the provider that shows it. */
    protected abstract fun getItemType(data: List<T>, position: Int): Int

    open fun addItemProvider(provider: BaseItemProvider<T>) {
        provider.r(this)
        providers.put(provider.g(), provider)
    }

    private fun provider(viewType: Int) =
        providers.get(viewType) ?: throw IllegalStateException("No item provider for view type $viewType")

    override fun getDefItemViewType(position: Int) = getItemType(data, position)

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val provider = provider(viewType)
        provider.s(parent.context)
        val holder = provider.m(parent, viewType)
        provider.q(holder, viewType)
        fun position(): Int? = holder.adapterPosition.takeIf { it >= 0 && it < data.size }
        holder.itemView.setOnLongClickListener { v ->
            position()?.let { provider.n(holder, v, data[it], it) } ?: false
        }
        for (id in provider.f()) holder.getViewOrNull<View>(id)?.setOnClickListener { v ->
            position()?.let { provider.j(holder, v, data[it], it) }
        }
        for (id in provider.i()) holder.getViewOrNull<View>(id)?.setOnLongClickListener { v ->
            position()?.let { provider.k(holder, v, data[it], it) } ?: false
        }
        return holder
    }

    override fun onItemClick(holder: BaseViewHolder, v: View, position: Int) {
        provider(holder.itemViewType).l(holder, v, data[position], position)
        super.onItemClick(holder, v, position)
    }

    override fun convert(holder: BaseViewHolder, item: T) = provider(holder.itemViewType).a(holder, item)

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty() || providers.get(holder.itemViewType) == null) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            provider(holder.itemViewType).b(holder, getItem(position), payloads)
        }
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        providers.get(holder.itemViewType)?.o(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        providers.get(holder.itemViewType)?.p(holder)
    }
}
