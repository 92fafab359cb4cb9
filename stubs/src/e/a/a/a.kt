package e.a.a

import android.content.Context
import id.zelory.compressor.Compressor
import io.reactivex.Flowable
import java.io.File

/** Compressor under its obfuscated name: b = compressToFileAsFlowable. */
class a(context: Context) {
    private val compressor = Compressor(context)

    fun b(file: File): Flowable<File> = compressor.compressToFileAsFlowable(file)
}
