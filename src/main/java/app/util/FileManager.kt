package app.util

import com.bradavia.dianjia.MyApplication
import java.io.File

/** The app's folders, under its external files folder (its internal one when there is none). */
object FileManager {
    private fun dir(name: String): File {
        val app = MyApplication.instance
        return File(app.getExternalFilesDir(null) ?: app.filesDir, name).apply { mkdirs() }
    }

    /** Watermarked photos before upload. */
    fun getDir() = dir("images")

    /** Camera shots. */
    fun getPictureDir() = dir("pictures")

    /** Excel exports. */
    fun getExportDir() = dir("export")

    /** The downloaded app update. */
    fun getDownloadFile() = dir("download")

    fun getFile(dir: File, name: String) = File(dir, name)

    fun createFile(dir: File, name: String) = File(dir, name).apply { createNewFile() }

    fun buildPath(dir: File, name: String): String = File(dir, name).path

    fun fileExists(path: String) = File(path).exists()

    fun deleteFile(file: File) {
        file.deleteRecursively()
    }
}
