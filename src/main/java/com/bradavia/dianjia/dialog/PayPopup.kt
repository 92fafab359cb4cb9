/*
 * Shows a bottom-sheet payment picker for the PayAct checkout screen, reading amounts from the
 * activity and its presenter and the enabled payment methods from CommonSetting. The chosen method
 * is one integer code kept in activity.payWay: single methods use 1 to 6, and 12, 13 and 16 pair
 * the balance with 2, 3 and 6. Every row click changes that code and then calls refreshPayWayIcons
 * followed by refreshAmounts. refreshAmounts writes payable and poundage on the outer PayPopup,
 * and the click handlers and the pay button read those two fields. The pay button passes them to
 * activity.submitOrder.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.CommonSetting
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import d.f.a.a.c.s
import d.n.b.e_2
import app.api.ApiUrls
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import kotlinx.android.synthetic.main.popup_pay.view.*

class PayPopup(var activity: PayAct) {
    // Read once at construction; the value "2" limits which online methods show unless
    // zcOnlineSetting is "1".
    val orderType: String? = activity.stockType
    // Taken once from presenter.payAmount when the popup is built and never refreshed, so later
    // changes in the presenter are not seen here.
    var balance = activity.presenter.payAmount // 用户剩余金额
    var shouldPay = activity.goodsAmt // 应付金额
    // Stays 0.0 until refreshAmounts runs; the row handlers compare it with balance, and
    // submitOrder receives it.
    var payable = 0.00  // 是可以用优惠卷和满减 实际要付的金额
    // Cleared at the start of every refreshAmounts and set only for codes 2, 3, 12 and 13 when
    // that method's rate is switched on.
    var poundage = 0.00
    // 0.0 when no coupon is selected, so the subtractions in refreshAmounts need no null check.
    var couponAmount = activity.selectedCoupon?.subAmt ?: 0.0

    // Each call builds a new view from e_2.a and builder.e. Because the view is an inner class,
    // every view made from the same PayPopup shares payable, poundage and balance.
    fun show() {
        val builder = e_2.a(activity)
        val view: BasePopupView = MyBottomPopupView()
        builder.e(view)
        view.L()
    }

    // Inflates R.layout.popup_pay; the ll_, tv_ and iv_ names are synthetic view accessors from
    // that layout.
    inner class MyBottomPopupView : BottomPopupView(activity) {
        /**
         * Fetched once per view; every flag is a String compared against "1", so null or any other
         * value counts as off.
         */
        val cs :CommonSetting = AppState.getCommonSetting()

        override fun getImplLayoutId(): Int {
            return R.layout.popup_pay
        }

        /**
         * G hides or shows rows from the settings, picks a default method when none is chosen,
         * fills the labels, and then calls the two refresh methods and bindClickListeners in that
         * order.
         */
        @SuppressLint("SetTextI18n")
        override fun G() {

            //设置默认支付方式后再进页面就默认选择设置了的支付方式
            ll_deductionBalance!!.visibility = View.GONE
            // Each online row is hidden when its own flag is not "1", or when orderType is "2" and
            // zcOnlineSetting is not "1"; cash on delivery at 63 checks only its own flag.
            if (cs.czPay != "1" || (orderType=="2" && cs.zcOnlineSetting!="1")) {
                ll_balance!!.visibility = View.GONE
            }
            if (cs.wxPay != "1" || (orderType=="2" && cs.zcOnlineSetting!="1")) {
                ll_wechat!!.visibility = View.GONE
            }
            if (cs.zfbPay != "1" || (orderType=="2" && cs.zcOnlineSetting!="1")) {
                ll_alipay!!.visibility = View.GONE
            }
            if (cs.fastPay != "1" || (orderType=="2" && cs.zcOnlineSetting!="1")) {
                ll_bank!!.visibility = View.GONE
            }
            if (cs.tlPay != "1" || (orderType=="2" && cs.zcOnlineSetting!="1")) {
                ll_ccb!!.visibility = View.GONE
            }
            if (cs.codPay != "1") {
                ll_codPay!!.visibility = View.GONE
            }

            // For this one orderType, clientNo and sourceNo combination, cash on delivery is
            // hidden and WeChat and Alipay are shown again if enabled, overriding the
            // zcOnlineSetting hiding above.
            if (orderType=="2" && ApiUrls.clientNo==3 && activity.sourceNo=="2021012101") {
                ll_codPay!!.visibility = View.GONE
                if (cs.wxPay=="1")
                    ll_wechat!!.visibility = View.VISIBLE
                if (cs.zfbPay=="1")
                    ll_alipay!!.visibility = View.VISIBLE
            }

            tv_shouldPayAmt!!.text = shouldPay.toString()
            // Zero or negative fees hide the row; the fee is still added to totals in
            // refreshAmounts.
            if (activity.deliveryFee <= 0) {
                ll_transportFee!!.visibility = View.GONE
            } else {
                tv_transportFee!!.text = activity.deliveryFee.toString()
            }

            if (activity.selectedCoupon == null) {
                ll_coupon!!.visibility = View.GONE
            } else {
                // The same subAmt that feeds couponAmount, so the label matches what is
                // subtracted.
                tv_coupon!!.text = activity.selectedCoupon!!.subAmt.toString()
            }

            if (activity.discountAmt <= 0) {
                ll_mjmq!!.visibility = View.GONE
            } else {
                // This label is overwritten by refreshAmounts with the promotion sum for the
                // current method.
                tv_mjmq!!.text = activity.discountAmt.toString()
            }

            ll_vouchers!!.visibility = View.GONE

            // The fee row depends only on whether either rate is active, not on which method is
            // selected.
            if ((cs.wxPayRateOpen=="1" && cs.wxPayRate>0) || (cs.zfbPayRateOpen=="1" && cs.zfbPayRate>0)) {
                ll_poundage!!.visibility = View.VISIBLE
            } else {
                ll_poundage!!.visibility = View.GONE
            }


            // Runs only when nothing is chosen yet. Default "1" is applied only with a positive
            // balance; otherwise, or for an unknown value, payWay stays 0 and the pay button
            // refuses.
            if (activity.payWay == 0) {
                //没有选择过支付方式,那就给他选择默认的支付方式
                when (cs.defaultPayWay) {
                    "1" //账户余额
                    -> if (balance > 0) {
                        activity.payWay = 1
                    }
                    "2" //微信
                    -> activity.payWay = 2
                    "3" //支付宝
                    -> activity.payWay = 3
                    "4" //网银
                    -> activity.payWay = 4
                    "0" //货到付款
                    -> activity.payWay = 6
                }
            }

            // 余额
            tv_balance!!.text = "可用下单余额" + (if (balance<=0) 0.0 else balance) + '元'

            // 手续费收取比例
            if (cs.wxPay=="1" && cs.wxPayRateOpen=="1" && cs.wxPayRate>0)
                // Labels change only when the method is enabled, its rate switch is "1" and the
                // rate is positive; otherwise the layout text remains.
                tv_wechat!!.text = "收取" + cs.wxPayRate + "%手续费"
            if (cs.zfbPay=="1" && cs.zfbPayRateOpen=="1" && cs.zfbPayRate>0)
                // Same rule as WeChat, applied to the Alipay flags.
                tv_alipay!!.text = "收取" + cs.zfbPayRate + "%手续费"

            if (cs.codPay=="1") {
                // Each flag that is not "1" adds the promotion that cash on delivery excludes. For
                // example, codPayMjFlag "1" with the other two "0" gives "货到付款不享受满赠首赠优惠券". When
                // all three are "1", the label is left as laid out.
                val codStr:StringBuffer = StringBuffer()
                if (cs.codPayMjFlag!="1")
                    codStr.append("满减")
                if (cs.codPayMzFlag!="1")
                    codStr.append("满赠首赠")
                if (cs.autoCoupons!="1")
                    codStr.append("优惠券")
                if (codStr.isNotEmpty())
                    tv_codPay!!.text = "货到付款不享受" + codStr
            }

            if (cs.wxPay=="1" && cs.wxPayWay=="1") {
                // The WeChat row gets a different icon when wxPayWay is "1".
                iv_wechatType!!.setImageResource(R.mipmap.pay_mini)
            }

            // Icons come first; refreshAmounts must run before the listeners can rely on payable.
            refreshPayWayIcons()
            refreshAmounts()
            bindClickListeners()
        }

        /**
         * Recomputes the promotion deduction, payable, poundage and the shown total from
         * activity.payWay; it must follow every payWay change because handlers and submitOrder
         * read the fields it writes.
         */
        @SuppressLint("SetTextI18n")
        fun refreshAmounts() {
            poundage = 0.0

            var jianMoney = 0.00
            // For codes 1, 6 and 16, only goods with onlinePayFlag "0" or a promotionSheetNo
            // containing "MQ" count. With bonuses 5 (flag "1", no MQ) and 3 (flag "0"), balance or
            // delivery payment gets 3 and online methods get 8.
            if (!CollectionUtils.isEmptyList(activity.presenter.promotionGoods)) {
                when (activity.payWay) {
                    1,
                    6,
                    16 -> for (promotionGood in activity.presenter.promotionGoods) {
                        // 余额支付/货到付款 特殊处理
                        jianMoney += if (promotionGood.onlinePayFlag == "0" || promotionGood.promotionSheetNo.contains("MQ")) promotionGood.bonousAmt else 0.0
                    }
                    else -> for (promotionGood in activity.presenter.promotionGoods) {
                        jianMoney += promotionGood.bonousAmt
                    }
                }
                jianMoney = NumberUtils.toScaledDouble(jianMoney)
            }

            tv_mjmq!!.text = jianMoney.toString()
            // For example, shouldPay 100, jianMoney 8 and coupon 10 give payable 82, with the
            // delivery fee added only to the displayed total.
            payable = NumberUtils.toScaledDouble(shouldPay - jianMoney - couponAmount)
            when (activity.payWay) {
                // No surcharge applies to these codes, and 0 is treated like them so the total
                // shows before a choice is made.
                0, 1, 4, 5 -> {
                    ll_deductionBalance!!.visibility = View.GONE
                    tv_payAmt!!.text = NumberUtils.formatDouble(payable + activity.deliveryFee) // 应支付=商品总金额-扣减优惠卷-满减/满赠的金额+送货费用
                    tv_poundage!!.text = "0.0"
                }
                2, 3 -> {
                    ll_deductionBalance!!.visibility = View.GONE
                    var payAmt = payable + activity.deliveryFee //送货费用
                    if ((activity.payWay==2 && cs.wxPayRateOpen=="1" && cs.wxPayRate>0) ||
                                (activity.payWay==3 && cs.zfbPayRateOpen=="1" && cs.zfbPayRate>0)
                        ) {
                        // Grosses the amount up so that the amount minus the rate equals payAmt.
                        // With payable 82, fee 8 and a 0.6 rate, 90 / 0.994 − 90 ≈ 0.5433 before
                        // toScaledDouble.
                        poundage = NumberUtils.toScaledDouble(payAmt / (1.0 - (if (activity.payWay==2) cs.wxPayRate else cs.zfbPayRate) / 100.0) - payAmt)
                        payAmt += poundage
                        tv_payAmt!!.text = NumberUtils.formatDouble(payAmt) // 应支付=(商品总金额-扣减优惠卷-满减/满赠的金额+送货费用）/(1-微信或支付宝费率)
                    } else {
                        tv_payAmt!!.text = NumberUtils.formatDouble(payAmt) // 应支付=商品总金额-扣减优惠卷-满减/满赠的金额+送货费用
                    }
                    tv_poundage!!.text = poundage.toString()
                }
                12, 13 -> {
                    ll_deductionBalance!!.visibility = View.VISIBLE
                    tv_deductionBalance!!.text = activity.presenter.payAmount.toString()
                    // The whole balance is deducted first, and the rate applies only to the
                    // remainder. For example, 82 + 8 − 50 = 40, so a 0.6 rate gives about 0.2414.
                    val deductionAfterAmt = payable + activity.deliveryFee - activity.presenter.payAmount
                    if ((activity.payWay==12 && cs.wxPayRateOpen=="1" && cs.wxPayRate>0) ||
                                (activity.payWay==13 && cs.zfbPayRateOpen=="1" && cs.zfbPayRate>0)
                        ) {
                        poundage = NumberUtils.toScaledDouble(deductionAfterAmt / (1.0 - (if (activity.payWay==12) cs.wxPayRate else cs.zfbPayRate) / 100.0) - (deductionAfterAmt))
                        tv_payAmt!!.text = NumberUtils.formatDouble(poundage + (deductionAfterAmt)) // 应付金额=(结算时计算显示+送货费-账户余额)/(1-微信或支付宝费率)
                    } else {
                        tv_payAmt!!.text = NumberUtils.formatDouble(deductionAfterAmt)
                    }
                    tv_poundage!!.text = poundage.toString()
                }
                16 -> {
                    // Cash on delivery rebuilds payable from shouldPay, subtracting promotions and
                    // the coupon only when their flags are "1", which replaces the value from 172.
                    payable = shouldPay
                    if (cs.codPayMjFlag=="1") // 货到付款是否享受满减/满赠 1享受
                        payable -= jianMoney

                    if (cs.autoCoupons=="1") {
                        payable -= couponAmount
                    }

                    ll_deductionBalance!!.visibility = View.VISIBLE
                    tv_deductionBalance!!.text = activity.presenter.payAmount.toString()
                    // The displayed total subtracts the balance, but payable keeps the amount
                    // before the balance, as in 12 and 13.
                    tv_payAmt!!.text = NumberUtils.formatDouble(payable + activity.deliveryFee - activity.presenter.payAmount)
                    tv_poundage!!.text = poundage.toString()
                }
                6 -> {
                    ll_deductionBalance!!.visibility = View.GONE
                    // Same rebuild as 16 but without the balance, and payable is rescaled before
                    // display.
                    payable = shouldPay
                    if (cs.codPayMjFlag=="1") // 货到付款是否享受满减/满赠 1享受
                        payable -= jianMoney

                    if (cs.autoCoupons=="1") {
                        payable -= couponAmount
                    }

                    payable = NumberUtils.toScaledDouble(payable)
                    tv_payAmt!!.text = NumberUtils.formatDouble(payable + activity.deliveryFee)
                    tv_poundage!!.text = poundage.toString()
                }
            }
        }

        /**
         * Resets all six ticks and then turns on one, or two for the combined codes 12, 13 and 16.
         */
        fun refreshPayWayIcons() {
            iv_balance!!.setImageResource(R.mipmap.check_off)
            iv_wechat!!.setImageResource(R.mipmap.check_off)
            iv_alipay!!.setImageResource(R.mipmap.check_off)
            iv_bank!!.setImageResource(R.mipmap.check_off)
            iv_ccb!!.setImageResource(R.mipmap.check_off)
            iv_codPay!!.setImageResource(R.mipmap.check_off)
            when (activity.payWay) {
                1 -> iv_balance!!.setImageResource(R.mipmap.check_on)
                12 -> {
                    iv_balance!!.setImageResource(R.mipmap.check_on)
                    iv_wechat!!.setImageResource(R.mipmap.check_on)
                }
                2 -> iv_wechat!!.setImageResource(R.mipmap.check_on)
                13 -> {
                    iv_balance!!.setImageResource(R.mipmap.check_on)
                    iv_alipay!!.setImageResource(R.mipmap.check_on)
                }
                3 -> iv_alipay!!.setImageResource(R.mipmap.check_on)
                4 -> iv_bank!!.setImageResource(R.mipmap.check_on)
                5 -> iv_ccb!!.setImageResource(R.mipmap.check_on)
                16 -> {
                    iv_balance!!.setImageResource(R.mipmap.check_on)
                    iv_codPay!!.setImageResource(R.mipmap.check_on)
                }
                6 -> iv_codPay!!.setImageResource(R.mipmap.check_on)
            }

            // 使用选择支付方式时显示
            if (activity.payWay == 0 || activity.payWay == 1  || activity.payWay == 6  || activity.payWay == 16) {
                // INVISIBLE keeps the explanation's space in the layout, so rows do not shift when
                // the method changes.
                ll_payExplain!!.visibility = View.INVISIBLE
            } else {
                ll_payExplain!!.visibility = View.VISIBLE
            }
        }

        /**
         * Every handler ends with refreshPayWayIcons and then refreshAmounts, so payable always
         * matches the new code before the next click.
         */
        fun bindClickListeners() {
            findViewById<LinearLayout>(R.id.ll_balance).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // A zero or negative balance blocks the row with a message from s.g and
                    // changes nothing.
                    if (balance <= 0) {
                        s.g("余额不足")
                        return
                    }
                    if (activity.payWay == 1) {
                        return
                    }
                    // Clicking the balance row on a combined code drops the balance and keeps the
                    // other method. Otherwise the balance alone is used when it covers payable
                    // plus fee; if not, it is paired. For example, balance 50 against 82 + 8 with
                    // code 2 gives 12.
                    if (activity.payWay == 12) {
                        activity.payWay = 2
                    } else if (activity.payWay == 13) {
                        activity.payWay = 3
                    } else if (activity.payWay == 16) {
                        activity.payWay = 6
                    } else if (balance >= (payable + activity.deliveryFee)) {
                        activity.payWay = 1
                    } else if (activity.payWay == 2) {
                        activity.payWay= 12
                    } else if (activity.payWay == 3) {
                        activity.payWay = 13
                    } else if (activity.payWay == 6) {
                        activity.payWay = 16
                    } else {
                        // Reached for codes 0, 4 and 5 when the balance is short, so balance-only
                        // is chosen and the pay button then rejects it.
                        activity.payWay = 1
                    }
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 2) {
                        return
                    }
                    if (activity.payWay == 12) {
                        activity.payWay = 1
                    } else if (activity.payWay.toString().contains("1") && balance < (payable + activity.deliveryFee)) {
                        activity.payWay = 12
                    } else {
                        activity.payWay = 2
                    }
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<LinearLayout>(R.id.ll_alipay).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 3) {
                        return
                    }
                    if (activity.payWay == 13) {
                        activity.payWay = 1
                    } else if (activity.payWay.toString().contains("1") && balance < (payable + activity.deliveryFee)) {
                        activity.payWay = 13
                    } else {
                        activity.payWay = 3
                    }
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<LinearLayout>(R.id.ll_bank).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 4) {
                        return
                    }
                    // Bank and the ccb row are never paired with the balance, so any combined code
                    // collapses to the single method.
                    activity.payWay = 4
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<LinearLayout>(R.id.ll_ccb).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 5) {
                        return
                    }
                    activity.payWay = 5
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<LinearLayout>(R.id.ll_codPay).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 6) {
                        return
                    }
                    if (activity.payWay == 16) {
                        activity.payWay = 1
                    }else if (activity.payWay.toString().contains("1") && balance < (payable + activity.deliveryFee)) {
                        activity.payWay = 16
                    } else {
                        activity.payWay = 6
                    }
                    refreshPayWayIcons()
                    refreshAmounts()
                }

            })

            findViewById<TextView>(R.id.tv_pay).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (activity.payWay == 0) {
                        s.g("请选择支付方式")
                        return
                    }
                    // Balance-only is checked again here because payable may have changed since
                    // that code was chosen.
                    if (activity.payWay == 1 && balance < (payable + activity.deliveryFee)) {
                        s.g("余额不足")
                        return
                    }
                    // Sends the payable and poundage from the last refreshAmounts, then calls u on
                    // the popup.
                    activity.submitOrder(payable, poundage)
                    u()
                }

            })
        }
    }
}
