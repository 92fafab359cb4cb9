/*
 * Shows a popup with a phone number and, when the user picks call, requests CALL_PHONE through
 * PermissionX and dials with a CALL intent if the permission is granted. showCallDialog rejects
 * blank numbers before it builds MyCenterPopupView. The two private listener objects supply the
 * explanation and settings dialogs that PermissionX shows after a refusal. Cancel and call both
 * end by calling u().
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.TextView

import com.lxj.xpopup.core.CenterPopupView
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R

import app.util.StringUtil
import d.f.a.a.c.s
import d.n.b.j.e_2

class CallPhonePopup(val activity:RxAppCompatActivity) {

    fun showCallDialog(tel: String) {
        // A blank number stops here after s.h, and no popup is built.
        if (StringUtil.isBlank(tel)){
            s.h("号码不能为空")
            return
        }
        d.n.b.e_2.a(activity)
            .e(MyCenterPopupView(tel))
            .L()
    }

    inner class MyCenterPopupView(var tel:String): CenterPopupView(activity){

        @SuppressLint("MissingPermission")
        override fun G() {
            val tvTel:TextView= findViewById(R.id.tv_tel)
            val tvCancel:TextView= findViewById(R.id.tv_cancel)
            val tvCall:TextView= findViewById(R.id.tv_call)

            tvTel.text =  tel

            tvCancel.setOnClickListener {
                u()
            }

            // u() is called right after the request is started, not from onResult, so dialing
            // depends on the activity and context rather than on the popup's own handling.
            tvCall.setOnClickListener {
                val request = PermissionX.init(activity)
                    .permissions("android.permission.CALL_PHONE")
                request.onExplainRequestReason(PhoneRationaleListener)
                request.onForwardToSettings(SettingsRedirectListener)
                request.request(object : RequestCallback {
                    override fun onResult(
                            isFullSucceed: Boolean,
                            succeed: List<String?>,
                            failed: List<String?>
                    ) {
                        if (isFullSucceed){
                            // Only a full grant dials, and tel is placed into the URI as given:
                            // "123" becomes "tel:123".
                            val phoneIntent = Intent("android.intent.action.CALL", Uri.parse("tel:$tel"))
                            context.startActivity(phoneIntent)
                        }else{
                            // A partial or complete refusal ends here; no call is attempted.
                            s.c("您拒绝了拨打电话权限")
                        }
                    }
                })
                u()
            }
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_call_phone
        }


        override fun getPopupWidth(): Int {
            // A non-zero a.l is used as the width as it stands. Zero falls back to 80% of
            // e_2.s(context): 1080 gives 864.
            return if (a.l == 0)  (e_2.s(context) * .80f).toInt() else  a.l
        }
    }

    /**
     * Gives the fixed reason text PermissionX shows when a denied permission can still be
     * explained and asked for again.
     */
    private object PhoneRationaleListener : ExplainReasonCallback {
        override fun onExplainReason(request: ExplainScope, permissions: List<String>) {
            request.showRequestReasonDialog(permissions, "拨打电话需要获取电话权限", "确定", "取消")
        }
    }

    /** 点击权限申请被拒绝回调  */
    private object SettingsRedirectListener : ForwardToSettingsCallback {
        /**
         * Runs when the permission can no longer be requested in-app; the dialog sends the user to
         * the app's settings page to grant it there.
         */
        override fun onForwardToSettings(request: ForwardScope, permissions: List<String>) {
            request.showForwardToSettingsDialog(permissions, "请在应用设置中开启电话权限", "确定", "取消")
        }
    }

}
