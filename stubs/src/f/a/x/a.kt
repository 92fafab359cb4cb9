package f.a.x

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/** RxJava's Schedulers under its obfuscated name: a = io. */
object a {
    @JvmStatic
    fun a(): Scheduler = Schedulers.io()
}
