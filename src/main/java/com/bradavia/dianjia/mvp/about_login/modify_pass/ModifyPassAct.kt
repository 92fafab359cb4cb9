/*
 * Lets a user change the password for the phone number passed in, checking the input before
 * sending it to the server. initData fills the title and phone label, and shows the old-password
 * field only outside the allowed environment. The confirm button runs the checks in setListeners
 * and then calls submitNewPassword. A successful response stores the new password under the "pass"
 * preference, which the next old-password check reads, and closes the screen.
 */
package com.bradavia.dianjia.mvp.about_login.modify_pass

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import common.util.ToastUtil
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.util.PreferenceStore
import app.util.StringUtil

class ModifyPassAct : BaseActivity() {

  override fun initData(bundle: Bundle?) {
    MobclickAgent.onEvent(this, "modifyPass")
    (getView(R.id.tv_topTitle) as TextView).text = "修改密码"
    setListeners()
    // The caller must supply a "bundle" extra. Its "tel" value, empty by default, is shown here
    // and later read back from this label as the username to submit.
    val string = intent.getBundleExtra("bundle").getString("tel", "")
    (getView(R.id.tv_tel) as TextView).text = string
    if (AppEnvironment.isAllowedEnv()) {
      (getView(R.id.et_oldPass) as EditText).visibility = View.GONE
    } else {
      (getView(R.id.et_oldPass) as EditText).visibility = View.VISIBLE
    }
  }

  fun submitNewPassword(pass: String) {
    // Each of the three callbacks below hides this loading indicator before reporting its result.
    showLoading("正在提交新密码")
    val map = ApiUrls.commonParams
    map["username"] = (getView(R.id.tv_tel) as TextView).text.toString()
    map["password"] = pass

    NetManager.request(activity, ApiUrls.modifyPasswordUrl, map, object : BaseObserver() {
      override fun onServerError(baseBean: BaseBean) {
        hideLoading()
        ToastUtil.showMessage(baseBean.msg)
      }

      override fun onSuccess(baseBean: BaseBean) {
        hideLoading()
        PreferenceStore.instance.putString("pass", pass)
        ToastUtil.showSuccess("密码修改成功")
        finish()
      }

      override fun onFailure(code: Int, errorMeg: String) {
        hideLoading()
        ToastUtil.showError(errorMeg)
      }

    })
  }

  override fun getLayoutId(): Int = R.layout.act_login_modify_pass

  private var viewCache: HashMap<Int, View?>? = null
  /**
   * Looks up each view by id once and reuses it. A null result is stored too, but it counts as a
   * miss, so findViewById runs again on the next call.
   */
  fun getView(i: Int): View? {
    if (viewCache == null) viewCache = HashMap()
    var view = viewCache!![i]
    if (view == null) {
      view = findViewById(i)
      viewCache!![i] = view
    }
    return view
  }

  fun setListeners() {
    getView(R.id.iv_back)!!.setOnClickListener { finish() }
    getView(R.id.bt_sure)!!.setOnClickListener {
      val pass = PreferenceStore.instance.getStringOrDefault("pass", "111")
      val oldPass = (getView(R.id.et_oldPass) as EditText).text.toString().trim()
      val newPass = (getView(R.id.et_pass1) as EditText).text.toString().trim()
      val newPassAgain = (getView(R.id.et_pass2) as EditText).text.toString().trim()

      // The old password is checked only when its field is shown, against the last stored value.
      // After that, both new entries must be non-blank and equal after trimming, so " abc" and
      // "abc " pass.
      if (!AppEnvironment.isAllowedEnv()) {
        if (!AppEnvironment.isAllowedEnv() && StringUtil.isBlank(oldPass)) {
          ToastUtil.showWarning("请输入旧密码")
          return@setOnClickListener
        }
        if (oldPass != pass) {
          ToastUtil.showWarning("旧密码输入错误")
          return@setOnClickListener
        }
      }

      if (StringUtil.isBlank(newPass) || StringUtil.isBlank(newPassAgain)) {
        ToastUtil.showWarning("请输入密码")
        return@setOnClickListener
      }
      if (newPass != newPassAgain) {
        ToastUtil.showError("两次密码输入不一致")
        return@setOnClickListener
      }

      submitNewPassword(newPass)
    }
  }

}
