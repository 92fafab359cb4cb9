package d.f.a.a.d

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * The toast library's top banner, under its obfuscated names: c() is the shared style
 * (a background, b text colour, c text size in sp), b(activity).a(msg) lays the message over the
 * top of the activity's content, a() takes the banner away.
 */
object g_2 {
    class Style {
        internal var background = Color.DKGRAY
        internal var textColor = Color.WHITE
        internal var textSize = 16f

        fun a(color: Int): Style = apply { background = color }

        fun b(color: Int): Style = apply { textColor = color }

        fun c(sizeSp: Float): Style = apply { textSize = sizeSp }
    }

    class Shower internal constructor(private val activity: Activity) {
        fun a(msg: String?) {
            a()
            val host = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            val pad = (16 * activity.resources.displayMetrics.density).toInt()
            val banner = TextView(activity).apply {
                text = msg
                gravity = Gravity.CENTER
                setTextColor(style.textColor)
                setBackgroundColor(style.background)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize)
                setPadding(pad, pad, pad, pad)
            }
            host.addView(banner, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            shown = WeakReference(banner)
        }
    }

    private val style = Style()
    private var shown: WeakReference<TextView>? = null

    @JvmStatic
    fun c(): Style = style

    @JvmStatic
    fun b(activity: Activity): Shower = Shower(activity)

    @JvmStatic
    fun a() {
        shown?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        shown = null
    }
}
