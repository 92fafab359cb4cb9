package i.a.a

import org.greenrobot.eventbus.EventBus

/**
 * EventBus under its obfuscated names, handing on to EventBus.getDefault() (so both names reach
 * the same subscribers): c = getDefault, k = post, o = register, q = unregister.
 */
class c_2 private constructor(private val bus: EventBus) {
    fun k(event: Any) = bus.post(event)

    fun o(subscriber: Any) = bus.register(subscriber)

    fun q(subscriber: Any) = bus.unregister(subscriber)

    companion object {
        @JvmStatic
        fun c() = c_2(EventBus.getDefault())
    }
}
