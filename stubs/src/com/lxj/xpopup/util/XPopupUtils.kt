package com.lxj.xpopup.util

import android.content.Context

/** Stand-in for XPopup's XPopupUtils: window sizes in px (q = height, s = width, their obfuscated names). */
object XPopupUtils {
    @JvmStatic
    fun getWindowHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun q(context: Context): Int = getWindowHeight(context)

    @JvmStatic
    fun s(context: Context): Int = context.resources.displayMetrics.widthPixels
}
