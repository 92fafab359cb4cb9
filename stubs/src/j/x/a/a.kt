package j.x.a

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit's GsonConverterFactory under its obfuscated name: f = create. */
object a {
    @JvmStatic
    fun f(): Converter.Factory = GsonConverterFactory.create()
}
