package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView

/** Stand-in for XPopup's LoadingPopupView: a spinner with an optional message (Builder.i). */
class LoadingPopupView(context: Context, private val title: CharSequence?) : CenterPopupView(context) {

    /**
     * The message is fixed at construction, whereas XPopup's LoadingPopupView can change it later
     * with setTitle, which this stub lacks.
     */
    override fun createContent(parent: ViewGroup): View {
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(0xCC333333.toInt())
                cornerRadius = pad / 2f
            }
            addView(ProgressBar(context))
            if (!title.isNullOrEmpty()) {
                addView(TextView(context).apply {
                    text = title
                    setTextColor(Color.WHITE)
                    setPadding(0, pad / 2, 0, 0)
                })
            }
        }
    }
}
