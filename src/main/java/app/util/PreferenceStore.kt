/*
 * Wraps a single private SharedPreferences file named "dgj", opened once through a lazily created
 * singleton built on MyApplication.instance. Writes use apply(), so they return at once and are
 * saved asynchronously. When a key is absent, reads return a fixed default (empty string, 0 or
 * false) or the default the caller passes. The companion forwards some reads so callers need not
 * fetch the instance first.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import com.bradavia.dianjia.MyApplication

/**
 * The constructor is private so that the lazy instance below is the only one created.
 */
class PreferenceStore private constructor(context: Context) {
    private var prefs: SharedPreferences? = null

    init {
        // prefs is always null at this point, so each instance opens the file exactly once.
        if (prefs == null) {
            prefs = context.getSharedPreferences("dgj", Context.MODE_PRIVATE)
        }
    }

    fun putString2(key: String, value: String) {
        // apply() updates memory at once and writes to disk later, so a process that dies right
        // away may lose the write.
        prefs!!.edit().putString(key, value).apply()
    }

    fun putInt2(key: String, value: Int) {
        prefs!!.edit().putInt(key, value).apply()
    }

    fun putLong2(key: String, value: Long) {
        prefs!!.edit().putLong(key, value).apply()
    }

    fun putBoolean2(key: String, value: Boolean) {
        prefs!!.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String): String {
        // An absent key gives ""; the !! holds because the default passed in is non-null.
        return prefs!!.getString(key, "")!!
    }

    fun getStringOrDefault(key: String, defValue: String): String{
        return prefs!!.getString(key, defValue)!!
    }

    fun getInt(key: String, int: Int): Int {
        return prefs!!.getInt(key, int)
    }

    fun getLong(key: String): Long {
        return prefs!!.getLong(key, 0)
    }

    fun getBoolean(key: String): Boolean {
        return prefs!!.getBoolean(key, false)
    }

    fun getBooleanOrDefault(key: String,default:Boolean): Boolean {
        return prefs!!.getBoolean(key, default)
    }

    /**
     * These are plain aliases of the writers ending in 2 and behave the same.
     */
    fun putString(key: String, value: String) = putString2(key, value)
    fun putInt(key: String, value: Int) = putInt2(key, value)
    fun putLong(key: String, value: Long) = putLong2(key, value)
    fun putBoolean(key: String, value: Boolean) = putBoolean2(key, value)
    fun getLong2(key: String) = getLong(key)

    companion object {
        // Renames the Java getter to instanceRef so it does not clash with getInstance() below.
        @get:JvmName("instanceRef")
        val instance: PreferenceStore by lazy { PreferenceStore(MyApplication.instance) }
        fun getInstance() = instance

        fun getString(key: String) = instance.getString(key)
        fun getStringOrDefault(key: String, defValue: String) = instance.getStringOrDefault(key, defValue)
        fun getInt(key: String, int: Int) = instance.getInt(key, int)
        fun getBooleanOrDefault(key: String, default: Boolean) = instance.getBooleanOrDefault(key, default)
    }
}
