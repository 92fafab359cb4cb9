package d.n.b.j

import android.content.Context
import com.lxj.xpopup.util.XPopupUtils

/** A second obfuscated name of XPopup's XPopupUtils (q = window height). */
object e {
    @JvmStatic
    fun q(context: Context): Int = XPopupUtils.q(context)
}
