/*
 * Prepares exhibit photos and sends them to the server for a PhotoUploadView. stampAndCompress
 * draws the current date-time and the stored location address onto the photo, writes the result to
 * a new JPEG, points uploadImage.localUrl at it and hands off to compressAndUpload.
 * compressAndUpload compresses on an IO thread and calls uploadImageFile, which tracks progress in
 * uploadImage.uploadState and reports each change through onImageResult. The one UploadImage
 * object passes through all these steps and is changed in place. submitExhibitPics is a separate
 * final call that sends the collected picture URLs with the salesman and exhibit numbers.
 */
package app.exhibit.photoupload

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.UploadImage
import d.f.a.a.c.s
import id.zelory.compressor.Compressor
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.DateUtils
import app.util.FileManager
import app.util.StringUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * The activity is the context for compression and network calls. The view is read through the
 * nullable view property, so UI updates are skipped while no view is set.
 */
class PhotoUploadPresenter(private val activity: RxAppCompatActivity) : BasePresenter<PhotoUploadView>() {

    @SuppressLint("CheckResult")
    fun compressAndUpload(uploadImage: UploadImage) {
        // Compression runs on Schedulers.io and both outcomes are delivered on the main thread,
        // where uploadImageFile updates the view.
        val file = File(uploadImage.localUrl);
        // 压缩失败时上传原图
        Compressor(activity)
                .compressToFileAsFlowable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uploadImageFile(it, uploadImage) }, { uploadImageFile(file, uploadImage) })
    }

    /**
     * 给图片打水印
     */
    fun drawWatermark(src: Bitmap, text: Array<String>): Bitmap {
        // The output has the source's exact size, so the text positions are absolute pixels: a
        // photo 1000 pixels tall still gets its lines at y=300 and y=500. The text array must hold
        // at least two elements, since both indexes are read.
        val w = src.width
        val h = src.height
        //创建一个新的和SRC长度宽度一样的位图
        val dstBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        //创建画布
        val canvas = Canvas(dstBmp)
        val paint = Paint()
        paint.color = Color.parseColor("#ff0000")
        // Text size is in pixels and is not scaled to the bitmap, so the watermark looks larger on
        // smaller photos.
        paint.textSize = 130f
        paint.isAntiAlias = true
        //加入图片
        canvas.drawBitmap(src, 0F, 0F, paint)
        //加入文字
        if (!StringUtil.isBlank(text[0])) {
            // Baselines at y=300 and y=500 with 130-pixel text leave roughly 70 pixels between the
            // two lines.
            canvas.drawText(text[0], 50F, 300F, paint)
        }
        // Each line is drawn only when it is not blank, so a missing address leaves just the date.
        if (!StringUtil.isBlank(text[1])) {
            canvas.drawText(text[1], 50F, 500F, paint)
        }
        canvas.save()
        canvas.restore()
        // A new bitmap is returned and src is not drawn on.
        return dstBmp
    }

    /**
     * The file name comes from the current time in milliseconds, so each call writes a new JPEG in
     * FileManager.getDir() and the file at localUrl is not overwritten.
     */
    fun stampAndCompress(uploadImage: UploadImage) {
        //打水印
        val picFile = FileManager.createFile(FileManager.getDir(), "/" + System.currentTimeMillis() + ".jpg")
        Observable.create(ObservableOnSubscribe<String> { emitter ->
            val src = BitmapFactory.decodeFile(uploadImage.localUrl)
            // The watermark lines are the current time in DateUtils.dateTimePattern and the last
            // known address. With no stored location the address is an empty string, which
            // drawWatermark then skips.
            val dateText = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.dateTimePattern)
            val address = if (AppState.location != null) AppState.location!!.address else ""
            val dst = drawWatermark(src, arrayOf(dateText, address))
            // A write failure is logged and reported through onError, so the new path is not used.
            try {
                // JPEG quality 100 keeps this write close to the stamped bitmap and leaves size
                // reduction to the Compressor step. use closes the stream even when compress
                // throws.
                BufferedOutputStream(FileOutputStream(picFile)).use { out ->
                    dst.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emitter.onError(e)
                return@ObservableOnSubscribe
            }
            // No value is ever emitted; completion alone signals that picFile is written, which is
            // why onNext is empty.
            emitter.onComplete()
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Observer<String> {
                    override fun onComplete() {
                        // localUrl is pointed at the stamped file before compressing, so the
                        // watermarked version is what gets uploaded.
                        uploadImage.localUrl = picFile.absolutePath
                        //压缩
                        compressAndUpload(uploadImage)
                    }

                    override fun onNext(value: String) {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // State 2 is the same failure value that uploadImageFile sets.
                        uploadImage.uploadState = 2
                        view?.onImageResult("", false)
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })

    }

    /**
     * Loading is hidden in each of the three callbacks, so the indicator clears whether the
     * request fails, the server reports an error or it succeeds.
     */
    fun submitExhibitPics(salesmanNo: String, exhibitNo: String, picUrls: String) {
        view?.showLoading()
        val params = ApiUrls.commonParams
        params["salesmanNo"] = salesmanNo
        params["exhibitNo"] = exhibitNo
        params["picUrls"] = picUrls
        NetManager.request(activity, ApiUrls.submitExhibitFlowUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view?.hideLoading()
                s.b(errorMeg)
            }

            override fun onServerError(data: BaseBean) {
                view?.hideLoading()
                s.c(data.msg)
            }

            override fun onSuccess(data: BaseBean) {
                view?.hideLoading()
                view?.onSubmitSuccess()
            }

        })
    }

    fun uploadImageFile(file: File, uploadImage: UploadImage) {
        // State 1 marks the upload as in progress. The immediate onImageResult with an empty URL
        // lets the view refresh before the request returns.
        uploadImage.uploadState = 1
        view?.onImageResult("", false)
        NetManager.uploadImage(activity, file, "2", object : BaseObserver() {

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                uploadImage.uploadState = 2
                view?.onImageResult("", false)
            }

            override fun onServerError(data: BaseBean) {
                s.c(data.msg)
                uploadImage.uploadState = 2
                view?.onImageResult("", false)
            }

            override fun onSuccess(data: BaseBean) {
                // State 3 marks success. The server's data field, as a string, becomes both netUrl
                // and the URL passed to the view.
                uploadImage.uploadState = 3
                uploadImage.netUrl = data.data.toString()
                view?.onImageResult(data.data.toString(), true)
            }
        })
    }
}
