/*
 * Shows one of two agreement texts. `initData` reads `jumpType` from the "bundle" extra, sets the
 * title from it and passes the same value to `loadAgreement` as `agreementType`. On success, the
 * `agreementValue` string from the response data fills `tv_content`. Failures are only logged, so
 * the content view keeps its layout text.
 */
package com.bradavia.dianjia.mvp.about_login.agreement

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.util.LogUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import org.json.JSONObject

/** 用户协议、隐私政策 **/
class AgreementAct : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.act_login_agreement
    }

    override fun initData(savedInstanceState: Bundle?) {
        setBackListener()
        // The "bundle" extra is required: `!!` throws if the activity starts without it.
        val param = this.intent.getBundleExtra("bundle")!!
        val jumpType = param.getString("jumpType","")
        val tv_topTitle = findViewById<TextView>(R.id.tv_topTitle)
        // Only "0" gives 用户协议; for example "1" or an empty string both give 隐私政策.
        tv_topTitle.text = if (jumpType == "0") "用户协议" else "隐私政策"
        loadAgreement(jumpType)
    }

    /** 返回事件监听 **/
    fun setBackListener() {
        val iv_back = findViewById<ImageView>(R.id.iv_back)
        iv_back.setOnClickListener { finish() }
    }

    /** 协议获取 **/
    fun loadAgreement(type:String) {
        val params = HashMap<String, String>()
        params["agreementType"] = type
        NetManager.request(this, ApiUrls.userAgreementInfoUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) { LogUtils.infoDefault(errorMeg) }
            override fun onServerError(baseBean: BaseBean) { LogUtils.infoDefault(baseBean.msg) }
            override fun onSuccess(baseBean: BaseBean) {
                try{
                    // The data is serialized back to JSON text with Gson so that `org.json` can
                    // read its fields, whatever type `data` was parsed into.
                    val json = JSONObject(NetManager.gson.toJson(baseBean.data))
                    // `getString` throws when the key is absent; the catch below then leaves the
                    // content unchanged.
                    val agreementValue = json.getString("agreementValue")
                    val tv_content = findViewById<TextView>(R.id.tv_content)
                    tv_content.text = agreementValue
                } catch (e: Exception) { e.printStackTrace() }
            }
        })
    }
}
