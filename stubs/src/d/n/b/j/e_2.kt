package d.n.b.j

import android.content.Context
import com.lxj.xpopup.util.XPopupUtils

/** Obfuscated name of XPopup's XPopupUtils: q = window height, s = window width (px). */
object e_2 {
    @JvmStatic
    fun q(context: Context): Int = XPopupUtils.q(context)

    @JvmStatic
    fun s(context: Context): Int = XPopupUtils.s(context)
}
