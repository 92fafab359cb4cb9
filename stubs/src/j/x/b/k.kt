package j.x.b

import retrofit2.Converter
import retrofit2.converter.scalars.ScalarsConverterFactory

/** Retrofit's ScalarsConverterFactory under its obfuscated name: f = create. */
object k {
    @JvmStatic
    fun f(): Converter.Factory = ScalarsConverterFactory.create()
}
