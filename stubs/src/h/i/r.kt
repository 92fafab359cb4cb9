package h.i

/** Kotlin's collection functions under an obfuscated name: G = first. */
object r {
    @JvmStatic
    fun <T> G(list: List<T>?): T = list!!.first()
}
