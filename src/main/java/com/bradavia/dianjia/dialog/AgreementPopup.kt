/*
 * Shows a popup with either the user agreement or the privacy policy, loads its text from the
 * server, and reports whether the user accepted to the listener given at construction.
 * showAgreement hands a new MyCenterPopupView for the requested type to the d.n.b.e_2 chain. The
 * popup's G override sets the title, starts loadAgreementContent and wires the two buttons. Both
 * button paths call onAgreementChecked with the popup's own agreementType and then call u(). A
 * refusal only counts once it is confirmed in a ConfirmDialog, where picking index 1 still reports
 * agreement.
 */
package com.bradavia.dianjia.dialog

import android.widget.TextView

import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean

import app.ViewIds
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import d.f.a.a.c.s
import d.n.b.j.e_2

import org.json.JSONObject

class AgreementPopup(val activity:RxAppCompatActivity, val iAgreement: AgreementListener) {

    /**
     * Receives the popup's agreementType together with the user's answer, so one listener can tell
     * the two agreement kinds apart.
     */
    interface AgreementListener {
        fun onAgreementChecked(agreementType:String,isAgree:Boolean)
    }

    fun showAgreement(
        agreementType: String
    ) {
        d.n.b.e_2.a(activity)
            .m(false)
            .l(false)
            .e(MyCenterPopupView(agreementType))
            .L()
    }


    /**
     * 自定义的居中Popup
     */
    inner class MyCenterPopupView(var agreementType: String): CenterPopupView(activity){

        override fun G() {
            val tvTitle:TextView = findViewById(ViewIds.tv_title)
            // Only the exact string "0" selects the user-agreement title; every other value gets
            // the privacy-policy title.
            tvTitle.text =  if (agreementType == "0") "用户协议" else "隐私政策"

            loadAgreementContent()

            val tvCancel:TextView = findViewById(ViewIds.tv_cancel)
            tvCancel.setOnClickListener {
                // Cancel does not report refusal directly: index 1 from the ConfirmDialog reports
                // agreement and any other index reports refusal, and both branches then call u().
                ConfirmDialog(activity,IndexCallback { index ->
                    if (index == 1){
                        iAgreement.onAgreementChecked(agreementType,true)
                        u()
                    }else{
                        iAgreement.onAgreementChecked(agreementType,false)
                        u()
                    }
                }).showWithLeft("拒绝后将无法使用，是否继续？","拒绝协议","同意协议", 1)
            }



            val tvSure:TextView = findViewById(ViewIds.tv_sure)
            tvSure.setOnClickListener{
                iAgreement.onAgreementChecked(agreementType,true)
                u()
            }

        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_agreement
        }

        fun loadAgreementContent(){
            val params: MutableMap<String, String> = HashMap()
            params["agreementType"] = agreementType

            NetManager.request(activity,ApiUrls.userAgreementInfoUrl,params,object : BaseObserver(){
                override fun onSuccess(baseBean: BaseBean) {
                    try {
                        // The response data goes back through Gson to JSON text so that JSONObject
                        // can read agreementValue whatever type data was parsed into. A missing
                        // field throws, and the exception is only printed, so the text view keeps
                        // its old content.
                        val info = NetManager.gson.toJson(baseBean.data)
                        val obj = JSONObject(info)
                        val agreementValue = obj.getString("agreementValue");
                        val tvAgreement:TextView = findViewById(ViewIds.tv_agreement)
                        tvAgreement.text = agreementValue

                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }

                override fun onServerError(baseBean: BaseBean) {
                    s.c(baseBean.msg)
                }

                override fun onFailure(e: Int, errorMeg: String) {
                    s.b(errorMeg)
                }

            })
        }


        /**
         * Height and max height are both 70% of e_2.q(context), and width is 80% of
         * e_2.s(context); for example, 2000 gives 1400.
         */
        override fun getPopupHeight(): Int {
            return (e_2.q(context) * .7f).toInt()
        }

        override fun getPopupWidth(): Int {
            return (e_2.s(context) * .8f).toInt()
        }

        override fun getMaxHeight(): Int {
            return (e_2.q(context) * .7f).toInt()
        }

    }

}
