/*
 * Drives the login screen's network calls: password login, account check and loading common
 * settings. login and checkAccount post credentials plus a device id, then on success replace the
 * locally stored Admin row, write token, username and branch fields to PreferenceStore, and chain
 * into loadCommonSettings. loadCommonSettings replaces the stored CommonSetting and reports
 * through onSettingsResult, which is also how login reports its own failures. checkAccount also
 * reports through onUrlLogin right after starting the settings request, without waiting for it.
 * Every callback dereferences view with !!, so the view must stay attached until responses arrive.
 */
package app.login.account

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import common.util.ToastUtil
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.PreferenceStore
import app.util.StringUtil
import app.util.VersionUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Admin
import com.bradavia.dianjia.bean.CommonSetting
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class LoginPresenter(private val activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    fun loadCommonSettings() {

        val map = ApiUrls.commonParams

        NetManager.postRequest(activity, ApiUrls.commonSettingUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // Round-trips data through Gson to JSON text and back to get a typed
                    // CommonSetting; when it is non-null it becomes the only stored CommonSetting
                    // row.
                    val jsonObject1 = JSONObject(NetManager.gson.toJson(baseBean.data))
                    val support: CommonSetting? = NetManager.gson.fromJson(jsonObject1.toString(),
                            CommonSetting::class.java)
                    if (support != null) {
                        LitePal.deleteAll(CommonSetting::class.java)
                        support.save()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                view!!.onSettingsResult(true)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.onSettingsResult(false)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                view!!.onSettingsResult(false)
            }
        })
    }

    fun login(username: String, password: String) {

        val map = ApiUrls.commonParams

        map["username"] = username
        map["password"] = password

        // Prefers the session token as deviceId and falls back to the device id when the token is
        // blank; the !! throws if both are null.
        var s = AppState.sessionToken
        if (StringUtil.isBlank(s)) {
            s = VersionUtils.getDeviceId()
        }
        map["deviceId"] = s!!

        NetManager.postRequest(activity, ApiUrls.supplyLoginPwdUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val jsonObject1 = JSONObject(NetManager.gson.toJson(baseBean.data))
                val user = NetManager.gson.fromJson(jsonObject1.toString(), Admin::class.java)
                LitePal.deleteAll(Admin::class.java)
                user.save()
                // Resets getItemNameTime to 0 only when a different username signs in than the one
                // stored last time; the check runs before username is overwritten below.
                if (PreferenceStore.instance.getString("username") != username) {
                    PreferenceStore.instance.putLong2("getItemNameTime", 0)
                }
                PreferenceStore.instance.putString2("token", user.token)
                PreferenceStore.instance.putString2("pass", password)
                PreferenceStore.instance.putString2("username", username)
                PreferenceStore.instance.putString2("branchNo", user.branchNo)
                PreferenceStore.instance.putString2("dbBranchNo", user.dbBranchNo)

                // login reports success only through this call's onSettingsResult, never directly.
                loadCommonSettings()
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.onSettingsResult(false)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                view!!.onSettingsResult(false)
            }
        })
    }

    fun checkAccount(username: String) {

        val map = ApiUrls.commonParams

        map["username"] = username

        var s = AppState.sessionToken
        if (StringUtil.isBlank(s)) {
            s = VersionUtils.getDeviceId()
        }
        map["deviceId"] = s!!

        NetManager.postRequest(activity, ApiUrls.supplyLoginUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val jsonObject1 = JSONObject(NetManager.gson.toJson(baseBean.data))
                val user = NetManager.gson.fromJson(jsonObject1.toString(), Admin::class.java)
                LitePal.deleteAll(Admin::class.java)
                user.save()
                if (PreferenceStore.instance.getString("username") != username) {
                    PreferenceStore.instance.putLong2("getItemNameTime", 0)
                }
                PreferenceStore.instance.putString2("token", user.token)
                // Clears any saved password, since this request sends none.
                PreferenceStore.instance.putString2("pass", "")
                PreferenceStore.instance.putString2("username", username)
                PreferenceStore.instance.putString2("branchNo", user.branchNo)
                PreferenceStore.instance.putString2("dbBranchNo", user.dbBranchNo)

                // Started without waiting, so onUrlLogin(1) below fires before the settings result
                // arrives.
                loadCommonSettings()

                view!!.onUrlLogin(1, username)
            }

            override fun onServerError(baseBean: BaseBean) {
                // Server code -4 maps to result 3 for an unknown account; any other server error
                // shows its message and maps to 2, as does a network failure.
                if (baseBean.code == "-4") {
                    ToastUtil.showMessage("账号不存在，请注册后再使用")
                    view!!.onUrlLogin(3, username)
                } else {
                    ToastUtil.showMessage(baseBean.msg)
                    view!!.onUrlLogin(2, username)
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                view!!.onUrlLogin(2, username)
            }
        })
    }
}
