package d.l.a.a.a

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.CallAdapter

/** The RxJava2 call adapter factory of retrofit2-rxjava2-adapter under its obfuscated name: d = create. */
object f_2 {
    @JvmStatic
    fun d(): CallAdapter.Factory = RxJava2CallAdapterFactory.create()
}
