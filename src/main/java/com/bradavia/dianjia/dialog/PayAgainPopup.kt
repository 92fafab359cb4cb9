/*
 * Shows a bottom-sheet payment chooser for paying an order again and hands the chosen method and
 * amounts back to AgainPayAct. The inner popup view hides or shows each payment row from the
 * shared CommonSetting and the order sheet, then draws check marks and payable amounts from the
 * activity's integer payWay. Every row tap rewrites activity.payWay, then calls refreshCheckIcons
 * and refreshAmounts, so the screen always follows that one value. refreshAmounts writes goodsAmt
 * and poundage on the outer object, and the pay button passes them to activity.startPay before
 * dismissing.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.CommonSetting
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.mvp.settlement.again_pay.AgainPayAct
import common.util.ToastUtil
import app.ViewIds
import app.api.ApiUrls
import app.config.AppState
import app.util.NumberUtils

/**
 * activity.sheet must already be non-null when this object is built, because transNo is read from
 * it at once with `!!`.
 */
class PayAgainPopup(val activity: AgainPayAct) {
    val transNo: String = activity.sheet!!.transNo
    /**
     * A snapshot of the presenter's balance taken at construction; the row rules, the balance
     * label and the click checks use it, while refreshAmounts reads activity.presenter.balance
     * again on each call.
     */
    val balance = activity.presenter.balance
    /**
     * The fee and the goods amount are written by refreshAmounts and later passed to
     * activity.startPay by the pay button; both hold the values from the last refresh.
     */
    var poundage = 0.0
    var goodsAmt = 0.0

    /**
     * asCustom hands the custom view to the XPopup builder so the builder's settings apply before
     * show displays it.
     */
    fun show() {
        val builder: XPopup.Builder =  XPopup.Builder(activity)
        val popupView: BasePopupView = MyBottomPopupView()
        builder.asCustom(popupView)
        popupView.show()
    }
    inner class MyBottomPopupView : BottomPopupView(activity) {
        val cs: CommonSetting = AppState.commonSetting
        /**
         * Created lazily on the first lookup and kept for the life of this popup view, so repeated
         * refreshes reuse the same View references.
         */
        private var viewCache: HashMap<Int, View?>? = null

        @SuppressLint("SetTextI18n")
        public override fun onCreate() {
            (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility = View.GONE
            // `&&` binds tighter than `||`, so the row hides when the setting is off, or when the
            // order's transNo is "ZC" and zcOnlineSetting is not "1". The wechat, alipay and ccb
            // checks below use the same pattern.
            if(cs.czPay != "1" || transNo == "ZC" && (cs.zcOnlineSetting != "1")){
                (findViewCached(ViewIds.ll_balance) as LinearLayout).visibility = View.GONE
            }
            if(cs.wxPay != "1" || transNo == "ZC" && (cs.zcOnlineSetting != "1")){
                (findViewCached(ViewIds.ll_wechat) as LinearLayout).visibility = View.GONE
            }
            if(cs.zfbPay != "1" || transNo == "ZC" && (cs.zcOnlineSetting != "1")){
                (findViewCached(ViewIds.ll_alipay) as LinearLayout).visibility = View.GONE
            }
            if(cs.fastPay == "1"){
                // With fastPay on, the bank row still hides once stored value has been used
                // (czPayAmt > 0), because the pay button and the row taps then steer toward the
                // mixed codes 12, 13 and 16, and bank has none.
                if(activity.sheet!!.czPayAmt > 0 || (transNo == "ZC" && (cs.zcOnlineSetting != "1"))){
                    (findViewCached(ViewIds.ll_bank) as LinearLayout).visibility = View.GONE
                }
            }else{
                (findViewCached(ViewIds.ll_bank) as LinearLayout).visibility = View.GONE
            }
            if(cs.tlPay != "1" || transNo == "ZC" && (cs.zcOnlineSetting != "1")){
                (findViewCached(ViewIds.ll_ccb) as LinearLayout).visibility = View.GONE
            }
            if(cs.codPay != "1"){
                (findViewCached(ViewIds.ll_codPay) as LinearLayout).visibility = View.GONE
            }
            // Only a "ZC" order with ApiUrls.clientNo 3 and that exact supplierNo sets this flag.
            // The flag then re-shows wechat and alipay when they are enabled, even if the "ZC"
            // rule above hid them, and hides cash on delivery.
            var isHbClient = false
            if (transNo == "ZC") {
                when (ApiUrls.clientNo) {
                    3 -> if (activity.sheet!!.supplierNo == "2021012101") {
                        isHbClient = true
                    }
                }
            }
            if (isHbClient) {
                (findViewCached(ViewIds.ll_codPay) as LinearLayout).visibility = View.GONE
                if (cs.wxPay == "1") {
                    (findViewCached(ViewIds.ll_wechat) as LinearLayout).visibility = View.VISIBLE
                }
                if (cs.zfbPay == "1") {
                    (findViewCached(ViewIds.ll_alipay) as LinearLayout).visibility = View.VISIBLE
                }
            }
            (findViewCached(ViewIds.tv_shouldPayAmt) as TextView).text =
                NumberUtils.formatAmount(activity.sheet!!.realSheetAmt - activity.sheet!!.czPayAmt)
            // Each extra-charge or discount row is hidden when its amount is zero or negative;
            // otherwise the raw Double is shown through toString, without formatAmount.
            if (activity.sheet!!.transportFee <= 0) {
                (findViewCached(ViewIds.ll_transportFee) as LinearLayout).visibility = View.GONE
            } else {
                (findViewCached(ViewIds.tv_transportFee) as TextView).text = activity.sheet!!.transportFee.toString()
            }
            if (activity.sheet!!.couponsAmt <= 0) {
                (findViewCached(ViewIds.ll_coupon) as LinearLayout).visibility = View.GONE
            } else {
                (findViewCached(ViewIds.tv_coupon) as TextView).text = activity.sheet!!.couponsAmt.toString()
            }
            if (activity.sheet!!.vouchersAmt <= 0) {
                (findViewCached(ViewIds.ll_vouchers) as LinearLayout).visibility = View.GONE
            } else {
                (findViewCached(ViewIds.tv_vouchers) as TextView).text = activity.sheet!!.vouchersAmt.toString()
            }
            if (activity.sheet!!.discountAmt <= 0.0) {
                (findViewCached(ViewIds.ll_mjmq) as LinearLayout).visibility = View.GONE
            } else {
                (findViewCached(ViewIds.tv_mjmq) as TextView).text = activity.sheet!!.discountAmt.toString()
            }
            // The fee row is shown when either the wechat or the alipay rate is switched on and
            // positive, even if the method chosen later has no fee.
            if ((cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) ||
                (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0)
            ) {
                (findViewCached(ViewIds.ll_poundage) as LinearLayout).visibility = View.VISIBLE
            } else {
                (findViewCached(ViewIds.ll_poundage) as LinearLayout).visibility = View.GONE
            }
            // A default is applied only when nothing is chosen yet. Stored value already used maps
            // each default to its mixed code (10 + the single code); bank has no mixed code, so
            // its default is then left unset. Default "1" leaves payWay at
            // 0 when neither stored value nor balance exists, so the pay button asks for a choice.
            if (activity.payWay == 0) {
                //默认支付方式
                when (cs.defaultPayWay) {
                    "0" -> activity.payWay = if (activity.sheet!!.czPayAmt > 0) 16 else 6
                    "1" -> {
                        if (activity.sheet!!.czPayAmt > 0 || balance > 0) {
                            activity.payWay = 1
                        }
                    }
                    "2" -> activity.payWay = if (activity.sheet!!.czPayAmt > 0) 12 else 2
                    "3" -> activity.payWay = if (activity.sheet!!.czPayAmt > 0) 13 else 3
                    "4" -> if (activity.sheet!!.czPayAmt <= 0) activity.payWay = 4
                }
            }
            // Once stored value has been used, the label reports that amount instead of the
            // balance. A zero or negative balance is shown as 0.0.
            if (activity.sheet!!.czPayAmt > 0) {
                (findViewCached(ViewIds.tv_balance) as TextView).text = "已使用储值" + activity.sheet!!.czPayAmt + "元"
            } else {
                (findViewCached(ViewIds.tv_balance) as TextView).text =
                    "可用下单余额" + (if (balance <= 0) 0.0 else balance) + "元"
            }
            if (cs.wxPay == "1" && cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                (findViewCached(ViewIds.tv_wechat) as TextView).text = "收取" + cs.wxPayRate + "%手续费"
            }
            if (cs.zfbPay == "1" && cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                (findViewCached(ViewIds.tv_alipay) as TextView).text = "收取" + cs.zfbPayRate + "%手续费"
            }
            // Collects, in a fixed order, the promotions that cash on delivery does not honour
            // (flags other than "1"). The warning text is changed only when at least one applies,
            // so the layout's default text stays otherwise.
            if (cs.codPay == "1") {
                val sMjAndMz = StringBuffer()
                if (cs.codPayMjFlag != "1") {
                    sMjAndMz.append("满减")
                }
                if (cs.codPayMzFlag != "1") {
                    sMjAndMz.append("满赠首赠")
                }
                if (cs.autoCoupons != "1") {
                    sMjAndMz.append("优惠券")
                }
                val hasNoTheCoupon = sMjAndMz.isNotEmpty()
                if (hasNoTheCoupon) {
                    (findViewCached(ViewIds.tv_codPay) as TextView).text = "货到付款不享受$sMjAndMz"
                }
            }
            // wxPayWay "1" swaps the wechat icon for the pay_mini image; the row's click handling
            // does not change.
            if (cs.wxPay == "1" && cs.wxPayWay == "1") {
                (findViewCached(ViewIds.iv_wechatType) as ImageView).setImageResource(R.mipmap.pay_mini)
            }
            // Icons and amounts must be drawn from payWay before the taps are wired;
            // refreshAmounts also sets goodsAmt, which the balance and pay handlers compare
            // against.
            refreshCheckIcons()
            refreshAmounts()
            bindClickListeners()
        }

        @SuppressLint("SetTextI18n")
        fun refreshAmounts() {
            // Both fields are reset on every call so that a fee or a subtracted discount from the
            // previous method does not carry over.
            poundage = 0.0
            goodsAmt = activity.payMoney
            when (activity.payWay) {
                //混合支付
                12 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.VISIBLE
                    (findViewCached(ViewIds.tv_deductionBalance) as TextView).text =
                        activity.presenter.balance.toString()
                    // The amount left after the balance is taken off, for example goods 80 +
                    // transport 10 − balance 30 = 60.
                    val rem = goodsAmt + activity.sheet!!.transportFee - activity.presenter.balance
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                        poundage = if(activity.sheet!!.czPayAmt > 0){
                            // The fee is grossed up so that after the rate is taken the merchant
                            // still gets rem. With rem 100 and rate 0.6, 100 / 0.994 − 100 ≈
                            // 0.6036 before roundScaled, and the total shown is about 100.60. Both
                            // branches use the same formula.
                            NumberUtils.roundScaled(rem / (1.0 - cs.wxPayRate / 100.0) - rem)
                        }else{
                            NumberUtils.roundScaled(rem / (1.0 - cs.wxPayRate / 100.0) - rem)
                        }
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(poundage + rem)
                    } else {
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(rem)
                    }
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                //混支 支付宝
                13 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.VISIBLE
                    (findViewCached(ViewIds.tv_deductionBalance) as TextView).text =
                        activity.presenter.balance.toString()
                    // Same as the wechat mixed case, but it uses the alipay rate switch and value.
                    val rem = goodsAmt + activity.sheet!!.transportFee - activity.presenter.balance
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                        poundage = if(activity.sheet!!.czPayAmt > 0){
                            NumberUtils.roundScaled(rem / (1.0 - cs.zfbPayRate / 100.0) - rem)
                        }else{
                            NumberUtils.roundScaled(rem / (1.0 - cs.zfbPayRate / 100.0) - rem)
                        }
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(poundage + rem)
                    } else {
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(rem)
                    }
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                // Balance combined with cash on delivery: discounts the settings exclude are taken
                // off, the balance is deducted, and no fee applies. Unlike case 6, goodsAmt is not
                // rounded here.
                16 -> {
                    // These checks test for "0", while the onCreate warning text tests for "not
                    // 1", so other flag values are handled differently by the two places.
                    if (cs.codPayMjFlag == "0") {
                        goodsAmt -= activity.sheet!!.discountAmt
                    }
                    if (cs.autoCoupons == "0") {
                        goodsAmt -= activity.sheet!!.couponsAmt
                    }
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.VISIBLE
                    (findViewCached(ViewIds.tv_deductionBalance) as TextView).text =
                        activity.presenter.balance.toString()
                    val rem = goodsAmt + activity.sheet!!.transportFee - activity.presenter.balance
                    (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(rem)
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                // No fee and no balance deduction apply: the amount is goods plus transport, for
                // example 80 + 10 = 90.
                0, 1, 4, 5 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.GONE
                    (findViewCached(ViewIds.tv_payAmt) as TextView).text =
                        NumberUtils.formatAmount(goodsAmt + activity.sheet!!.transportFee)
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                //微信
                2 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.GONE
                    // Whole amount by wechat: the fee is computed on goods plus transport with no
                    // balance taken off.
                    val rem = goodsAmt + activity.sheet!!.transportFee
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                        poundage = NumberUtils.roundScaled(rem / (1.0 - cs.wxPayRate / 100.0) - rem)
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(poundage + rem)
                    } else {
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(rem)
                    }
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                //支付宝
                3 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.GONE
                    // Same calculation as case 2, using the alipay rate settings.
                    val rem = goodsAmt + activity.sheet!!.transportFee
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                        poundage = NumberUtils.roundScaled(rem / (1.0 - cs.zfbPayRate / 100.0) - rem)
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(poundage + rem)
                    } else {
                        (findViewCached(ViewIds.tv_payAmt) as TextView).text = NumberUtils.formatAmount(rem)
                    }
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
                //货到付款
                6 -> {
                    (findViewCached(ViewIds.ll_deductionBalance) as LinearLayout).visibility =
                        View.GONE
                    // For example, goods 100 with discountAmt 5 and couponsAmt 3 becomes 92 when
                    // both flags are "0". It is rounded and stored in goodsAmt, which the pay
                    // button then passes to startPay.
                    if (cs.codPayMjFlag == "0") {
                        goodsAmt -= activity.sheet!!.discountAmt
                    }
                    if (cs.autoCoupons == "0") {
                        goodsAmt -= activity.sheet!!.couponsAmt
                    }
                    goodsAmt = NumberUtils.roundScaled(goodsAmt)
                    (findViewCached(ViewIds.tv_payAmt) as TextView).text =
                        NumberUtils.formatAmount(goodsAmt + activity.sheet!!.transportFee)
                    (findViewCached(ViewIds.tv_poundage) as TextView).text = poundage.toString()
                }
            }
        }


        /**
         * Clears all six check marks first so that only the current payWay's rows show as ticked;
         * mixed codes tick two rows.
         */
        fun refreshCheckIcons() {
            (findViewCached(ViewIds.iv_balance) as ImageView).setImageResource(R.mipmap.check_off)
            (findViewCached(ViewIds.iv_wechat) as ImageView).setImageResource(R.mipmap.check_off)
            (findViewCached(ViewIds.iv_alipay) as ImageView).setImageResource(R.mipmap.check_off)
            (findViewCached(ViewIds.iv_bank) as ImageView).setImageResource(R.mipmap.check_off)
            (findViewCached(ViewIds.iv_ccb) as ImageView).setImageResource(R.mipmap.check_off)
            (findViewCached(ViewIds.iv_codPay) as ImageView).setImageResource(R.mipmap.check_off)
            when (activity.payWay) {
                16 -> {
                    (findViewCached(ViewIds.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findViewCached(ViewIds.iv_codPay) as ImageView).setImageResource(R.mipmap.check_on)
                }
                6 -> (findViewCached(ViewIds.iv_codPay) as ImageView).setImageResource(R.mipmap.check_on)
                13 -> {
                    (findViewCached(ViewIds.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findViewCached(ViewIds.iv_alipay) as ImageView).setImageResource(R.mipmap.check_on)
                }
                3 -> (findViewCached(ViewIds.iv_alipay) as ImageView).setImageResource(R.mipmap.check_on)
                12 -> {
                    (findViewCached(ViewIds.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findViewCached(ViewIds.iv_wechat) as ImageView).setImageResource(R.mipmap.check_on)
                }
                2 -> (findViewCached(ViewIds.iv_wechat) as ImageView).setImageResource(R.mipmap.check_on)
                1 -> (findViewCached(ViewIds.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                5 -> (findViewCached(ViewIds.iv_ccb) as ImageView).setImageResource(R.mipmap.check_on)
                4 -> (findViewCached(ViewIds.iv_bank) as ImageView).setImageResource(R.mipmap.check_on)
            }
            // The explanation block is made INVISIBLE rather than GONE, so it keeps its space and
            // the sheet's height does not jump. It is hidden for none selected, balance only and
            // the two cash-on-delivery codes.
            if (activity.payWay == 0 || activity.payWay == 1 || activity.payWay == 6 || activity.payWay == 16) {
                (findViewCached(ViewIds.ll_payExplain) as LinearLayout).visibility = View.INVISIBLE
            } else {
                (findViewCached(ViewIds.ll_payExplain) as LinearLayout).visibility = View.VISIBLE
            }
        }

        /**
         * Wires each payment row and the pay button. Each handler changes activity.payWay and then
         * redraws, so the check marks and amounts always follow the latest choice.
         */
        fun bindClickListeners() {
            (findViewCached(ViewIds.ll_balance) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // After stored value has been used, tapping balance does nothing; balance can
                    // then only appear inside a mixed code chosen from another row.
                    if (activity.sheet!!.czPayAmt > 0) {
                        return
                    }
                    if (balance <= 0) {
                        ToastUtil.show("余额不足")
                        return
                    }
                    if (activity.payWay == 1) {
                        return
                    }
                    // Tapping balance while it is part of a mixed code removes it and leaves the
                    // single method, for example 12 → 2.
                    if (activity.payWay == 12) {
                        activity.payWay = 2
                    } else if (activity.payWay == 13) {
                        activity.payWay = 3
                    } else if (activity.payWay == 16) {
                        activity.payWay = 6
                    } else {
                        // If the balance covers goods plus transport it replaces any single
                        // method. Otherwise it is combined with it: with balance 50 and 80 + 10
                        // owed, wechat 2 becomes 12.
                        if (balance >= goodsAmt + activity.sheet!!.transportFee) {
                            activity.payWay = 1
                        } else {
                            if (activity.payWay == 2) {
                                activity.payWay = 12
                            } else if (activity.payWay == 3) {
                                activity.payWay = 13
                            } else if (activity.payWay == 6) {
                                activity.payWay = 16
                            } else {
                                activity.payWay = 1
                            }
                        }
                    }
                    // Redraw icons before amounts, matching onCreate; refreshAmounts then
                    // recomputes goodsAmt for the new code.
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })

            (findViewCached(ViewIds.ll_wechat) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    if (activity.sheet!!.czPayAmt > 0) {
                        // After stored value has been used, wechat is always offered as mixed code
                        // 12.
                        if(activity.payWay == 12){
                            return
                        }else{
                            activity.payWay = 12
                        }
                    } else {
                        if (activity.payWay == 2) {
                            return
                        }
                        // Tapping wechat again while it is mixed with balance leaves balance alone
                        // (1).
                        if (activity.payWay == 12) {
                            activity.payWay = 1
                        } else {
                            // The digit test is true for 1, 13 and 16 here, since 12 is handled
                            // above. Balance is kept as mixed 12 only if it cannot cover the
                            // total; otherwise wechat takes over as 2. For codes without a 1
                            // digit, wechat replaces the current method.
                            if (activity.payWay.toString().contains("1")) {
                                if (balance < goodsAmt + activity.sheet!!.transportFee) {
                                    activity.payWay = 12
                                } else {
                                    activity.payWay = 2
                                }
                            } else {
                                activity.payWay = 2
                            }
                        }
                    }
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })

            //支付宝
            (findViewCached(ViewIds.ll_alipay) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Mirrors the wechat handler with alipay codes 3 and 13.
                    if (activity.sheet!!.czPayAmt > 0) {
                        if(activity.payWay == 13){
                            return
                        }else{
                            activity.payWay = 13
                        }
                    } else {
                        if (activity.payWay == 3) {
                            return
                        }
                        if (activity.payWay == 13) {
                            activity.payWay = 1
                        } else {
                            // True for 1, 12 and 16 here. For example, with payWay 12, balance 30
                            // and 90 owed, the result is 13.
                            if (activity.payWay.toString().contains("1")) {
                                if (balance < goodsAmt + activity.sheet!!.transportFee) {
                                    activity.payWay = 13
                                } else {
                                    activity.payWay = 3
                                }
                            } else {
                                activity.payWay = 3
                            }
                        }
                    }
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })

            (findViewCached(ViewIds.ll_bank) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Bank always becomes the single method 4, replacing any mixed code; this
                    // handler does not check stored value or balance.
                    if (activity.payWay == 4) {
                        return
                    }
                    activity.payWay = 4
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })

            (findViewCached(ViewIds.ll_ccb) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Same as the bank row, but with code 5 for the ccb row.
                    if (activity.payWay == 5) {
                        return
                    }
                    activity.payWay = 5
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })

            (findViewCached(ViewIds.ll_codPay) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Mirrors the wechat handler with cash-on-delivery codes 6 and 16.
                    if (activity.sheet!!.czPayAmt > 0) {
                        if(activity.payWay == 16){
                            return
                        }else{
                            activity.payWay = 16
                        }
                    } else {
                        if (activity.payWay == 6) {
                            return
                        }
                        if (activity.payWay == 16) {
                            activity.payWay = 1
                        } else {
                            // True for 1, 12 and 13 here. Balance is kept as 16 only when it falls
                            // short of goods plus transport.
                            if (activity.payWay.toString().contains("1")) {
                                if (balance < goodsAmt + activity.sheet!!.transportFee) {
                                    activity.payWay = 16
                                } else {
                                    activity.payWay = 6
                                }
                            } else {
                                activity.payWay = 6
                            }
                        }
                    }
                    refreshCheckIcons()
                    refreshAmounts()
                }
            })


            (findViewCached(ViewIds.tv_pay) as TextView).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // Code 0 is only possible when the default setting left nothing chosen and no
                    // row has been tapped.
                    if (activity.payWay == 0) {
                        ToastUtil.show("请选择支付方式")
                    } else {

                        //只能选择混支
                        if(activity.sheet!!.czPayAmt > 0){
                            // With stored value used, balance alone (1) is rejected; the other
                            // codes, including 4 and 5, go on to payment.
                            when(activity.payWay){
                                1 -> {
                                    ToastUtil.show("请选择混合支付方式")
                                    return
                                }
                            }
                        }

                        if (activity.payWay == 1) {
                            // Checked against the snapshot balance and the goodsAmt from the last
                            // refresh.
                            if (balance < goodsAmt + activity.sheet!!.transportFee) {
                                ToastUtil.show("余额不足")
                                return
                            }
                        }
                        // Passes the values from the last refreshAmounts call, so goodsAmt already
                        // has any cash-on-delivery discounts removed and poundage holds the fee.
                        // The popup closes only after the hand-off.
                        activity.startPay(goodsAmt, poundage)
                        dismiss()
                    }
                }
            })
        }

        /**
         * Looks up a view by id once and caches it. A null result is stored too, but the next call
         * sees null and searches again. Callers cast the result directly, so each id must exist in
         * popup_pay.
         */
        private fun findViewCached(id: Int): View? {
            if (viewCache == null) viewCache = HashMap()
            var v = viewCache!![id]
            if (v == null) {
                v = findViewById(id)
                viewCache!![id] = v
            }
            return v
        }

        /**
         * BottomPopupView inflates this layout as the sheet's content; every id looked up through
         * findViewCached is expected in it.
         */
        override fun getImplLayoutId(): Int = R.layout.popup_pay
    }
}
