/*
 * Base for item providers of a BaseProviderMultiAdapter. The adapter is held only through a weak
 * reference set by r, so the provider does not keep it alive. As a result, c() returns null before
 * r is called or once the adapter is collected. Subclasses must implement g, h and a, while every
 * other hook defaults to doing nothing or returning false. The click and long-click view id lists
 * are created lazily on first access.
 */
package com.chad.library.adapter.base.provider

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import d.e.a.a.a.i.a
import java.lang.ref.WeakReference

abstract class BaseItemProvider<T> {

    @JvmField
    var a_4: WeakReference<BaseProviderMultiAdapter<T>>? = null

    open fun c(): BaseProviderMultiAdapter<T>? = a_4?.get()

    abstract fun g(): Int

    /**
     * 布局id
     */
    @LayoutRes
    abstract fun h(): Int

    abstract fun a(helper: BaseViewHolder, item: T)

    open fun b(helper: BaseViewHolder, item: T, payloads: List<Any?>) {}

    /**
     * Wraps the view that a.a returns for the parent and the layout id from h(); viewType is not
     * used here.
     */
    open fun m(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(a.a(parent, h()))

    open fun q(viewHolder: BaseViewHolder, position: Int) {}

    open fun o(holder: BaseViewHolder) {}

    open fun p(holder: BaseViewHolder) {}


    open fun j(helper: BaseViewHolder, view: View, item: T, position: Int) {}

    open fun k(helper: BaseViewHolder, view: View, item: T, position: Int): Boolean {
        return false
    }

    open fun l(helper: BaseViewHolder, view: View, item: T, position: Int) {}

    open fun n(helper: BaseViewHolder, view: View, item: T, position: Int): Boolean {
        return false
    }

    /**
     * The lazy initialisation has no synchronisation, so first access must happen on a single
     * thread.
     */
    private val clickViewIds by lazy(LazyThreadSafetyMode.NONE) { arrayListOf<Int>() }

    private val longClickViewIds by lazy(LazyThreadSafetyMode.NONE) { arrayListOf<Int>() }

    fun f(): ArrayList<Int> = clickViewIds

    fun i(): ArrayList<Int> = longClickViewIds

    /**
     * Returns the same list as f(), not a copy, so adding through either one changes both.
     */
    fun d(): ArrayList<Int> = f()

    fun e(): ArrayList<Int> = i()

    fun r(adapter: BaseProviderMultiAdapter<T>) {
        // Replaces any earlier adapter reference.
        a_4 = WeakReference(adapter)
    }

    fun s(context: Context) {
    }
}
