/*
 * Shows a payment result screen and starts a payment through a PayLauncher presenter, using the
 * "bundle" extra of the launching intent or of a later one. initData hides fixed views, saves the
 * layout's default texts and wires the buttons before it passes the bundle to handlePayBundle;
 * onNewIntent sends later bundles down the same path. handlePayBundle stores payWay, payAmount,
 * sheetNo and recharge in fields that the click listeners read only when clicked, so they act on
 * the latest bundle. onResp turns the extMsg of a mini-program launch response into a dialog
 * message.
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
import app.pay.PayLauncher
import app.popup.ConfirmDialog
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Recharge
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.balance.BalanceAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct

class WXEntryActivity: BaseMvpActivity<Any,PayLauncher>(), IWXAPIEventHandler {
    /**
     * Only the order branches assign this, so a recharge bundle (22 or 23) keeps whatever an
     * earlier bundle left here, or "" on a fresh instance.
     */
    private var sheetNo:String = ""
    /**
     * Selects the label, the layout and the launcher call: 2, 12, 22 and 32 are labelled as WeChat
     * payment, 3, 13, 23 and 33 as Alipay, and 0 means no bundle set it.
     */
    private var payWay = 0
    private var recharge:Recharge? = null
    private var payAmount = 0.0
    /**
     * Both defaults are captured once in initData, before any bundle renames the views, so that
     * handlePayBundle can restore them when a reused instance gets a new bundle.
     */
    private var defaultSaveOrderText: CharSequence = ""
    private var defaultToMainText: CharSequence = ""

    override fun initData(savedInstanceState: Bundle?) {
        // 隐藏不必要的View
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.GONE
        findViewById<TextView>(R.id.tv_topTitle).text = "支付"
        // This must run before handlePayBundle; otherwise the saved default would already be a
        // replaced text such as "充值".
        defaultSaveOrderText = findViewById<TextView>(R.id.tv_saveOrder).text
        defaultToMainText = findViewById<Button>(R.id.bt_toMain).text

        initListeners()

        // 获取Intent携带的数据
        intent.getBundleExtra("bundle")?.let {
            handlePayBundle(it)
        }
    }

    fun getPayWay():Int{
        return payWay
    }
    fun getSheetNo():String{
        return sheetNo
    }

    override fun createPresenter(): PayLauncher {
        return PayLauncher(this)
    }

    /**
     * Reads payWay and payAmt, resets the views to the layout state, applies the per-way layout,
     * and then starts the payment only when the amount is positive.
     */
    fun handlePayBundle(bundle: Bundle){
        payWay = bundle.getInt("payWay",0)
        payAmount = bundle.getDouble("payAmt",0.0)

        // A Double prints with its decimal part, so an amount of 10 shows as "10.0".
        findViewById<TextView>(R.id.tv_payAmt).text = payAmount.toString()
        when(payWay){
            2,12,22,32 ->findViewById<TextView>(R.id.tv_payWay).text = "微信支付"
            3,13,23,33 ->findViewById<TextView>(R.id.tv_payWay).text = "支付宝支付"
        }

        // This reset keeps a second bundle from inheriting the hidden sheet row or the renamed
        // buttons left behind by a recharge bundle or a driver-collection bundle.
        findViewById<LinearLayout>(R.id.ll_sheetNo).visibility = View.VISIBLE
        findViewById<Button>(R.id.bt_detail).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.GONE
        findViewById<TextView>(R.id.tv_saveOrder).text = defaultSaveOrderText
        findViewById<Button>(R.id.bt_toMain).text = defaultToMainText

        when(payWay){
            2,12,3,13 -> {
                sheetNo = bundle.getString("sheetNo","")
                findViewById<TextView>(R.id.tv_sheetNo).text = sheetNo
            }
            22,23 -> {
                // Recharge ways carry a serialized Recharge instead of a sheet number, and the
                // launch step below passes it on with !!.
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
                findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_saveOrder).text = "司机收款"
                findViewById<Button>(R.id.bt_toMain).text = "返回"
            }
        }

        // With an amount of zero or less, only the toast appears and no launcher is called, but
        // the labels and layout above are still updated.
        if(payAmount <= 0){
            ToastUtil.show("支付金额为0，无需支付")
        }else{
            when(payWay){
                // Order payments pass the fixed type "0"; ways 32 and 33 pass the bundle's "type"
                // string, which is "" when it is absent.
                2,12 -> presenter.launchWxMiniPay(payAmount,sheetNo,"0")
                3,13 -> presenter.launchAlipayMiniPay(payAmount,sheetNo,"0")
                22 -> presenter.launchWxRechargePay(recharge!!)
                23 -> presenter.launchAlipayRechargePay(recharge!!)
                32 -> presenter.launchWxMiniPay(payAmount,sheetNo,bundle.getString("type",""))

                33 -> presenter.launchAlipayMiniPay(payAmount,sheetNo,bundle.getString("type",""))
            }
        }
    }

    fun initListeners(){
        // 返回页面
        findViewById<Button>(R.id.bt_toMain).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The activity finishes first, then opens BalanceAct for recharge ways 22 and 23
                // and MainAct for every other value, including 0 when no bundle arrived.
                finish()
                when{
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
                // The detail screen receives the current sheetNo, which can be "" if no order
                // bundle was handled.
                val bundle2 = Bundle()
                bundle2.putString("sheetNo",getSheetNo())
                openActivity(SheetDetailAct::class.java,bundle2)
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let{
            // 获取Intent携带的数据
            val bundle = it.getBundleExtra("bundle")
            bundle?.let{
                handlePayBundle(it)
            }
        }
    }


    override fun onResp(resp: BaseResp) {
        // Responses of any other type are ignored here.
        if(resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
            val launchMiniProResp = resp as WXLaunchMiniProgram.Resp
            val extraData = launchMiniProResp.extMsg

            var result = ""
            // An extMsg of "1" is reported as success, "3" as failure and "2" as cancelled.
            if("1" == extraData){
                result = "支付成功"
            }else if("3" == extraData){
                result = "支付失败"
            }else if("2" == extraData){
                result = "取消支付"
            }
            val dialog = ConfirmDialog(getActivity())
            dialog.showSimple(result, "确定")
        }

    }

    override fun getLayoutId() = R.layout.act_wxentry
    /**
     * The back key does nothing, so bt_toMain is the only way out of this screen.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }

    override fun onReq(req: BaseReq) {

    }
}
