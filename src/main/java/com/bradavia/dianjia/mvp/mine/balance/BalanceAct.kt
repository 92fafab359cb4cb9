/*
 * Shows the account balance screen: a header that counts up to the fetched balance, the order,
 * credit and rebate figures, and a pager of detail tabs. Which tabs appear depends on environment
 * flags and the ERP version setting. Each tab is a plain TextView added to the DslTabLayout in the
 * same order as the fragments list, so tab index and page index line up. Balance data is reloaded
 * in onStart. balanceAmount keeps the last fetched balance, and the recharge button passes it on.
 */
package com.bradavia.dianjia.mvp.mine.balance

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.config.AppState
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.mine.balance.BalanceDetailFragment
import app.mine.balance.BalanceFragment
import app.mine.balance.StoreValueDetailFragment
import com.angcyo.tablayout.DslTabLayout
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.mine.bill.BillAct
import com.bradavia.dianjia.mvp.mine.recharge.RechargeAct
import com.trello.rxlifecycle2.components.support.RxFragment
import d.f.a.a.c.s
import org.json.JSONException
import org.json.JSONObject

class BalanceAct : BaseActivity() {

    /**
     * Stays 0.0 until the first successful balance response, so tapping recharge before then
     * passes 0.0.
     */
    var balanceAmount = 0.0

    override fun initData(savedInstanceState: Bundle?) {
        MobclickAgent.onEvent(activity, "balance")
        findViewById<TextView>(R.id.tv_topTitle).text = "账户余额"
        findViewById<TextView>(R.id.tv_topRight).text = "对账"
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE
        // Uses the default label when the configured rechargeName is blank.
        findViewById<TextView>(R.id.tv_balanceName).text = if (StringUtil.instance.isBlank(
                AppState.commonSetting.rechargeName
            )
        ) "余额" else AppState.commonSetting.rechargeName
        initListener()
        // The recharge button stays visible only when the stored scanPay preference is true; when
        // nothing is stored, the payable-environment check supplies the default.
        if (!PreferenceStore.getInstance().getBooleanOrDefault(
                "scanPay",
                AppEnvironment.isPayableEnv()
            )
        ) {
            findViewById<TextView>(R.id.tv_recharge).visibility = View.GONE
        }
        if (!AppEnvironment.isStableEnv()) {
            findViewById<LinearLayout>(R.id.ll_rebateMoney).visibility = View.GONE
        }
        if (AppEnvironment.isDemoEnv()) {
            findViewById<LinearLayout>(R.id.ll_orderMoney).visibility = View.GONE
        }
        val fragments = ArrayList<RxFragment>()
        // The stored-value tab is added first, and only when the parsed erpVersion is at least
        // AppEnvironment.versionNumber; the same test makes loadBalanceData read accAmt instead of
        // czAmt.
        if (NumberUtils.instance.parseScaledDouble(AppState.commonSetting.erpVersion) >= AppEnvironment.versionNumber) {
            val hslTabItem = TextView(activity).apply {
                text = "储值明细"
                gravity = Gravity.CENTER
            }
            findViewById<DslTabLayout>(R.id.tab_layout).addView(hslTabItem)
            fragments.add(StoreValueDetailFragment())
        }
        // The account detail tab is always added, so the list is never empty.
        val hslTabItem = TextView(activity).apply {
            text = "账户明细"
            gravity = Gravity.CENTER
        }
        findViewById<DslTabLayout>(R.id.tab_layout).addView(hslTabItem)
        fragments.add(BalanceFragment())
        // In the special environment the credit row is hidden and no credit tab is added.
        // Otherwise a new enough ERP version gives three pages in the order stored-value, account,
        // credit.
        if (AppEnvironment.isSpecialEnv()) {
            findViewById<LinearLayout>(R.id.ll_creditMoney).visibility = View.GONE
        } else {
            val hslTabItem = TextView(activity).apply {
                text = "授信明细"
                gravity = Gravity.CENTER
            }
            findViewById<DslTabLayout>(R.id.tab_layout).addView(hslTabItem)
            fragments.add(BalanceDetailFragment())
        }
        // With only the account page there is nothing to switch between, so the tab strip is
        // hidden.
        if (fragments.size <= 1) {
            findViewById<DslTabLayout>(R.id.tab_layout).visibility = View.GONE
        }
        // Behavior 0 is BEHAVIOR_SET_USER_VISIBLE_HINT; getItem returns the instances built above,
        // so each page keeps the fragment created here, and titles are empty because the tab views
        // carry the labels.
        findViewById<ViewPager>(R.id.vp_detail).adapter = object :
            FragmentPagerAdapter(supportFragmentManager, 0) {
            override fun getCount(): Int = fragments.size
            override fun getItem(position: Int): RxFragment = fragments[position]
            override fun getPageTitle(position: Int): CharSequence? = ""
        }
        d.b.a.l.a.c.a(
            findViewById<ViewPager>(R.id.vp_detail),
            findViewById(R.id.tab_layout)
        )
    }

    /**
     * Posts the common params to the branch amount endpoint. accAmt or czAmt, availableCzAmt and
     * minCzAmt are required: if one is missing, getDouble throws, the catch logs it and the views
     * keep their old text, although balanceAmount may already hold the new value. rebateAmt
     * defaults to 0.0 when absent.
     */
    private fun loadBalanceData() {
        NetManager.post(
            this,
            ApiUrls.instance.accBranchInfoAmtUrl,
            ApiUrls.instance.commonParams,
            object : BaseObserver() {
                override fun onSuccess(bean: BaseBean) {
                    try {
                        val jsonObj = JSONObject(NetManager.getGson().toJson(bean.data))
                        if (NumberUtils.instance.parseScaledDouble(AppState.commonSetting.erpVersion) >= AppEnvironment.versionNumber) {
                            balanceAmount = jsonObj.getDouble("accAmt")
                        } else {
                            balanceAmount = jsonObj.getDouble("czAmt")
                        }
                        val availableCzAmt = jsonObj.getDouble("availableCzAmt")
                        val minCzAmt = jsonObj.getDouble("minCzAmt")
                        val rebateAmt =
                            if (jsonObj.has("rebateAmt")) jsonObj.getDouble("rebateAmt") else 0.0
                        animateBalance(balanceAmount)
                        findViewById<TextView>(R.id.tv_orderMoney).text =
                            NumberUtils.instance.formatDouble(availableCzAmt)
                        findViewById<TextView>(R.id.tv_creditMoney).text =
                            NumberUtils.instance.formatDouble(minCzAmt)
                        findViewById<TextView>(R.id.tv_rebateMoney).text =
                            NumberUtils.instance.formatDouble(rebateAmt)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(code: Int, errorMeg: String) {
                    s.b(errorMeg)
                }

                override fun onServerError(bean: BaseBean) {
                    s.c(bean.msg)
                }
            })
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            openActivity(BillAct::class.java)
        }

        // Passes the current balanceAmount under the key czAmt, whichever response field it was
        // read from.
        findViewById<TextView>(R.id.tv_recharge).setOnClickListener {
            val bundle = Bundle()
            bundle.putDouble("czAmt", balanceAmount)
            openActivity(RechargeAct::class.java, bundle)
        }
    }

    /**
     * Counts up from 0 in hundredths. Zero or negative amounts skip the animation and show "0".
     * The duration equals the hundredths count in ms, capped at 1000: 3.50 gives 350 steps over
     * 350 ms, and 25.00 gives 2500 steps over 1000 ms. toInt truncates, so 12.345 animates to
     * 1234.
     */
    private fun animateBalance(targetAmount: Double) {
        if (targetAmount <= 0) {
            findViewById<TextView>(R.id.tv_balance).text = "0"
            return
        }
        val valueAnimator: ValueAnimator =
            ValueAnimator.ofInt(0, (targetAmount * 100).toInt())
        valueAnimator.duration = (targetAmount * 100).toInt().toLong().coerceAtMost(1000L)
        // Each frame turns the animated hundredths count back into a decimal and formats it with
        // formatDouble and then formatScaled.
        valueAnimator.addUpdateListener { animation ->
            val d = animation.animatedValue.toString().toDouble()
            findViewById<TextView>(R.id.tv_balance).text = NumberUtils
                .instance
                .formatScaled(
                    NumberUtils.instance
                        .formatDouble(d / 100.0)
                )
        }
        valueAnimator.start()
    }

    /**
     * Fetching here reruns the request and the count-up animation every time the screen becomes
     * visible again, for example after returning from RechargeAct.
     */
    override fun onStart() {
        super.onStart()
        loadBalanceData()
    }

    override fun getLayoutId(): Int = R.layout.act_mine_balance
}
