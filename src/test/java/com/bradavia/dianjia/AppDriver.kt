package com.bradavia.dianjia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import app.api.RetrofitClient
import app.util.PreferenceStore
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app under Robolectric the way a device would: runs the main looper while the
 * app's network calls reach the backend stand-in, and starts each activity the app starts.
 */
class AppDriver {
    val context: Context = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    init {
        // Each test is a new app process: the app's preference singleton, made in an earlier
        // test, reads this test's preferences, and FileProvider forgets the earlier test's folders.
        PreferenceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .set(PreferenceStore.instance, context.getSharedPreferences("dgj", Context.MODE_PRIVATE))
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Every intent the app started an activity with, in order (also those no activity of the app answers). */
    val started = mutableListOf<Intent>()

    /** The top activity that is not finishing. */
    val current: Activity?
        get() = controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** Points the app at a server through its own setting, as SetBaseurlAct does. */
    fun pointAt(baseUrl: String) {
        context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit()
            .putString("baseurl", baseUrl).putString("httpType", "http://").commit()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(context, cls)): T {
        val c = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(c)
        run()
        return c.get()
    }

    /** Starts the launcher activity of the manifest. */
    fun launchApp(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Runs the main looper for [millis] of app time (posted and delayed work, answers coming back
     * from background threads) and starts the activities the app asks for on the way.
     */
    fun run(millis: Long = 3000) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            left -= 50
            startPending()
        }
        looper.idle()
        awaitNetwork()
    }

    /** Waits (real time, 20 s at most) until the app's HTTP calls are answered and the answers handled. */
    private fun awaitNetwork() {
        val client = RetrofitClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) ?: return
        val retrofit = client.javaClass.getDeclaredField("retrofit").apply { isAccessible = true }.get(client) as Retrofit
        val dispatcher = (retrofit.callFactory() as OkHttpClient).dispatcher
        val end = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            startPending()
            quiet = if (dispatcher.runningCallsCount() == 0) quiet + 1 else 0
        }
    }

    private fun startPending() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            started.add(intent)
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            // A singleTask activity already open comes back to the top (those above it close) and gets the intent.
            val open = controllers.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing && !it.get().isDestroyed }
            if (open != null && context.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                controllers.drop(controllers.indexOf(open) + 1).forEach { it.get().finish() }
                open.newIntent(intent)
                continue
            }
            // as on a device, the screen below pauses (it is not stopped here)
            controllers.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.also { paused.add(it.pause()) }
            controllers.add(Robolectric.buildActivity(cls, intent).setup())
        }
        closeFinished()
    }

    private val paused = mutableSetOf<ActivityController<out Activity>>()

    /** A top activity that finished goes away, and the one it covered resumes. */
    private fun closeFinished() {
        while (true) {
            val top = controllers.lastOrNull { !it.get().isDestroyed } ?: return
            if (!top.get().isFinishing) break
            top.pause().stop().destroy()
        }
        val back = controllers.lastOrNull { !it.get().isDestroyed } ?: return
        if (paused.remove(back)) back.resume()
    }

    /** The texts of the visible TextViews (and buttons) of the current screen, in layout order. */
    fun texts(root: View = current!!.window.decorView): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Saves a PNG of the current screen under target/. */
    fun screenshot(name: String): File {
        val view = current!!.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
