/*
 * Builds the about screen: it shows the app name and installed version, and sends taps to the
 * agreement pages, a QR code screen or the update check. An update check runs only after the
 * storage permission request succeeds. On Android 8.0 and later it also needs the app to be
 * allowed to install packages; if it is not, the unknown-sources settings page for this package
 * opens instead. checkUpdate fetches the server's version info, compares it to the installed
 * version name and then either reports the result in a simple dialog or hands the download link
 * and notes to AppUpdater. Each of the three response callbacks hides the loading indicator that
 * was shown when the check started.
 */
package com.bradavia.dianjia.mvp.mine.about

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.util.AppUpdater
import app.util.StringUtil
import app.util.VersionUtils
import app.popup.ConfirmDialog
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.about_login.agreement.AgreementAct
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.mine.qrcode.QRCodeAct
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import d.f.a.a.c.s
import org.json.JSONObject

class AboutAppAct : BaseActivity() {

    /**
     * PermissionX calls this when some requested permissions were denied but can still be asked
     * for; the dialog's positive button asks again.
     */
    private class StorageRationale : ExplainReasonCallback {
        override fun onExplainReason(
            request: ExplainScope,
            permissions: List<String>
        ) {
            request.showRequestReasonDialog(permissions, "应用更新需要获取存储权限", "确定", "取消")
        }

    }

    /**
     * PermissionX calls this for permissions denied permanently; the dialog offers to open the app
     * settings page, where storage access has to be enabled by hand.
     */
    private class StorageDeniedRationale : ForwardToSettingsCallback {
        override fun onForwardToSettings(
            request: ForwardScope,
            permissions: List<String>
        ) {
            request.showForwardToSettingsDialog(permissions, "请在应用设置中开启存储权限", "确定", "取消")
        }

    }

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        // The version text comes from the same VersionUtils name that checkUpdate later compares
        // against the server value.
        findViewById<TextView>(R.id.tv_topTitle).text =
            "关于" + resources.getString(R.string.app_name)
        findViewById<TextView>(R.id.tv_versionsNo).text =
            "当前版本: " + VersionUtils.getVersionName(activity)
        initListener()

    }

    fun checkUpdate() {
        showLoading("正在查询...")
        NetManager.request(activity, ApiUrls.instance.versionUrl, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                hideLoading()
                try {
                    // The response data is turned back into JSON with the shared Gson and read as
                    // a JSONObject, so a missing key makes getString throw, and the catch below
                    // handles it.
                    val jsonObj = JSONObject(NetManager.getGson().toJson(bean.data))
                    val shanghuVersion = jsonObj.getString("shanghuVersion")
                    val shanghuVersionInfo = jsonObj.getString("shanghuVersionInfo")
                    val shanghuDownload = jsonObj.getString("shanghuDownload")
                    // A blank version or a blank download link each stop the check with a dialog;
                    // the version is tested first, so when both are blank only the version message
                    // appears.
                    if (StringUtil.instance.isBlank(shanghuVersion)) {
                        ConfirmDialog(activity).showSimple("没有找到新的版本号~~~", "确定")
                        return
                    }
                    if (StringUtil.instance.isBlank(shanghuDownload)) {
                        ConfirmDialog(activity).showSimple("没有找到下载地址~~~", "确定")
                        return
                    }
                    // Exact string comparison: installed "2.1.0" against server "2.1.0" shows the
                    // up-to-date dialog, while any other server value, such as "2.1.1", opens the
                    // update popup.
                    if (VersionUtils.getVersionName(activity) == shanghuVersion) {
                        ConfirmDialog(activity).showSimple("已经是最新版本啦~~~", "确定")
                    } else {
                        val updater = AppUpdater(activity)
                        // The third argument is true only when the autoUpdate setting is exactly
                        // "1"; null or any other value gives false.
                        updater.showUpdatePopup(
                            shanghuDownload,
                            shanghuVersionInfo,
                            "1" == AppState.commonSetting.autoUpdate,
                            shanghuVersion
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    s.b("获取APP版本号出错")
                }
            }

            // Network failures and server errors also clear the loading indicator before reporting
            // the message.
            override fun onFailure(code: Int, errorMeg: String) {
                hideLoading()
                s.b(errorMeg)
            }

            override fun onServerError(bean: BaseBean) {
                hideLoading()
                s.c(bean.msg)
            }
        })


    }

    private fun initListener() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Both agreement rows open AgreementAct with a jumpType extra: "0" for the user agreement
        // row and "1" for the privacy row.
        findViewById<LinearLayout>(R.id.ll_userAgreement).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("jumpType", "0")
            openActivity(AgreementAct::class.java, bundle)
        }
        findViewById<LinearLayout>(R.id.ll_privacyAgreement).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("jumpType", "1")
            openActivity(AgreementAct::class.java, bundle)
        }
        // The update row goes through the permission flow rather than calling checkUpdate
        // directly.
        findViewById<LinearLayout>(R.id.ll_updata).setOnClickListener {
            requestStoragePermissionAndUpdate()
        }
        findViewById<TextView>(R.id.tv_zksr).setOnClickListener {
            openActivity(QRCodeAct::class.java)
        }
    }

    /**
     * 专为更新功能申请存储权限。
     */
    fun requestStoragePermissionAndUpdate() {
        // Builds one request for read and write external storage and attaches both dialog
        // callbacks before request(); the flow continues only when every requested permission is
        // granted.
        val request = PermissionX.init(activity)
            .permissions(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        request.onExplainRequestReason(StorageRationale())
        request.onForwardToSettings(StorageDeniedRationale())
        request.request(object : RequestCallback {
            override fun onResult(
                allGranted: Boolean,
                granted: List<String>,
                denied: List<String>
            ) {
                if (allGranted) {
                    // From Android 8.0 (API 26) on, installing APKs also needs the per-app
                    // unknown-sources grant; without it the settings screen for this package opens
                    // and this callback does not call checkUpdate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (activity.packageManager.canRequestPackageInstalls()) {
                            checkUpdate()
                        } else {
                            val packageURI: Uri =
                                Uri.parse("package:${activity.applicationContext.packageName}")
                            val intent =
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                            activity.startActivityForResult(intent, smallValue)
                        }
                    } else {
                        checkUpdate()
                    }
                } else {
                    // If any permission is denied, the flow ends here with a message and no update
                    // check runs.
                    s.c("您拒绝了存储权限")
                }
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.act_mine_about
}
