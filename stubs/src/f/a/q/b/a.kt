package f.a.q.b

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

/** RxAndroid's AndroidSchedulers under its obfuscated name: a = mainThread. */
object a {
    @JvmStatic
    fun a(): Scheduler = AndroidSchedulers.mainThread()
}
