/*
 * Drives the profile screen: compressing and uploading images, fetching the shop name and the
 * register-phone setting, and submitting the profile map. Each method sends one request and
 * forwards the response data as a string to ProfileView. Uploads and submission are wrapped in
 * showLoading and hideLoading. uploadImage hands off to uploadFile once compression finishes or
 * fails.
 */
package app.profile

import android.annotation.SuppressLint
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import app.popup.ConfirmDialog
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import d.f.a.a.c.s
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class ProfilePresenter(val activity: RxAppCompatActivity) : BasePresenter<ProfileView>() {

    // Compress the image first; if compression fails, upload the original file
    @SuppressLint("CheckResult")
    fun uploadImage(imagePath: String, type: Int) {
        val file = File(imagePath)
        // Compression runs on the io scheduler and both outcomes arrive on the main thread, so
        // uploadFile, which calls the view, runs there; imagePath is passed unchanged either way.
        Compressor(activity).compressToFileAsFlowable(file).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<File> { file -> this@ProfilePresenter.uploadFile(file, imagePath, type) }, Consumer<Throwable> { uploadFile(file, imagePath, type) })
    }

    /**
     * Only success updates the view; server errors and failures leave the shop name as it was.
     */
    fun loadShopName() {
        NetManager.request(activity, ApiUrls.dcBranchTelUrl, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                view!!.showShopName(baseBean.data.toString())
            }

            override fun onServerError(baseBean: BaseBean) {

            }

            override fun onFailure(errorCode: Int, errorMeg: String) {

            }
        })
    }

    /**
     * Reads supplySetting.isRegisterPhone; on any error the view is shown "0", so each of the
     * three callbacks supplies a value.
     */
    fun loadRegisterPhoneSetting() {
        val map = HashMap<String, String>()
        map["settingKey"] = "supplySetting.isRegisterPhone"
        NetManager.postRequest(activity, ApiUrls.settingUrl, map, object : BaseObserver() {
            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.showRegisterPhone("0")
            }

            override fun onSuccess(baseBean: BaseBean) {
                view!!.showRegisterPhone(baseBean.data.toString())
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.showRegisterPhone("0")
            }
        })
    }

    /**
     * Both error paths hide the loading indicator and then show the message in a dialog; the
     * server error message also goes to s.c.
     */
    fun submitProfile(map: Map<String, String>) {
        view!!.showLoading("正在提交...")
        NetManager.postRequest(activity, ApiUrls.supplyRegisterUrl, map, object : BaseObserver() {
            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                ConfirmDialog(activity).showSimple(baseBean.msg, "确定")
                s.c(baseBean.msg)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.hideLoading()
                ConfirmDialog(activity).showSimple(errorMeg, "确定")

            }

            override fun onSuccess(baseBean: BaseBean) {
                view!!.hideLoading()
                view!!.onSubmitSuccess()
            }

        })
    }

    /**
     * type is sent as text. On success the view gets the response data along with the original
     * local path, not the compressed file's path.
     */
    fun uploadFile(file: File, imagePath: String, type: Int) {
        view!!.showLoading("正在上传...")
        NetManager.uploadImage(activity, file, type.toString(), object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                view!!.hideLoading()
                view!!.onUploadSuccess(baseBean.data.toString(), imagePath)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                s.c(baseBean.msg)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.hideLoading()
                s.b(errorMeg)
            }
        })
    }
}
