package d.f.a.a.c

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

/**
 * The levelled toast of the toast library, under its obfuscated names: a short Toast whose
 * colour tells the level (b, c error; e, g warning; f success; h plain). Callable from any thread.
 */
object s {
    private const val ERROR = 0xFFD32F2F.toInt()
    private const val WARNING = 0xFFF57C00.toInt()
    private const val SUCCESS = 0xFF388E3C.toInt()
    private const val NORMAL = 0xFF424242.toInt()

    @JvmStatic
    fun b(msg: String?) = show(msg, ERROR)

    @JvmStatic
    fun c(msg: String?) = show(msg, ERROR)

    @JvmStatic
    fun e(msg: String?) = show(msg, WARNING)

    @JvmStatic
    fun f(msg: String?) = show(msg, SUCCESS)

    @JvmStatic
    fun g(msg: String?) = show(msg, WARNING)

    @JvmStatic
    fun h(msg: String?) = show(msg, NORMAL)

    private fun show(msg: String?, color: Int) {
        val context = d.f.a.a.b.a.context ?: return
        Handler(Looper.getMainLooper()).post {
            val pad = (12 * context.resources.displayMetrics.density).toInt()
            val toast = Toast.makeText(context, msg.orEmpty(), Toast.LENGTH_SHORT)
            @Suppress("DEPRECATION")
            toast.view = TextView(context).apply {
                text = msg.orEmpty()
                setTextColor(Color.WHITE)
                setPadding(pad * 2, pad, pad * 2, pad)
                background = GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = pad.toFloat()
                }
            }
            toast.show()
        }
    }
}
