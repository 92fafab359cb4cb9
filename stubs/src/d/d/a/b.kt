package d.d.a

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.util.concurrent.Future

/** Glide's entry class under its obfuscated names (v/u/t = Glide.with), handing on to Glide. */
object b {
    @JvmStatic
    fun v(activity: FragmentActivity) = Requests(Glide.with(activity))

    @JvmStatic
    fun u(view: View) = Requests(Glide.with(view))

    @JvmStatic
    fun t(context: Context) = Requests(Glide.with(context))

    /** RequestManager: r/q = load, m = downloadOnly. */
    class Requests(private val manager: RequestManager) {
        fun r(url: String?): Request<Drawable> = Request(manager.load(url))

        fun q(model: Any?): Request<Drawable> = Request(manager.load(model))

        fun m(): Request<File> = Request(manager.downloadOnly())
    }

    /** RequestBuilder: R placeholder, h error, Z skipMemoryCache, f diskCacheStrategy, s0 load, q0 into, w0 submit. */
    class Request<T>(private var builder: RequestBuilder<T>) {
        fun R(id: Int): Request<T> = apply { builder = builder.placeholder(id) }

        fun h(id: Int): Request<T> = apply { builder = builder.error(id) }

        fun Z(skip: Boolean): Request<T> = apply { builder = builder.skipMemoryCache(skip) }

        fun f(strategy: DiskCacheStrategy): Request<T> = apply { builder = builder.diskCacheStrategy(strategy) }

        fun s0(model: Any?): Request<T> = apply { builder = builder.load(model) }

        fun q0(view: ImageView) {
            builder.into(view)
        }

        fun w0(): Future<T> = builder.submit()
    }
}
