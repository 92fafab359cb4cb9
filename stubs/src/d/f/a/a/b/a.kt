package d.f.a.a.b

import android.app.Application
import android.content.Context

/** Init entry of the levelled-toast library under its obfuscated name: keeps the app's Context for d.f.a.a.c.s and d.f.a.a.d.g_2. */
object a {
    @JvmStatic
    var context: Context? = null
        private set

    @JvmStatic
    fun e(app: Application) {
        context = app.applicationContext
    }
}
