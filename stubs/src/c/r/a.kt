package c.r

import android.content.Context
import androidx.multidex.MultiDex

/** androidx MultiDex under its obfuscated name: k = install. */
object a {
    @JvmStatic
    fun k(context: Context) = MultiDex.install(context)
}
