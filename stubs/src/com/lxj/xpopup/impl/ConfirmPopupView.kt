package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView

/**
 * Stand-in for XPopup's ConfirmPopupView (Builder.c): title, content, a cancel button (unless
 * hidden) and a confirm button; either button dismisses the popup and then calls its listener.
 */
class ConfirmPopupView(
    context: Context,
    private val title: CharSequence?,
    private val content: CharSequence?,
    private val cancelText: CharSequence?,
    private val confirmText: CharSequence?,
    private val onConfirm: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
    private val hideCancel: Boolean
) : CenterPopupView(context) {

    override fun createContent(parent: ViewGroup): View {
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = pad / 2f
            }
            if (!title.isNullOrEmpty()) addView(TextView(context).apply {
                text = title
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2))
            // The content line is added even when content is null or empty, whereas XPopup's
            // ConfirmPopupView hides it then.
            addView(TextView(context).apply {
                text = content
                textSize = 15f
                setTextColor(0xFF666666.toInt())
                setPadding(0, pad, 0, pad)
            })
            val buttons = LinearLayout(context).apply { gravity = Gravity.END }
            // Both buttons dismiss first and then call their listener, whereas XPopup's
            // ConfirmPopupView calls the listener first and then dismisses.
            if (!hideCancel) buttons.addView(button(cancelText ?: "取消", 0xFF666666.toInt(), pad) {
                dismiss()
                onCancel?.invoke()
            })
            buttons.addView(button(confirmText ?: "确定", 0xFF1E88E5.toInt(), pad) {
                dismiss()
                onConfirm?.invoke()
            })
            addView(buttons, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun button(label: CharSequence, color: Int, pad: Int, click: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 15f
        setTextColor(color)
        setPadding(pad, pad / 2, pad, pad / 2)
        setOnClickListener { click() }
    }
}
