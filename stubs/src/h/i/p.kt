package h.i

/** Kotlin's collection functions under an obfuscated name: A = toList. */
object p {
    @JvmStatic
    fun <T> A(list: Iterable<T>): List<T> = list.toList()
}
