package d.n.b

import android.content.Context
import com.lxj.xpopup.XPopup

/** Obfuscated name of XPopup's entry class; its nested builder is XPopup.Builder. */
class e_2 {
    class a(context: Context) : XPopup.Builder(context)
}
