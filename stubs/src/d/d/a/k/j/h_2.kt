package d.d.a.k.j

import com.bumptech.glide.load.engine.DiskCacheStrategy

/** Glide's DiskCacheStrategy constants under their obfuscated names: a = NONE. */
object h_2 {
    @JvmField
    val a: DiskCacheStrategy = DiskCacheStrategy.NONE
}
