package c.h.f

import android.content.Context
import androidx.core.content.ContextCompat

/** androidx ContextCompat under its obfuscated name: b = getColor. */
object a {
    @JvmStatic
    fun b(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
