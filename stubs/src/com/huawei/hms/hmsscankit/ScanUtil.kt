// Stand-in for Huawei Scan Kit's ScanUtil (com.huawei.hms.hmsscankit), which needs the camera
// and HMS Core. The camera is replaced by a queue: ScanUtil.codes holds the codes "in front of
// the camera" (filled by tests or the start command), read in order by startScan and RemoteView.
// startScan answers like the kit's scan screen: the calling activity gets onActivityResult with
// RESULT_OK and extra "SCAN_RESULT" holding an HmsScan of the next queued code, or RESULT_CANCELED
// and no data when none is queued. Pictures are real: decodeWithBitmap decodes the codes in a
// bitmap and buildBitmap draws a real QR code, both with ZXing (com.google.zxing:core).
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.ml.scan.HmsScanBase
import java.util.concurrent.LinkedBlockingDeque

object ScanUtil {

    /** The codes the camera will see next, in order. */
    @JvmStatic
    val codes = LinkedBlockingDeque<String>()

    /** Opens the scan "screen": its result reaches the activity after this returns. */
    fun startScan(activity: Activity, requestCode: Int, options: HmsScanAnalyzerOptions?): Int {
        Handler(Looper.getMainLooper()).post {
            val code = codes.pollFirst()
            val data = code?.let { Intent().putExtra("SCAN_RESULT", HmsScan(it)) }
            val onActivityResult = Activity::class.java.getDeclaredMethod("onActivityResult",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            onActivityResult.isAccessible = true
            onActivityResult.invoke(activity, requestCode, if (code != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        return 0
    }

    /** The code found in a picture, or none. */
    fun decodeWithBitmap(context: Context, bitmap: Bitmap, options: HmsScanAnalyzerOptions?): Array<HmsScan>? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            arrayOf(HmsScan(MultiFormatReader().decode(picture).text))
        } catch (e: ReaderException) {
            arrayOf()
        }
    }

    /** A picture of [content] as a QR code (the only type made here). */
    fun buildBitmap(content: String, type: Int, width: Int, height: Int, options: HmsBuildBitmapOption?): Bitmap {
        require(type == HmsScanBase.QRCODE_SCAN_TYPE) { "only QR codes are drawn here" }
        val option = options ?: HmsBuildBitmapOption.Creator().create()
        val hints = mapOf(EncodeHintType.MARGIN to option.margin, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) option.color else option.backgroundColor
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
