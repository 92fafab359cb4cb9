/*
 * Finds a row's child views by id and caches each hit in a sparse array. The chained setters
 * return the holder, and getView throws for a missing id.
 */
package com.chad.library.adapter.base.viewholder

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder: a row with cached view look-ups and setters. */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    fun <T : View> getViewOrNull(id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        return (views.get(id) ?: itemView.findViewById<View>(id)?.also { views.put(id, it) }) as T?
    }

    fun <T : View> getView(id: Int): T =
        getViewOrNull(id) ?: throw IllegalStateException("No view found with id $id")

    fun setText(id: Int, value: CharSequence?): BaseViewHolder = apply { getView<TextView>(id).text = value }

    fun setTextColor(id: Int, color: Int): BaseViewHolder = apply { getView<TextView>(id).setTextColor(color) }

    fun setImageResource(id: Int, resId: Int): BaseViewHolder = apply { getView<ImageView>(id).setImageResource(resId) }

    fun setBackgroundColor(id: Int, color: Int): BaseViewHolder = apply { getView<View>(id).setBackgroundColor(color) }

    fun setBackgroundResource(id: Int, resId: Int): BaseViewHolder = apply { getView<View>(id).setBackgroundResource(resId) }

    /** true: INVISIBLE is lifted (VISIBLE); false: INVISIBLE. */
    fun setVisible(id: Int, visible: Boolean): BaseViewHolder =
        apply { getView<View>(id).visibility = if (visible) View.VISIBLE else View.INVISIBLE }

    /** true: GONE; false: VISIBLE. */
    fun setGone(id: Int, gone: Boolean): BaseViewHolder =
        apply { getView<View>(id).visibility = if (gone) View.GONE else View.VISIBLE }
}
