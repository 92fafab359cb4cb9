/*
 * Rows are plain TextViews in a vertical LinearLayout, with each icon as a left compound drawable,
 * whereas XPopup's AttachListPopupView lists its items in a RecyclerView.
 */
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.AttachPopupView

/** Stand-in for XPopup's AttachListPopupView (Builder.a): a list of texts under the anchor; a tap dismisses and reports it. */
class AttachListPopupView(
    context: Context,
    private val items: Array<String>,
    private val iconIds: IntArray?,
    private val onSelect: (Int, String) -> Unit
) : AttachPopupView(context) {

    override fun createContent(parent: ViewGroup): View {
        val pad = (12 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            items.forEachIndexed { i, text ->
                addView(TextView(context).apply {
                    this.text = text
                    textSize = 15f
                    setTextColor(Color.BLACK)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(pad * 2, pad, pad * 2, pad)
                    if (iconIds != null && i < iconIds.size) {
                        setCompoundDrawablesWithIntrinsicBounds(iconIds[i], 0, 0, 0)
                        compoundDrawablePadding = pad
                    }
                    setOnClickListener {
                        dismiss()
                        onSelect(i, text)
                    }
                })
            }
        }
    }
}
