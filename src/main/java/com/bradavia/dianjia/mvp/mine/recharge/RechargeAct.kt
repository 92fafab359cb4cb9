/*
 * Activity screen that shows recharge packages in a two-column grid, lets the user select one, and
 * starts a payment for it. initData fills the labels, reads the current amount from the intent's
 * "bundle" extra and asks the presenter for the package list. The presenter answers through
 * showRechargeList, which puts an extra entry at index 0 for a user-entered amount. Each Recharge
 * carries its own isSelect flag; taps reset every flag and set one. The recharge button or the
 * first item opens RechargePopup, and pay reports an analytics event and opens one of two payment
 * activities.
 */
package com.bradavia.dianjia.mvp.mine.recharge

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.config.AppState
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.app.core.mvp.mine.recharge.RechargePresenter
import com.app.core.mvp.mine.recharge.RechargeView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Recharge
import com.bradavia.dianjia.dialog.RechargePopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.wxapi.WXEntryActivity
import com.bradavia.dianjia.wxapi.WXPayEntryActivity
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.act_mine_recharge.*

class RechargeAct :
    BaseMvpActivity<RechargeView, RechargePresenter>(),
    RechargeView {
    override fun getLayoutId(): Int {
        return R.layout.act_mine_recharge
    }

    var adapter: BaseQuickAdapter<Recharge, BaseViewHolder>? = null
    // Label appended to package amounts and shown in both name fields; it falls back to this
    // default until initData reads the configured name.
    var rechargeName = "余额"

    override fun initData(savedInstanceState: Bundle?) {
        initStatusBar(true, R.color.white)
        tv_topTitle.text = "充值"
        initClickListeners()
        initRecyclerView()
        // A blank configured name keeps the default label, so the views never show an empty unit.
        rechargeName =
            if (StringUtil.isBlank(
                    AppState.getCommonSetting().rechargeName
                )
            ) "余额" else AppState.getCommonSetting().rechargeName

        tv_balanceName.text = rechargeName
        tv_rechargeName.text = rechargeName
        // The extra is read from a nested Bundle under the key "bundle", not from the intent's
        // top-level extras, and "czAmt" defaults to 0.0 when it is absent.
        val bundle = intent.getBundleExtra("bundle")
        val czAmt = bundle.getDouble("czAmt", 0.0)
        tv_balance.text = NumberUtils.formatAmount(czAmt)
        // The grid stays empty until the presenter answers through showRechargeList.
        presenter.loadRechargeList()
    }

    fun initRecyclerView() {
        // Two columns, with 20 given for each side of the item decoration.
        RecyclerViewHelper.setGridBase(activity, rcv_recharge, 2)
        RecyclerViewHelper.setItemDecoration(rcv_recharge, 20, 20, 20, 20)
        // The adapter starts with an empty list, and the anonymous class reads rechargeName and
        // activity from the enclosing activity on every bind.
        adapter = object :
            BaseQuickAdapter<Recharge, BaseViewHolder>(
                R.layout.item_mine_recharge,
                ArrayList()
            ) {
            override fun convert(
                helper: BaseViewHolder,
                item: Recharge
            ) {
                // An item with a blank id is shown as the any-amount entry with a prompt instead
                // of a price.
                if (StringUtil.isBlank(item.id)) {
                    helper.setText(R.id.tv_recharge, "任意金额")
                    helper.setText(R.id.tv_pay, "点击输入")
                } else {
                    helper.setText(
                        R.id.tv_recharge,
                        item.rechargeAmt.toString() + rechargeName
                    )
                    helper.setText(R.id.tv_pay, "¥" + item.payAmt)
                }
                // 设置选中状态
                if (item.isSelect) {
                    // Selected items get the filled theme background and white text; the rest get
                    // the outlined background, themeResId text and gray price.
                    helper.setBackgroundResource(
                        R.id.ll_item,
                        R.drawable.bg_theme_round_5
                    )
                    helper.setTextColor(
                        R.id.tv_recharge,
                        ContextCompat.getColor(activity, R.color.white)
                    )
                    helper.setTextColor(
                        R.id.tv_pay,
                        ContextCompat.getColor(activity, R.color.white)
                    )
                } else {
                    helper.setBackgroundResource(
                        R.id.ll_item,
                        R.drawable.bg_theme_line_5
                    )
                    helper.setTextColor(
                        R.id.tv_recharge,
                        ContextCompat.getColor(
                            activity,
                            themeResId
                        )
                    )
                    helper.setTextColor(
                        R.id.tv_pay,
                        ContextCompat.getColor(activity, R.color.gray_6)
                    )
                }
                helper.getView<LinearLayout>(R.id.ll_item)
                    .setOnClickListener {
                        // Clears every flag first, so at most one package is selected after a tap.
                        for (recharge in adapter?.data
                            ?: emptyList<Recharge>()) {
                            recharge.isSelect = false
                        }
                        // Position 0 is the any-amount entry: it only opens the popup and stays
                        // unselected, which leaves nothing selected after the flags were cleared.
                        if (helper.layoutPosition == 0) {
                            // 任意金额
                            RechargePopup(this@RechargeAct)
                                .showRechargePopup(
                                    rechargeName,
                                    item
                                )
                        } else {
                            item.isSelect = true
                        }
                        // Redraws the whole list because the flags of several items may have
                        // changed.
                        adapter?.notifyDataSetChanged()
                    }
            }
        }
        rcv_recharge.adapter = adapter
    }

    override fun createPresenter(): RechargePresenter {
        return RechargePresenter(this)
    }

    fun initClickListeners() {
        iv_back.setOnClickListener { finish() }
        // 直接充值
        bt_recharge.setOnClickListener {
            // Takes the first item whose isSelect is true; with nothing selected it is null and
            // the popup is not shown.
            val recharge =
                adapter?.data?.find { return@find it.isSelect }
            if (recharge == null) {
                s.g("请选择充值套餐")
            } else {
                RechargePopup(this@RechargeAct)
                    .showRechargePopup(rechargeName, recharge)
            }
        }
    }

    // region 支付
    fun pay(
        recharge: Recharge,
        payWay: String
    ) {
        // The analytics payload records the pay amount and a channel label: "WX" gives the WeChat
        // label, and any other value the Alipay label.
        val map: MutableMap<String, String> = HashMap()
        map.put("payAmt", recharge.payAmt.toString())
        map.put("payWay", if (payWay == "WX") "微信" else "支付宝")
        MobclickAgent.onEvent(activity, "recharge", map)
        val bundle = Bundle()
        bundle.putDouble("payAmt", recharge.payAmt)
        bundle.putSerializable("recharge", recharge)
        // "WX" maps to 22, and every other payWay maps to 23.
        bundle.putInt(
            "payWay",
            if (payWay == "WX") 22 else 23
        )
        // If either common setting wxPayWay or zfbPayWay equals "1", WXEntryActivity is opened;
        // otherwise WXPayEntryActivity is opened, each with the same bundle.
        if ("1" == AppState.getCommonSetting().wxPayWay || "1" == AppState.getCommonSetting().zfbPayWay) {
            openActivity(WXEntryActivity::class.java, bundle)
        } else {
            openActivity(WXPayEntryActivity::class.java, bundle)
        }
    }

    // endregion
    // region 接口回调
    // 显示充值列表
    override fun showRechargeList(rechargeList: MutableList<Recharge>) {
        // 任意数量
        rechargeList.add(0, Recharge())
        // Because of the insert at index 0, the any-amount entry lines up with the layoutPosition
        // == 0 check in the click handler.
        adapter?.v0(rechargeList)
    }
    // endregion
}
