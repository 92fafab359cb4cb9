/*
 * Shows a centered chooser popup that lets the user take a photo with the camera or pick one from
 * the gallery, and gates both choices on camera and storage permissions through PermissionX.
 * showPhotoPicker builds the popup around a file name. The camera choice writes its image into
 * that file in FileManager's picture directory, so the caller reads it from there when the
 * activity gets the AppState.cameraCode result. A gallery pick instead comes back through
 * AppState.pickCode. The two nested objects supply the rationale and settings dialogs used by
 * every request.
 */
package com.bradavia.dianjia.dialog

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.TextView
import androidx.core.content.FileProvider
import app.config.AppState
import app.util.FileManager
import common.util.ToastUtil
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R

class SelectPhotoPopup(private val activity: RxAppCompatActivity) {

    /**
     * PermissionX calls this for denied permissions that can still be asked again. The dialog
     * lists them with the storage-and-camera reason text and confirm and cancel buttons.
     */
    object PermissionRationale : ExplainReasonCallback {
        override fun onExplainReason(
            request: ExplainScope,
            permissions: List<String>
        ) {
            request.showRequestReasonDialog(
                permissions,
                "使用照片时需要获取存储和相机权限",
                "确定",
                "取消"
            )
        }
    }

    /**
     * PermissionX calls this for permissions that can no longer be requested in-app, so the dialog
     * points the user to the app's system settings page instead.
     */
    object PermissionSettingsPrompt : ForwardToSettingsCallback {
        override fun onForwardToSettings(
            request: ForwardScope,
            permissions: List<String>
        ) {
            request.showForwardToSettingsDialog(
                permissions,
                "请在应用设置中开启存储和相机权限",
                "确定",
                "取消"
            )
        }
    }


    //图片来源
     fun showPhotoPicker(temporaryImgName:String) {
        activity.apply {
            val dialog = XPopup.Builder(activity)
                .asCustom(MyCenterPopupView(temporaryImgName))
            dialog.show()
        }
    }

    /**
     * The popup keeps temporaryImgName so that the camera output path matches the name passed to
     * showPhotoPicker.
     */
    inner class MyCenterPopupView(var temporaryImgName:String) : CenterPopupView(activity){
        override fun G() {

            val tvCamera = findViewById<TextView>(R.id.tv_camera)
            val tvAlbum = findViewById<TextView>(R.id.tv_album)
            val tvCancel = findViewById<TextView>(R.id.tv_cancel)

            // pickPhoto only starts an asynchronous permission request. The intent is launched
            // later from its callback through the outer activity, after u() has already run here.
            tvCamera.setOnClickListener {
                pickPhoto(1)
                u()
            }
            tvAlbum.setOnClickListener {
                pickPhoto(2)
                u()
            }
            tvCancel.setOnClickListener {
                u()
            }

        }
        /**
         * from selects the source: 1 launches the camera, and any other value (the album button
         * passes 2) opens the gallery picker. All three permissions must be granted for either
         * path; a partial grant shows the refusal toast.
         */
        fun pickPhoto(from:Int){
            PermissionX.init(activity)
                .permissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(PermissionRationale)
                .onForwardToSettings(PermissionSettingsPrompt)
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        if (from==1)
                        {
                            val intent= Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // Grants the receiving camera app read access to the URIs carried by
                            // the intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            val uri:Uri=if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M){
                                Uri.fromFile(FileManager.getFile(FileManager.getPictureDir(),temporaryImgName))
                            }else{
                                FileProvider.getUriForFile(activity,activity.applicationContext.packageName+".fileprovider",FileManager.getFile(FileManager.getPictureDir(),temporaryImgName))
                            }
                            // With EXTRA_OUTPUT set, the camera writes the full image to this URI
                            // rather than returning it in the result intent, so the cameraCode
                            // handler must read the file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,uri)
                            activity.startActivityForResult(intent, AppState.cameraCode)

                        }else{
                            // Opens the external images collection; the chosen image's content URI
                            // comes back in the result for AppState.pickCode.
                            val intent= Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            activity.startActivityForResult(intent, AppState.pickCode)
                        }
                    } else {
                        ToastUtil.showError("您拒绝了权限")
                    }
                }
        }

        override fun getPopupWidth(): Int {
            // When a.l is 0, the width falls back to 60% of XPopupUtils.s(context); for example,
            // 1080 gives 648. Any other a.l is used as-is.
            return if (a.l == 0) (XPopupUtils.s(context) * 0.6F).toInt()
            else a.l
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_select_photo
        }

    }

}
