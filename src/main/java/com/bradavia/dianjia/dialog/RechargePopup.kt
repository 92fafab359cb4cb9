/*
 * Builds a centered recharge dialog for RechargeAct from a Recharge. A blank id means the user
 * types the amount, so the fixed-amount text is hidden; otherwise the input is hidden and payAmt
 * is shown. A tap on a payment button passes the Recharge and a channel code, "ZFB" or "WX", to
 * activity.pay. For a blank id, the typed amount is first written into recharge.payAmt, changing
 * the caller's object.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Recharge
import com.bradavia.dianjia.mvp.mine.recharge.RechargeAct
import common.util.ToastUtil
import app.config.AppState
import app.util.NumberUtils
import app.util.StringUtil

class RechargePopup(val activity: RechargeAct) {

    fun showRechargePopup(rechargeName: String, recharge: Recharge) {
        XPopup.Builder(activity)
            .asCustom(
                MyCenterPopupView(
                    rechargeName,
                    recharge
                )
            )
            .L()
    }

    /**
     * Inner class, so it uses the outer activity both as its context and as the pay target.
     */
    inner class MyCenterPopupView(var rechargeName: String, var recharge: Recharge) : CenterPopupView(activity) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_mine_recharge
        }

        override fun getPopupWidth(): Int {
            // Takes 80% of XPopupUtils.s(context), truncated, so 1080 gives 864.
            return (XPopupUtils.s(context) * 0.8f).toInt()
        }

        @SuppressLint("SetTextI18n")
        override fun G() {
            findViewById<TextView>(R.id.tv_title).text = "${rechargeName}充值"

            //充值名称
            findViewById<TextView>(R.id.tv_rechargeName).text = rechargeName

            //设置定额充值时
            if (StringUtil.isBlank(recharge.id)) {
                findViewById<TextView>(R.id.tv_pay).visibility = View.GONE
            } else {
                findViewById<EditText>(R.id.et_pay).visibility = View.GONE
                findViewById<TextView>(R.id.tv_pay).text = NumberUtils.formatDouble(recharge.payAmt)
            }

            //判断支付方式
            if (AppState.commonSetting.zfbPay != "1") findViewById<Button>(R.id.bt_alipay).visibility = View.GONE
            // Each button stays visible only when its flag equals the string "1"; any other value
            // hides it.
            if (AppState.commonSetting.wxPay != "1") findViewById<Button>(R.id.bt_wxpay).visibility = View.GONE


            // Listeners are attached even to hidden buttons.
            findViewById<Button>(R.id.bt_alipay).setOnClickListener { pay("ZFB") }
            findViewById<Button>(R.id.bt_wxpay).setOnClickListener { pay("WX") }

        }

        fun pay(payWay: String) {

            // Only the user-entered case reads the input; a fixed recharge keeps its own payAmt.
            if (StringUtil.isBlank(recharge.id)) {
                val pay = findViewById<EditText>(R.id.et_pay)
                recharge.payAmt = NumberUtils.parseScaledDouble(pay.text.toString())
                // Zero and negative amounts are rejected after payAmt has already been
                // overwritten, and the dialog stays open.
                if (recharge.payAmt <= 0) {
                    ToastUtil.show("请输入金额")
                    return
                }
            }

            activity.pay(recharge,payWay)
            // u() runs only after activity.pay has returned.
            u()
        }
    }

}
