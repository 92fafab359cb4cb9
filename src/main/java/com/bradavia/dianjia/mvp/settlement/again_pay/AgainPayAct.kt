/*
 * Shows an existing order again so it can be paid. initData reads the Sheet passed in the intent
 * and fills in its number, date, quantities, discounts and amount due. It then lists
 * AppState.recentGoods through initGoodsList. The settle button opens a PayAgainPopup, and
 * startPay turns payWay and the amount into request parameters for RechargePresenter.payAgain. The
 * presenter reports back through onPayResult, which either opens a result screen or shows the
 * error text. initData must load sheet before startPay or the list binding runs, because both
 * dereference it with !!.
 */
package com.bradavia.dianjia.mvp.settlement.again_pay

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.dialog.PayAgainPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.wxapi.WXEntryActivity
import com.bradavia.dianjia.wxapi.WXPayEntryActivity

import app.api.ApiUrls
import app.popup.ConfirmDialog
import app.widget.RecyclerViewHelper
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.config.AppState
import app.goods.list.GoodsViewHelper
import app.recharge.PayResultCallback
import app.recharge.RechargePresenter

/**
 * Acts both as the view and as the PayResultCallback given to its own presenter, so payment
 * results arrive in onPayResult.
 */
class AgainPayAct : BaseMvpActivity<PayResultCallback, RechargePresenter>(),
    PayResultCallback {
    /**
     * Set once in initData from the intent extras. Every later read uses !!, so it must not stay
     * null.
     */
    var sheet: Sheet? = null
    /**
     * Payment way code read by startPay and onPayResult. Nothing in this activity assigns it, so
     * it must hold the chosen code before startPay runs. Codes 12, 13 and 16 are the combined
     * ways, sent as payWay 4.
     */
    var payWay: Int = 0
    /**
     * Amount due before the transport fee, rounded. The fee is only added to it for display.
     */
    var payMoney: Double = 0.0

    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "订单再支付"
        bindClickListeners()

        presenter.submitRecharge()
        val args = intent.getBundleExtra("bundle")
        // The caller must pass a bundle extra named bundle that holds a Sheet under the key sheet.
        // A missing bundle, or a missing or non-Sheet value, throws here.
        sheet = args!!.getSerializable("sheet") as Sheet

        //基本信息
        findViewById<TextView>(R.id.tv_sheetNo).text = sheet!!.sheetNo
        findViewById<TextView>(R.id.tv_date).text =
            DateUtils.extractDatePart(sheet!!.createDate)
        findViewById<TextView>(R.id.tv_time).text =
            DateUtils.extractTimePart(sheet!!.createDate)

        //商品信息
        findViewById<TextView>(R.id.tv_payGoodsAmt).text = NumberUtils.formatAmount(sheet!!.realSheetAmt)
        // Paid quantity counts each non-gift line as yhQty minus zsQty, so yhQty 5 with zsQty 1
        // adds 4. The total is truncated, not rounded, when shown.
        var payGoodsQty = 0.0
        for (obj in AppState.recentGoods) {
            if (obj.itemType != "2") {
                payGoodsQty += obj.yhQty - obj.zsQty
            }
        }
        findViewById<TextView>(R.id.tv_payGoodsQty).text =
            payGoodsQty.toInt().toString()
        // Gift lines (itemType 2) count their whole yhQty, with nothing subtracted.
        var giftGoodsQty = 0.0
        for (obj in AppState.recentGoods) {
            if (obj.itemType == "2") {
                giftGoodsQty += obj.yhQty
            }
        }
        findViewById<TextView>(R.id.tv_giftGoodsQty).text =
            giftGoodsQty.toInt().toString()

        //优惠信息
        if (sheet!!.czPayAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_alreadyAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_alreadyAmt).text = NumberUtils.formatAmount(sheet!!.czPayAmt)
        }
        if (sheet!!.transportFee <= 0) {
            findViewById<LinearLayout>(R.id.ll_transportFee).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_transportFee).text = NumberUtils.formatAmount(sheet!!.transportFee)
        }
        if (sheet!!.vouchersAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_vouchersAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_vouchersAmt).text = NumberUtils.formatAmount(sheet!!.vouchersAmt)
        }

        if (sheet!!.couponsAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_couponAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_couponAmt).text = NumberUtils.formatAmount(sheet!!.couponsAmt)
        }

        if (sheet!!.discountAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_mjAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_mjAmt).text = NumberUtils.formatAmount(sheet!!.discountAmt)
        }

        // The due amount subtracts vouchers, discountAmt, coupons and the already-paid czPayAmt
        // from the sheet amount. For example, 100 − 5 − 10 − 0 − 20 gives 65, which is shown as 73
        // with a transport fee of 8.
        payMoney =
            (sheet!!.realSheetAmt - sheet!!.vouchersAmt - sheet!!.discountAmt - sheet!!.couponsAmt - sheet!!.czPayAmt).toDouble()
        payMoney = NumberUtils.roundAmount(payMoney)
        findViewById<TextView>(R.id.tv_payMoney).text =
            NumberUtils.formatAmount(payMoney + sheet!!.transportFee)

        initGoodsList()

    }

    /**
     * Joins the itemNo of each recent goods line with commas and no trailing comma, for example
     * A1,B2. An empty list gives an empty string. startPay sends the result as itemNos.
     */
    fun getItemNos(): String {
        val s = StringBuffer()
        var i = 0
        for (obj in AppState.recentGoods) {
            s.append(obj.itemNo)
            if (i < AppState.recentGoods.size - 1) {
                s.append(",")
            }
            i++
        }
        return s.toString()
    }

    // 初始化商品列表
    fun initGoodsList() {
        // The adapter binds the same AppState.recentGoods list that initData counted, so the rows
        // shown match the totals.
        RecyclerViewHelper.setBaseVertical(activity, findViewById(R.id.rcv_goods))
        findViewById<RecyclerView>(R.id.rcv_goods).adapter =
            object : BaseQuickAdapter<Goods, BaseViewHolder>(
                R.layout.item_mine_sheet_goods,
                AppState.recentGoods
            ) {

                override fun convert(helper: BaseViewHolder, item: Goods) {
                    GoodsViewHelper.loadGoodsPic(context, helper.getView(R.id.iv_pic), item)
                    //图标
                    helper.setGone(R.id.iv_select, true)
                    //赠品标注
                    if (item.itemType == "2") {
                        helper.setGone(R.id.tv_gift, false)
                    } else {
                        helper.setGone(R.id.tv_gift, true)
                    }
                    helper.setText(R.id.tv_itemName, item.itemName)
                    helper.setText(R.id.tv_itemSubNo, item.itemSubno)
                    helper.setText(R.id.tv_itemNo, item.itemNo)
                    helper.setText(R.id.tv_itemSize, item.itemSize)
                    helper.setText(R.id.tv_itemPrice, NumberUtils.formatAmount(item.price))

                    // Items with measureFlag 1 keep decimal quantities. All other items are shown
                    // truncated to whole numbers, so 2.0 appears as 2.
                    helper.setText(
                        R.id.tv_yhQty,
                        if (item.measureFlag == "1") item.yhQty.toString() else item.yhQty.toInt()
                            .toString()
                    )
                    helper.setText(
                        R.id.tv_yhAmt,
                        NumberUtils.formatAmount(NumberUtils.multiplyDoubles(item.price, item.yhQty))
                    )

                    // Both branches compute and bind the same remaining quantity; doAmt only
                    // decides whether the ll_doMsg block is visible. Remaining is yhQty minus
                    // shippedQty, so 3 − 1 = 2 at price 4.5 gives a difference of 9.
                    if (sheet!!.doAmt > 0) {
                        helper.setGone(R.id.ll_doMsg, false)
                        val doQty = NumberUtils.roundAmount(item.yhQty - item.shippedQty)
                        helper.setText(
                            R.id.tv_doQty,
                            if (item.measureFlag == "1") doQty.toString() else doQty.toInt().toString()
                        )
                        helper.setText(
                            R.id.tv_diffAmt,
                            NumberUtils.formatAmount(NumberUtils.multiplyDoubles(item.price, doQty))
                        )
                    } else {
                        helper.setGone(R.id.ll_doMsg, true)
                        val doQty = NumberUtils.roundAmount(item.yhQty - item.shippedQty)
                        helper.setText(
                            R.id.tv_doQty,
                            if (item.measureFlag == "1") doQty.toString() else doQty.toInt().toString()
                        )
                        helper.setText(
                            R.id.tv_diffAmt,
                            NumberUtils.formatAmount(NumberUtils.multiplyDoubles(item.price, doQty))
                        )
                    }

                    // The memo block is hidden when the memo is empty, so rows without notes take
                    // no space.
                    if (StringUtil.isEmpty(item.memo)) {
                        helper.setGone(R.id.ll_memo, true)
                    } else {
                        helper.setGone(R.id.ll_memo, false)
                        helper.setText(R.id.tv_memo, item.memo)
                    }

                }
            }
    }

    /**
     * Passes this activity to the presenter as the PayResultCallback it reports to.
     */
    override fun createPresenter(): RechargePresenter {
        return RechargePresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_settlement_again_pay
    }

    // 绑定点击事件
    fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The settlement button only opens the payment choice popup; the request itself is built
        // and sent in startPay.
        findViewById<TextView>(R.id.tv_settlement).setOnClickListener {
            val payDialog = PayAgainPopup(this)
            payDialog.show()
        }
    }

    /**
     * Builds the payAgain request from the sheet, the memo field and the admin's branches, adds
     * the fields that depend on payWay, then sends it. amount is sent as the online, cod or cz
     * part, depending on the way. poundage is passed through as text. Touch is blocked and loading
     * is shown until onPayResult undoes both.
     */
    fun startPay(amount: Double, poundage: Double) {
        setTouchConsumed(true)
        showLoading("正在支付...")

        val params = ApiUrls.getCommonParams()
        params["sheetNo"] = sheet!!.sheetNo
        params["transNo"] = sheet!!.transNo
        params["poundage"] = poundage.toString()
        params["memo"] = StringUtil.removeWhitespace(findViewById<EditText>(R.id.et_memo).text.toString())
        params["outBranchNo"] = AppState.admin.dbBranchNo
        params["inBranchNo"] = AppState.admin.branchNo
        params["couponsAmt"] = sheet!!.couponsAmt.toString()
        params["itemNos"] = getItemNos()
        params["transportFee"] = sheet!!.transportFee.toString()

        // When part of the order is already paid (czPayAmt > 0), only the combined ways 12, 13 and
        // 16 are handled, and the cz part comes from the sheet. Any other payWay leaves payWay and
        // the amount fields out of the request, which is still sent.
        if (sheet!!.czPayAmt > 0) {
            when (payWay) {
                12 -> {
                    params["payWay"] = "4"
                    // when("1") matches only if wxPayWay equals "1", which selects FB. Any other
                    // value, null included, selects WX.
                    when ("1") {
                        AppState.commonSetting.wxPayWay -> {
                            params["onlinePayway"] = "FB"
                        }
                        else -> {
                            params["onlinePayway"] = "WX"
                        }
                    }
                    params["onlinePayAmtString"] = amount.toString()
                    params["czPayAmtString"] = sheet!!.czPayAmt.toString()
                }
                13 -> {
                    params["payWay"] = "4"
                    params["onlinePayway"] = "ZFB"
                    params["onlinePayAmtString"] = amount.toString()
                    params["czPayAmtString"] = sheet!!.czPayAmt.toString()
                }
                16 -> {
                    params["payWay"] = "4"
                    params["codPayAmtString"] = amount.toString()
                    params["czPayAmtString"] = sheet!!.czPayAmt.toString()
                }
            }
        } else {
            // With nothing paid yet, code 1 maps to payWay 2, the online channels 2 to 5 map to 1,
            // and code 6 maps to 0. The combined ways take their cz part from
            // presenter.getAmount() instead of the sheet.
            when (payWay) {
                1 -> {
                    params["payWay"] = "2"
                    params["czPayAmtString"] = amount.toString()
                }
                2 -> {
                    params["payWay"] = "1"
                    params["onlinePayAmtString"] = amount.toString()
                    when ("1") {
                        AppState.commonSetting.wxPayWay -> {
                            params["onlinePayway"] = "FB"
                        }
                        else -> {
                            params["onlinePayway"] = "WX"
                        }
                    }
                }
                3 -> {
                    params["payWay"] = "1"
                    params["onlinePayway"] = "ZFB"
                    params["onlinePayAmtString"] = amount.toString()
                }
                4 -> {
                    params["payWay"] = "1"
                    params["onlinePayway"] = "YEE"
                    params["onlinePayAmtString"] = amount.toString()
                }
                5 -> {
                    params["payWay"] = "1"
                    params["onlinePayway"] = "CCB"
                    params["onlinePayAmtString"] = amount.toString()
                }
                6 -> {
                    params["payWay"] = "0"
                    params["codPayAmtString"] = amount.toString()
                }
                12 -> {
                    params["payWay"] = "4"
                    when ("1") {
                        AppState.commonSetting.wxPayWay -> {
                            params["onlinePayway"] = "FB"
                        }
                        else -> {
                            params["onlinePayway"] = "WX"
                        }
                    }
                    params["onlinePayAmtString"] = amount.toString()
                    params["czPayAmtString"] = presenter.getAmount().toString()
                }
                13 -> {
                    params["payWay"] = "4"
                    params["onlinePayway"] = "ZFB"
                    params["onlinePayAmtString"] = amount.toString()
                    params["czPayAmtString"] = presenter.getAmount().toString()
                }
                16 -> {
                    params["payWay"] = "4"
                    params["codPayAmtString"] = amount.toString()
                    params["czPayAmtString"] = presenter.getAmount().toString()
                }
            }
        }

        presenter.payAgain(params, amount)
    }

    /**
     * Code 1 means success; data is then put into the result bundle as sheetNo. On any other code,
     * data is shown as the dialog message. Loading and touch blocking are cleared first in both
     * cases.
     */
    override fun onPayResult(code: Int, amount: Double, data: String) {
        setTouchConsumed(false)
        hideLoading()
        if (code == 1) {
            // finish only schedules the close, so the result screen below still opens from this
            // activity.
            finish()
            val sBundle = Bundle()
            sBundle.putInt("payWay", payWay)
            sBundle.putString("sheetNo", data)
            sBundle.putDouble("payAmt", amount)
            var wxPay: Boolean = false
            // The WX ways (2 and 12) with wxPayWay 1, and the ZFB ways (3 and 13) with zfbPayWay
            // 1, open WXEntryActivity. Every other case, including WX or ZFB with another setting,
            // opens WXPayEntryActivity.
            if (payWay == 2 || payWay == 12) {
                if (AppState.commonSetting.wxPayWay == "1") {
                    wxPay = true
                }
            }
            var zfbPay: Boolean = false
            if (payWay == 3 || payWay == 13) {
                if (AppState.commonSetting.zfbPayWay == "1") {
                    zfbPay = true
                }
            }
            if (wxPay || zfbPay) {
                openActivity(WXEntryActivity::class.java, sBundle) // 支付回调
            } else {
                openActivity(WXPayEntryActivity::class.java, sBundle) // 支付回调
            }
        } else {
            ConfirmDialog(activity).showSimple(data, "确定")
        }
    }
}
