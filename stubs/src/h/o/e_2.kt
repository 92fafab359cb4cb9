package h.o

/** Kotlin's range functions under an obfuscated name: f = coerceAtMost. */
object e_2 {
    @JvmStatic
    fun f(value: Long, maximum: Long): Long = value.coerceAtMost(maximum)
}
