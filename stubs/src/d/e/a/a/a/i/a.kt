package d.e.a.a.a.i

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** BaseRecyclerViewAdapterHelper's AdapterUtils under its obfuscated name. */
object a {
    /** The row view of [layoutResId] for [parent], not attached. */
    @JvmStatic
    fun a(parent: ViewGroup, layoutResId: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
}
