/*
 * Shows a payment result screen whose PayPresenter2 presenter starts WeChat, Alipay, CCB or
 * recharge payments and reports back through the PayCallback methods. initData wires the buttons
 * and passes the intent's "bundle" to handlePayBundle, which stores payWay, payAmount, sheetNo and
 * recharge and then calls the presenter. onPayMessage creates the IWXAPI from the app id the
 * presenter supplies, and from then on onNewIntent hands each new intent to it before reloading
 * the screen, so wallet replies reach onResp. onPayResult forwards the stored payment fields
 * together with the presenter's URL to WebPayAct.
 */
package com.bradavia.dianjia.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import common.util.ToastUtil
import app.pay.PayCallback
import app.pay.PayPresenter2
import app.popup.ConfirmDialog
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Recharge
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.balance.BalanceAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.mvp.settlement.webpay.WebPayAct

class WXPayEntryActivity : BaseMvpActivity<PayCallback,PayPresenter2>(),PayCallback,IWXAPIEventHandler {
    private var sheetNo:String = ""
    private var payWay = 0
    private var recharge:Recharge? = null
    private var payAmount = 0.0
    /**
     * This stays null until onPayMessage runs; until then onNewIntent skips handleIntent.
     */
    private var wxApi: IWXAPI? = null

    override fun initData(savedInstanceState: Bundle?) {
        // 隐藏不必要的View
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        findViewById<TextView>(R.id.tv_topTitle).text = "支付"
        findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.GONE

        initListeners()

        // 获取Intent携带的数据
        intent.getBundleExtra("bundle")?.let {
            handlePayBundle(it)
        }
    }

    override fun onPayMessage(appid: String) {
        // Every call builds a new API object for the given app id and replaces the earlier one.
        wxApi = WXAPIFactory.createWXAPI(this, appid)
        // Passes this activity's intent so that a wallet response carried by it is dispatched to
        // onResp.
        wxApi!!.handleIntent(intent, this)
    }

    /**
     * Copies the current payWay, amount and sheet number into the bundle, so WebPayAct sees the
     * values of the last handled bundle; this activity is not finished.
     */
    override fun onPayResult(urlText: String, webPayType:Int) {
        val bundle = Bundle()
        bundle.putInt("webPayType",webPayType)
        bundle.putInt("payWay",payWay)
        bundle.putDouble("payAmt",payAmount)
        bundle.putString("sheetNo",sheetNo)
        bundle.putString("urlText",urlText)

        openActivity(WebPayAct::class.java,bundle)
    }

    fun getPayWay():Int{
        return payWay
    }

    fun getSheetNo():String{
        return sheetNo
    }

    override fun createPresenter(): PayPresenter2 {
        return PayPresenter2(this)
    }

    fun handlePayBundle(bundle: Bundle){
        payWay = bundle.getInt("payWay",0)
        payAmount = bundle.getDouble("payAmt",0.0)

        findViewById<TextView>(R.id.tv_payAmt).text = payAmount.toString()

        // Unlike the other screen, this one also labels ways 1, 4, 5, 6, 12, 13 and 16; any
        // unlisted value leaves the previous label in place.
        when(payWay){
            1 -> findViewById<TextView>(R.id.tv_payWay).text = "储值支付"
            2, 22, 32 -> findViewById<TextView>(R.id.tv_payWay).text = "微信支付"
            3, 23, 33 -> findViewById<TextView>(R.id.tv_payWay).text = "支付宝支付"
            4 -> findViewById<TextView>(R.id.tv_payWay).text = "快捷支付"
            5 -> findViewById<TextView>(R.id.tv_payWay).text = "建行支付"
            6 -> findViewById<TextView>(R.id.tv_payWay).text = "货到付款"
            12 -> findViewById<TextView>(R.id.tv_payWay).text = "混合微信支付"
            13 -> findViewById<TextView>(R.id.tv_payWay).text = "混合支付宝支付"
            16 -> findViewById<TextView>(R.id.tv_payWay).text = "混合货到付款"
        }



        // A reused screen starts again from the layout's views and words.
        findViewById<LinearLayout>(R.id.ll_sheetNo).visibility = View.VISIBLE
        findViewById<Button>(R.id.bt_detail).visibility = View.VISIBLE
        // The texts are reset to fixed strings rather than to saved layout defaults, so editing
        // the layout's words does not change what a reused screen shows.
        findViewById<TextView>(R.id.tv_saveOrder).text = "下单成功"
        findViewById<Button>(R.id.bt_toMain).text = "返回首页"

        when(payWay){
            // Recharge ways read a serialized Recharge and hide the sheet row, and sheetNo keeps
            // its earlier value.
            22,23 -> {
                recharge = bundle.getSerializable("recharge") as Recharge

                findViewById<LinearLayout>(R.id.ll_sheetNo).visibility = View.GONE
                // 按钮的显示逻辑
                findViewById<Button>(R.id.bt_detail).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_saveOrder).text = "充值"
                findViewById<Button>(R.id.bt_toMain).text = "返回"
            }
            32,33 -> {
                sheetNo = bundle.getString("sheetNo","")
                findViewById<TextView>(R.id.tv_sheetNo).text = sheetNo
                // 按钮的显示逻辑
                findViewById<Button>(R.id.bt_detail).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_saveOrder).text = "司机收款"
                findViewById<Button>(R.id.bt_toMain).text = "返回"
            }
            else -> {
                sheetNo = bundle.getString("sheetNo","")
                findViewById<TextView>(R.id.tv_sheetNo).text = sheetNo
            }
        }

        // With an amount of zero or less, only the toast appears and no presenter call is made.
        if(payAmount <= 0){
            ToastUtil.show("支付金额为0，无需支付")
        }else{
            // Only the listed ways start a payment; for example, 12 and 32 go through payWechat
            // just like 2, while 1, 4, 6 and 16 only update the labels.
            when(payWay){
                2, 12, 32 -> presenter.payWechat(payAmount, sheetNo)

                3, 13, 33 -> presenter.payAlipay(payAmount, sheetNo)

                5 -> presenter.payCcb(payAmount, sheetNo)

                22 -> presenter.rechargeWechat(recharge!!)

                23 -> presenter.rechargeAlipay(recharge!!)
            }
        }

    }

    fun initListeners(){
        // 返回页面
        findViewById<Button>(R.id.bt_toMain).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The activity finishes, then ways 22 and 23 open BalanceAct and every other value
                // opens MainAct.
                finish()
                when {
                    getPayWay() == 22 || getPayWay() == 23 ->{
                        openActivity(BalanceAct::class.java)
                    }
                    getPayWay() != 22 && getPayWay() != 23 ->{
                        openActivity(MainAct::class.java)
                    }
                }
            }
        })

        // 订单详情
        findViewById<Button>(R.id.bt_detail).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle2 = Bundle()
                bundle2.putString("sheetNo",getSheetNo())
                openActivity(SheetDetailAct::class.java,bundle2)
            }
        })
    }

    /**
     * A bundle delivered to a running instance reloads this screen and may start another payment.
     * The wallet's answer arrives the same way and goes to onResp.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let{
            // This runs before the bundle check, so a wallet reply is delivered even when the
            // intent has no "bundle".
            wxApi?.handleIntent(it, this)
            // 获取Intent携带的数据
            val bundle = it.getBundleExtra("bundle")
            bundle?.let{
                handlePayBundle(it)
            }
        }
    }


    override fun onResp(resp: BaseResp) {
        // Only mini-program launch responses are shown; an extMsg of "1" is reported as success,
        // "3" as failure and "2" as cancelled.
        if(resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
            val launchMiniProResp = resp as WXLaunchMiniProgram.Resp
            val extraData = launchMiniProResp.extMsg

            var result = ""
            if("1" == extraData){
                result = "支付成功"
            }else if("3" == extraData){
                result = "支付失败"
            }else if("2" == extraData){
                result = "取消支付"
            }

            ConfirmDialog(getActivity()).showSimple(result, "确定")
        }

    }

    override fun getLayoutId() = R.layout.act_wxentry


    /**
     * The back key does nothing, so leaving the screen goes through bt_toMain, which also chooses
     * the next screen.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }


    override fun onReq(req: BaseReq) {

    }
}
