package com.bigkoo.pickerview.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import java.util.Calendar

/**
 * Stand-in for Android-PickerView's TimePickerView: a panel over the bottom of the activity with a
 * wheel (NumberPicker) for each field the builder's type enables; confirm hands the picked time,
 * kept within the builder's range, to the listener. t() is show() under its obfuscated name.
 */
class TimePickerView(private val options: TimePickerBuilder) {
    private val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    private var root: FrameLayout? = null

    private fun activity(): Activity? {
        var c: Context? = options.context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    fun show() {
        val activity = activity() ?: return
        if (root?.parent != null) return
        val context = activity
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        val calendar = (options.date?.clone() as Calendar?) ?: Calendar.getInstance()
        val wheels = arrayOfNulls<NumberPicker>(6)
        fun dayMax() = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val row = LinearLayout(context).apply { gravity = Gravity.CENTER }
        for (i in 0 until 6) {
            if (!options.type.getOrElse(i) { false }) continue
            val (min, max) = when (i) {
                // Only the year wheel is bounded by the builder's range here; months, days and
                // times keep their full span and the time is clamped on confirm. The library
                // narrows each wheel at the range's ends.
                0 -> (options.start?.get(Calendar.YEAR) ?: 1900) to (options.end?.get(Calendar.YEAR) ?: 2100)
                1 -> 1 to 12
                2 -> 1 to dayMax()
                3 -> 0 to 23
                else -> 0 to 59
            }
            val value = calendar.get(fields[i]) + if (i == 1) 1 else 0
            wheels[i] = NumberPicker(context).apply {
                minValue = min
                maxValue = max
                this.value = value.coerceIn(min, max)
                wrapSelectorWheel = options.cyclic
                setOnValueChangedListener { _, _, v ->
                    if (i < 2) {
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        calendar.set(Calendar.DAY_OF_MONTH, 1)
                        calendar.set(fields[i], v - if (i == 1) 1 else 0)
                        calendar.set(Calendar.DAY_OF_MONTH, day.coerceAtMost(dayMax()))
                        wheels[2]?.maxValue = dayMax()
                        wheels[2]?.value = calendar.get(Calendar.DAY_OF_MONTH)
                    } else {
                        calendar.set(fields[i], v)
                    }
                }
            }
            row.addView(wheels[i])
            row.addView(TextView(context).apply { text = options.labels[i] })
        }

        fun button(label: String, color: Int, click: (View) -> Unit) = TextView(context).apply {
            text = label
            setTextColor(color)
            setPadding(pad, pad, pad, pad)
            setOnClickListener { click(it) }
        }
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(options.cancelText, options.cancelColor) { dismiss() })
            addView(TextView(context).apply {
                text = options.title
                setTextColor(options.titleColor)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button(options.submitText, options.submitColor) {
                var time = calendar.timeInMillis
                options.start?.let { time = maxOf(time, it.timeInMillis) }
                options.end?.let { time = minOf(time, it.timeInMillis) }
                dismiss()
                options.listener.onTimeSelect(java.util.Date(time), it)
            })
        }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(bar, LinearLayout.LayoutParams(-1, -2))
            addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        val frame = FrameLayout(context).apply {
            setBackgroundColor(0x7F000000)
            setOnClickListener { if (options.outSideCancelable) dismiss() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        root = frame
        activity.findViewById<ViewGroup>(android.R.id.content)?.addView(frame, -1, -1)
    }

    fun t() = show()

    fun dismiss() {
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
