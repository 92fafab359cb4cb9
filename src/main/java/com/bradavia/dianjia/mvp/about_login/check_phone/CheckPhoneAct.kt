/*
 * Checks a phone number with an SMS code before forgot-password or registration. `initData` reads
 * `tel` and `jumpType` from the "bundle" extra and fills in the phone field. For `jumpType` "2" it
 * also asks for location permissions. The get-code button checks the number, then calls
 * `sendVerifyCode`, which starts a countdown and, on success, stores the returned code and phone
 * in fields. The confirm button compares the typed code and phone with those fields, then passes
 * the phone on to `ModifyPassAct` (`jumpType` "0") or `RegisterAct`. A successful send is
 * therefore needed before confirming can pass.
 */
package com.bradavia.dianjia.mvp.about_login.check_phone

import android.Manifest
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.util.AesUtils
import app.util.StringUtil
import app.widget.VerifyCodeTimer
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.dianjia.mvp.about_login.register.RegisterAct
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.permissionx.guolindev.PermissionX
import d.f.a.a.c.s

class CheckPhoneAct : BaseActivity() {

    /** 验证码 **/
    var verifyCode: String = ""
    /** 手机号 **/
    private var phone: String = ""
    /** 跳转类型：0 为忘记密码，其他为注册 **/
    var jumpType: String = "0"


    override fun initData(savedInstanceState: Bundle?) {
        val tv_topTitle = findViewById<TextView>(R.id.tv_topTitle)
        tv_topTitle.text = "手机验证"

        setClickListeners()

        val bundle = this.intent.getBundleExtra("bundle")
        phone = bundle.getString("tel","")
        jumpType = bundle.getString("jumpType","0")
        val et_tel = findViewById<EditText>(R.id.et_tel)
        et_tel.setText(phone)

        // Only `jumpType` "2" triggers the permission request; every other value skips it.
        if (jumpType == "2"){
            val request = PermissionX.init(getActivity()).permissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.ACCESS_FINE_LOCATION)
            // 定位权限提示
            request.onExplainRequestReason { dialog, permissions -> dialog.showRequestReasonDialog(permissions, "使用注册时需要获取您当前的位置详细信息，否则无法使用注册。", "确定", "取消") }
            request.onForwardToSettings { dialog, permissions -> dialog.showForwardToSettingsDialog(permissions, "使用注册时需要获取您当前的位置详细信息，请在应用设置中开启定位权限，否则无法使用注册。", "确定", "取消") }
            request.request { allGranted, grantedList, deniedList ->
                if (!allGranted){
                    s.c("您拒绝了定位权限")
                    openActivity(LoginAct::class.java)
                    finish()
                }
            }
        }
    }

    /** 事件监听 **/
    fun setClickListeners() {
        val iv_back = findViewById<ImageView>(R.id.iv_back)
        iv_back.setOnClickListener {
            // For forgot-password the back button just closes this screen. Other types open
            // `LoginAct` without finishing this one.
            if (jumpType == "0"){
                finish()
            }else{
                openActivity(LoginAct::class.java)
            }
        }

        val tv_getCode = findViewById<TextView>(R.id.tv_getCode)
        tv_getCode.setOnClickListener {
            val tel = findViewById<EditText>(R.id.et_tel).text.toString().trim()
            // An invalid number starts no countdown and sends no request.
            if (StringUtil.isPhoneNumber(tel)) {
                MobclickAgent.onEvent(getActivity(),"getCode")
                sendVerifyCode(tel)
            }
            else s.b("手机号输入错误")
        }
        val bt_sure = findViewById<Button>(R.id.bt_sure)
        bt_sure.setOnClickListener {

            val verifyCode = findViewById<EditText>(R.id.et_code).text.toString().trim()

            // Checks run in order: phone format, non-empty code, code equal to the stored one, and
            // phone unchanged since the code was sent. For example, if the field is edited to
            // another number after a code arrives, the last check fails.
            if (!StringUtil.isPhoneNumber(findViewById<EditText>(R.id.et_tel).text.toString())) { s.b("手机号输入错误"); return@setOnClickListener }
            if (StringUtil.isBlank(verifyCode)) { s.h("请输入验证码"); return@setOnClickListener }
            // The local `verifyCode` shadows the field, so the qualified name reads the value
            // stored by `sendVerifyCode`.
            if (verifyCode != this@CheckPhoneAct.verifyCode) { s.b("验证码输入错误"); return@setOnClickListener }
            if (findViewById<EditText>(R.id.et_tel).text.toString().trim() != phone) { s.b("手机号输入错误"); return@setOnClickListener }
            val bundle = Bundle()
            bundle.putString("tel",findViewById<EditText>(R.id.et_tel).text.toString())
            if (jumpType == "0") {
                //跳转设置密码
                openActivity(ModifyPassAct::class.java, bundle)
            }else{
                //跳转注册
                openActivity(RegisterAct::class.java, bundle)
            }
            // This screen is finished after forwarding, so going back from the next screen skips
            // it.
            finish()
        }
    }

    /** 发送验证码 **/
    fun sendVerifyCode(phone: String) {
        val tv_getCode = findViewById<TextView>(R.id.tv_getCode)
        // The countdown starts before the request. Both failure callbacks call `onFinish` to end
        // it early, so another code can be requested.
        val timer = VerifyCodeTimer(tv_getCode)
        timer.start()
        // The phone is sent encrypted. The MD5 sign covers the key, the encrypted phone and a
        // fixed version string.
        val ePhone = AesUtils.encrypt(phone)
        val params = ApiUrls.commonParams
        params["phone"] = ePhone
        params["sign"] = AesUtils.md5("code=${AesUtils.getKey()}&phone=$ePhone&version=1.0")
        // Forgot-password ("0") sends type "2"; every other `jumpType` sends "3".
        params["type"] = if (jumpType == "0") "2" else "3"
        NetManager.request(getActivity(), ApiUrls.sendVerifyCodeUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                timer.onFinish()
            }
            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                timer.onFinish()
            }
            // Stores the text form of `data` as the expected code and records which phone it was
            // sent to. The confirm checks compare against both of these values.
            override fun onSuccess(baseBean: BaseBean) { verifyCode = baseBean.data.toString(); this@CheckPhoneAct.phone = phone }
        })
    }

    override fun getLayoutId(): Int { return R.layout.act_login_check_phone }
}
