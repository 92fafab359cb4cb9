/*
 * Signs a user in through a two-step request chain, and separately checks for a newer app version.
 * login posts the credentials and device id. On success it replaces the stored Admin row, writes
 * the token, credentials and branch numbers to PreferenceStore, replaces the matching LoginUser
 * row, then calls loadCommonSettings. That second request stores the CommonSetting row and only
 * then reports onLoginResult(true); a server error or failure at either step reports false.
 * checkVersion compares the installed version name with the server's and shows a dialog or the
 * update popup.
 */
package app.login

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.popup.ConfirmDialog
import app.util.AppUpdater
import app.util.PreferenceStore
import app.util.StringUtil
import app.util.VersionUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Admin
import com.bradavia.dianjia.bean.CommonSetting
import com.bradavia.dianjia.bean.LoginUser
import d.f.a.a.c.s
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class LoginPresenter(val activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    /**
     * Final step of login: its callbacks, not login's own success path, deliver onLoginResult, so
     * the view waits until settings have been fetched.
     */
    fun loadCommonSettings() {
        val map = ApiUrls.commonParams
        NetManager.postRequest(activity, ApiUrls.commonSettingUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val dataStr = NetManager.gson.toJson(baseBean.data)
                    // The untyped data is serialized back to JSON text and parsed as a JSONObject,
                    // which throws JSONException when the data is not an object, such as an array
                    // or a bare string.
                    val jsonObject = JSONObject(dataStr)
                    val setting = NetManager.gson.fromJson(jsonObject.toString(), CommonSetting::class.java)
                    if (setting != null) {
                        // Clearing the table before saving keeps a single CommonSetting row; when
                        // Gson yields null, the previous row is left in place.
                        LitePal.deleteAll(CommonSetting::class.java)
                        setting.save()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // This sits after the catch, so a JSONException still reports a successful login
                // while the old settings row stays.
                view!!.onLoginResult(true)

            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.onLoginResult(false)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.onLoginResult(false)
            }

        })
    }

    fun checkVersion() {
        // Every callback below hides this indicator; on success it is hidden before parsing
        // starts.
        view!!.showLoading("正在查询...")

        NetManager.request(activity, ApiUrls.versionUrl, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                view!!.hideLoading()
                try {
                    val dataStr = NetManager.gson.toJson(baseBean.data)
                    val jsonObject = JSONObject(dataStr)
                    // getString throws when a key is absent, and the broad catch below handles
                    // that and any other error in this block by passing a fixed message to s.b.
                    val remoteVersionName = jsonObject.getString("shanghuVersion")
                    val versionInfo = jsonObject.getString("shanghuVersionInfo")
                    val url = jsonObject.getString("shanghuDownload")
                    if (StringUtil.isBlank(remoteVersionName)) {
                        ConfirmDialog(activity).showSimple("没有找到新的版本号~~~", "确定")
                        return
                    }
                    if (StringUtil.isBlank(url)) {
                        ConfirmDialog(activity).showSimple("没有找到下载地址~~~", "确定")
                        return
                    }
                    val versionName: String = VersionUtils.getVersionName(activity)
                    // Plain string equality, not an ordering: an installed 1.2.0 against a remote
                    // 1.1.9 still differs, so the popup is offered even for an older remote
                    // version.
                    if (versionName == remoteVersionName) {
                        ConfirmDialog(activity).showSimple("已经是最新版本啦~~~", "确定")
                    } else {
                        // The third argument is true only when the stored autoUpdate setting is
                        // exactly "1".
                        AppUpdater(activity).showUpdatePopup(url, versionInfo, "1" == AppState.commonSetting.autoUpdate, remoteVersionName)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    s.b("获取APP版本号出错")
                }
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

    /**
     * Credentials go into the common parameter map; isLogout is stored inverted as loginState, so
     * a call with isLogout true leaves loginState false.
     */
    fun login(username : String, password : String, isLogout : Boolean) {
        val map = ApiUrls.commonParams
        map["username"] = username
        map["password"] = password
        // Use the stored value when present, otherwise a generated device id
        val deviceId = if (StringUtil.isBlank(AppState.sessionToken)) VersionUtils.getDeviceId() else AppState.sessionToken!!
        map["deviceId"] = deviceId

        NetManager.postRequest(activity, ApiUrls.supplyLoginPwdUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // There is no try block here, so malformed data throws out of onSuccess before
                // anything is saved.
                val jsonObject = JSONObject(NetManager.gson.toJson(baseBean.data))
                val admin = NetManager.gson.fromJson(jsonObject.toString(), Admin::class.java)
                // Only the latest Admin is kept; its token and branch numbers are copied into
                // preferences below.
                LitePal.deleteAll(Admin::class.java)
                admin.save()

                val preferences = PreferenceStore.instance
                // Signing in as a different username resets getItemNameTime to 0; signing in again
                // as the same user keeps it.
                if (preferences.getString("username") != username) {
                    preferences.putLong("getItemNameTime",0L)
                }
                preferences.putString("token", admin.token)
                preferences.putString("pass", password)
                preferences.putString("username", username)
                preferences.putString("branchNo", admin.branchNo)
                preferences.putString("dbBranchNo", admin.dbBranchNo)
                preferences.putBoolean("loginState", !isLogout)

                // Only the earlier row for this clientNo and username is removed, so each pair
                // keeps one LoginUser while other users' rows remain.
                LitePal.deleteAll(LoginUser::class.java, "clientNo = ? and userName = ?", ApiUrls.clientNo.toString(), username)
                val loginUser = LoginUser()
                loginUser.userName = username
                loginUser.userPass = password
                loginUser.branchName = admin.branchName
                loginUser.clientNo = ApiUrls.clientNo.toString()

                loginUser.save()
                // Login is not reported yet; the result arrives through loadCommonSettings.
                loadCommonSettings()
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.onLoginResult(false)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.onLoginResult(false)
            }

        })
    }
}
