package d.h.a.d

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * GroupedRecyclerViewAdapter's BaseViewHolder under its obfuscated names: a = get (cached
 * findViewById), b setBackgroundColor, c setImageResource, d setText, e setTextColor, f visibility.
 */
class a(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    fun <T : View> a(id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return (views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T
    }

    fun b(id: Int, color: Int) = a<View>(id).setBackgroundColor(color)

    fun c(id: Int, resId: Int) = a<ImageView>(id).setImageResource(resId)

    fun d(id: Int, text: CharSequence?) {
        a<TextView>(id).text = text
    }

    fun e(id: Int, color: Int) = a<TextView>(id).setTextColor(color)

    fun f(id: Int, visibility: Int) {
        a<View>(id).visibility = visibility
    }
}
