/*
 * Wraps android.util.Log behind a showLog preference that is read on every call and defaults to
 * false, so nothing is printed until it is set. Blank tags and messages are replaced with marker
 * text before logging.
 */
package app.util

import app.util.StringUtil as StringUtils
import app.util.PreferenceStore as SharedPrefs

import android.util.Log

/**
 * Log日志打印
 */

object LogUtils {
    val instance get() = this
    private var defaultTag = "dgj"

    fun infoDefault(msg: String) {
        if (SharedPrefs.getInstance().getBooleanOrDefault("showLog",false)){
            Log.i(defaultTag, safeMessage(msg))
        }
    }

    fun info(tag: String, msg: String) {
        if (SharedPrefs.getInstance().getBooleanOrDefault("showLog",false)){
            Log.i(safeTag(tag), safeMessage(msg))
        }
    }

    fun debug(tag: String, msg: String) {
        if (SharedPrefs.getInstance().getBooleanOrDefault("showLog",false)){
            Log.d(safeTag(tag), safeMessage(msg))
        }
    }

    fun error(tag: String, msg: String) {
        if (SharedPrefs.getInstance().getBooleanOrDefault("showLog",false)){
            Log.e(safeTag(tag), safeMessage(msg))
        }
    }

    /**
     * Blank text becomes "msg=null", so an empty message still appears as a visible line.
     */
    fun safeMessage(msg: String): String {
        return if(StringUtils.isBlank(msg)) "msg=null" else msg
    }

    fun safeTag(tag: String): String {
        return if(StringUtils.isBlank(tag)) "tag=null" else tag
    }
}
