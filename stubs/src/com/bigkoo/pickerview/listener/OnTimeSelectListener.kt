package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

/** Stand-in for Android-PickerView's OnTimeSelectListener: a time was picked (v: the confirm button). */
fun interface OnTimeSelectListener {
    fun onTimeSelect(date: Date?, v: View?)
}
