package d.j.a

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat

/**
 * ImmersionBar under its obfuscated names: f0(activity) starts, a0 picks dark status-bar icons,
 * Y the status-bar colour resource, B() applies them to the window.
 */
class g_2 private constructor(private val activity: Activity) {
    private var darkFont = false
    private var colorRes = 0

    fun a0(darkFont: Boolean): g_2 = apply { this.darkFont = darkFont }

    fun Y(colorRes: Int): g_2 = apply { this.colorRes = colorRes }

    fun B() {
        val window = activity.window
        if (colorRes != 0) window.statusBarColor = ContextCompat.getColor(activity, colorRes)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = if (darkFont) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    companion object {
        @JvmStatic
        fun f0(activity: Activity): g_2 = g_2(activity)
    }
}
