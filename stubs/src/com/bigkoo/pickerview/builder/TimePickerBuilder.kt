package com.bigkoo.pickerview.builder

import android.content.Context
import android.graphics.Color
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

/**
 * Stand-in for Android-PickerView's TimePickerBuilder: the options of a TimePickerView. The
 * one-letter members are the obfuscated names the app also calls it by (d.c.a.g.a is this class).
 */
class TimePickerBuilder(internal val context: Context, internal val listener: OnTimeSelectListener) {
    internal var type = booleanArrayOf(true, true, true, false, false, false)
    internal var title = ""
    internal var date: Calendar? = null
    internal var start: Calendar? = null
    internal var end: Calendar? = null
    internal var cancelText = "取消"
    internal var submitText = "确定"
    internal var cancelColor = 0xFF1E88E5.toInt()
    internal var submitColor = 0xFF1E88E5.toInt()
    internal var titleColor = Color.BLACK
    internal var outSideCancelable = true
    internal var cyclic = false
    internal var labels = arrayOf("年", "月", "日", "时", "分", "秒")

    /** year, month, day, hours, minutes, seconds: which wheels show */
    fun setType(type: BooleanArray) = apply { this.type = type }

    fun setTitleText(title: String) = apply { this.title = title }

    fun build() = TimePickerView(this)

    fun a() = build()

    /** setDate: the time shown first */
    fun f(date: Calendar?) = apply { this.date = date }

    /** setRangDate */
    fun i(start: Calendar?, end: Calendar?) = apply {
        this.start = start
        this.end = end
    }

    fun n(type: BooleanArray) = setType(type)

    /** setCancelText */
    fun e(text: String) = apply { cancelText = text }

    /** setSubmitText */
    fun k(text: String) = apply { submitText = text }

    /** setSubmitColor */
    fun j(color: Int) = apply { submitColor = color }

    /** setCancelColor */
    fun d(color: Int) = apply { cancelColor = color }

    fun m(title: String) = setTitleText(title)

    /** setOutSideCancelable */
    fun h(cancelable: Boolean) = apply { outSideCancelable = cancelable }

    /** isCyclic */
    fun c(cyclic: Boolean) = apply { this.cyclic = cyclic }

    /** setTitleColor */
    fun l(color: Int) = apply { titleColor = color }

    /** setLabel */
    fun g(year: String, month: String, day: String, hours: String, mins: String, seconds: String) =
        apply { labels = arrayOf(year, month, day, hours, mins, seconds) }

    /** isCenterLabel: labels here always sit beside their wheel */
    fun b(centerLabel: Boolean) = this
}
