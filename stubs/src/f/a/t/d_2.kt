package f.a.t

/** Obfuscated name of RxJava's Consumer. */
typealias d_2<T> = io.reactivex.functions.Consumer<T>
