/*
 * Shows an update prompt and, when the user picks option 1, gets storage permission and then
 * either reuses an earlier downloaded APK whose versionName matches or downloads a fresh one and
 * launches the system installer. showUpdatePopup must run first, because it sets the URL, the
 * expected version and the file name prefix that apkFile, onIndexChosen and launchInstaller all
 * read. The download runs on a TaskExecutor thread and reports back through the handler with codes
 * 1 (non-200 response), 2 (exception) and 3 (done). Code 3 leads to installApk. On Android O and
 * later, both the cached path and the download path check canRequestPackageInstalls, and when it
 * is false the user is sent to the unknown-sources settings screen.
 */
package app.util

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import androidx.core.content.FileProvider
import app.popup.IndexCallback
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.dialog.UpdateAppPopup
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Acts as the IndexCallback for the UpdateAppPopup it creates, so the popup's choice comes back
 * through onIndexChosen.
 */
class AppUpdater(private val activity: RxAppCompatActivity) : IndexCallback {

    /**
     * Created anew in each showDownloadDialog call, and dismissed by the handler on every outcome.
     */
    private var progressDialog: ProgressDialog? = null


    private var apkUrl = ""
    private var versionName = ""

    /**
     * First dot-separated segment of the app's package name, used as the APK file name; it stays
     * empty until showUpdatePopup runs.
     */
    private var packageSimpleName = ""

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so messages from
     * the download thread are handled there; the codes match those sent by downloadApk.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    progressDialog?.dismiss()
                    d.f.a.a.c.s.b("链接失败")
                    progressDialog?.dismiss()
                }
                2 -> {
                    progressDialog?.dismiss()
                    d.f.a.a.c.s.c("下载失败")
                    // A failed download may leave a partial file, which is removed so it is not
                    // later found and offered for install.
                    FileManager.deleteFile(apkFile)
                    progressDialog?.dismiss()
                }
                3 -> {
                    progressDialog?.dismiss()
                    this@AppUpdater.installApk()
                }
            }
        }
    }

    /**
     * Only index 1 starts the update; any other index does nothing.
     */
    override fun onIndexChosen(index: Int) {
        when (index) {
            1 -> {
                val actions = PermissionX.init(activity)
                    .permissions(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                actions.onExplainRequestReason(StorageRationale)
                actions.onForwardToSettings(StorageDeniedHandler)
                actions.request(object : RequestCallback {
                    override fun onResult(
                        isAgree: Boolean,
                        grantedList: MutableList<String>,
                        deniedList: MutableList<String>
                    ) {
                        if (isAgree) {
                            // From Android O the app needs the per-app install permission before
                            // it can start the installer, so that permission is checked before any
                            // download.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val b: Boolean = activity.packageManager.canRequestPackageInstalls()
                                if (b) {
                                    val currentFile = FileManager.getDownloadFile()
                                    val currentFilePath =
                                        currentFile.getAbsolutePath() + "/" + packageSimpleName + ".apk"
                                    // An earlier download is reused only when its versionName
                                    // equals the one passed to showUpdatePopup; a missing file, an
                                    // unreadable archive or a different version all fall through
                                    // to a fresh download.
                                    if (FileManager.fileExists(currentFilePath)) {
                                        val isVersionMatch =
                                            isApkVersionMatch(currentFilePath, versionName)
                                        if (isVersionMatch) {
                                            installApk()
                                            return
                                        }
                                    }
                                    showDownloadDialog(apkUrl)
                                } else {
                                    val uri =
                                        Uri.parse("package:" + activity.getApplicationContext().getPackageName())
                                    val intent = Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        uri
                                    )
                                    // The result goes to the activity's onActivityResult with
                                    // request code 1; nothing in this method retries the update.
                                    activity.startActivityForResult(intent, 1)
                                }
                            } else {
                                // Below O there is no install permission to check, so this branch
                                // runs the same cache check directly.
                                val currentFile = FileManager.getDownloadFile()
                                val currentFilePath =
                                    currentFile.getAbsolutePath() + "/" + packageSimpleName + ".apk"
                                if (FileManager.fileExists(currentFilePath)) {
                                    val isVersionMatch =
                                        isApkVersionMatch(currentFilePath, versionName)
                                    if (isVersionMatch) {
                                        installApk()
                                        return
                                    }
                                }
                                showDownloadDialog(apkUrl)
                            }
                        } else {
                            d.f.a.a.c.s.c("您拒绝了存储权限")
                        }
                    }
                })
            }
        }
    }

    /**
     * 判断apk包是否是指定版本
     */
    fun isApkVersionMatch(absPath: String, versionName: String): Boolean {
        // Stays false when getPackageArchiveInfo cannot parse the file, for example a truncated
        // download.
        var isVersionMatch = false

        val packageManager = activity.packageManager
        val packageArchiveInfo =
            packageManager.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES)
        if (packageArchiveInfo != null) {
            val applicationInfo = packageArchiveInfo.applicationInfo
            // 指向安装包路径以读取其资源
            applicationInfo.sourceDir = absPath
            applicationInfo.publicSourceDir = absPath
            val appName = packageManager.getApplicationLabel(applicationInfo).toString()
            val packageName = applicationInfo.packageName
            val version = packageArchiveInfo.versionName
            val code = packageArchiveInfo.versionCode
            val icon = packageManager.getApplicationIcon(applicationInfo)
            val ic = applicationInfo.loadIcon(packageManager)

            // Compares versionName strings exactly, so "1.2" and "1.2.0" do not match; versionCode
            // is not consulted.
            isVersionMatch = versionName == version
        }

        return isVersionMatch
    }


    /**
     * 安装Apk
     */
    private fun installApk() {
        // Same install-permission gate as in onIndexChosen, needed because the download path
        // reaches here through handler message 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val b: Boolean = activity.packageManager.canRequestPackageInstalls()
            if (b) {
                launchInstaller()
            } else {
                val uri =
                    Uri.parse("package:" + activity.getApplicationContext().getPackageName())
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    uri
                )
                activity.startActivityForResult(intent, 1)
            }
        } else {
            launchInstaller()
        }
    }

    /**
     * 下载Apk
     */
    private fun downloadApk(url: String, dialog: ProgressDialog?, handler: Handler) {
        var input: InputStream? = null
        var os: FileOutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val httpurl = URL(url)
            val conn = httpurl.openConnection() as HttpURLConnection
            connection = conn
            // Only the connect timeout is bounded; reading the body has no timeout set here.
            conn.connectTimeout = 5000
            val resposeCode = conn.responseCode
            if (resposeCode == 200) {
                if (dialog != null) {
                    // contentLength is -1 when the server sends no length, which leaves the bar
                    // without a usable maximum.
                    dialog.max = conn.contentLength
                }

                input = conn.inputStream
                os = FileOutputStream(apkFile)
                var progress = 0
                val readLen = 1024
                var len = -1
                var buffer = ByteArray(readLen)
                // Progress counts bytes, so for a 3 MB body the bar moves in steps of at most 1024
                // up to about 3,145,728.
                while ((input.read(buffer).also { len = it }) != -1) {
                    os.write(buffer, 0, len)
                    progress += len
                    if (dialog != null) {
                        dialog.progress = progress
                    }
                }
                dialog?.dismiss()

                // Sent only after the whole body is written, so this path never hands a partial
                // file to the installer.
                handler.sendEmptyMessage(3)

            } else {
                handler.sendEmptyMessage(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including timeouts and I/O errors partway through the body, goes to
            // message 2, which deletes the file.
            handler.sendEmptyMessage(2)
        } finally {
            // Streams are closed here rather than after the loop, so they are also released on the
            // error paths.
            try {
                if (input != null) {
                    input.close()
                }
                if (os != null) {
                    os.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            connection?.disconnect()

        }
    }

    /**
     * 显示下载进度条Progress
     */
    private fun showDownloadDialog(url: String) {
        // Not cancelable, so the user waits until the handler dismisses it.
        progressDialog = ProgressDialog(activity)
        progressDialog?.setCancelable(false)
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog?.setMessage("正在下载...")
        progressDialog?.show()
        // Runs off the calling thread; if the pool drops the task when saturated, no handler
        // message arrives and the dialog stays open.
        TaskExecutor.execute(Runnable { downloadApk(url, progressDialog, handler) })
    }


    /**
     * Recomputed on each access from packageSimpleName; for example, package com.example.shop
     * gives com.apk in the download directory.
     */
    private val apkFile: File
        private get() {
            return FileManager.getFile(FileManager.getDownloadFile(),
                "${packageSimpleName}.apk")
        }

    /**
     * 启动安装界面
     */
    private fun launchInstaller() {
        val apkFile = apkFile
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N, file URIs cannot be shared with other apps, so a FileProvider
            // content URI with a read grant is used; the authority must match a provider declared
            // in the manifest.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val authority: String = activity.applicationContext.packageName + ".fileprovider"
            uri = FileProvider.getUriForFile(activity, authority, apkFile)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            // Below N a plain file URI is used, and NEW_TASK is set on this branch only.
            uri = Uri.fromFile(apkFile)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        }
        activity.startActivity(intent)
    }

    /**
     * 显示更新框
     *
     * @param url     App下载地址
     * @param upDateMessage 更新描述
     */
    fun showUpdatePopup(url: String, upDateMessage: String, forceUpdate: Boolean, versionName: String) {
        // These fields must be set before onIndexChosen, which reads them when the user confirms.
        this.apkUrl = url
        this.versionName = versionName

        // For package com.example.shop this keeps only "com".
        packageSimpleName = activity.packageName.split(".").first()
        val p = UpdateAppPopup(activity, this)
        // forceUpdate is passed to the popup unchanged; the popup decides its effect.
        p.show3(upDateMessage, forceUpdate)
    }

    /**
     * PermissionX shows this after the user has denied storage once, explaining why it is needed
     * before asking again.
     */
    private object StorageRationale : ExplainReasonCallback {
        override fun onExplainReason(req: ExplainScope, denied: MutableList<String>) {
            req.showRequestReasonDialog(denied, "应用更新需要获取存储权限", "确定", "取消")
        }
    }

    /**
     * Shown when the permissions are permanently denied, pointing the user to the app settings.
     */
    private object StorageDeniedHandler : ForwardToSettingsCallback {
        override fun onForwardToSettings(request: ForwardScope, denied: MutableList<String>) {
            request.showForwardToSettingsDialog(denied, "请在应用设置中开启存储权限", "确定", "取消")
        }
    }

}
