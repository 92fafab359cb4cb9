/*
 * Shows one order in two pager tabs, a detail fragment and a state fragment, and sets four action
 * buttons from the order's flags and the shared settings in AppState. updateButtons stores the
 * Sheet and decides each button's visibility. cancelOrder and receiveGoods post to the server; on
 * success they change supplyFlag locally, rerun updateButtons and ask the detail fragment to
 * rebind rather than reload. Both requests and the again-pay button read sheet, which stays null
 * until updateButtons has been called. Coming back to the activity after it was stopped reloads
 * both fragments.
 */
package com.bradavia.dianjia.mvp.mine.sheet_detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentPagerAdapter
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.config.AppState
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.sheet.detail.SheetDetailFragment
import app.sheet.detail.SheetStateFragment
import app.util.CollectionUtils
import app.util.StringUtil
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.dialog.AgainOrderPopup
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.settlement.again_pay.AgainPayAct
import kotlinx.android.synthetic.main.act_mine_sheet_detila.*
import app.mvp.base.BaseFragment
import lib.tab.TabLayoutHelper
import common.util.ToastUtil

class SheetDetailAct : BaseActivity() {

    /**
     * Read from the launching intent's "bundle" extra, defaulting to empty; the requests below
     * send sheet.sheetNo instead.
     */
    lateinit var sheetNo: String
    var sheet: Sheet? = null

    /**
     * Kept as fields so the click listeners can read goodsList and trigger rebinding or reloads
     * later.
     */
    lateinit var sdFragment: SheetDetailFragment
    lateinit var ssFragment: SheetStateFragment

    override fun initData(bundle: Bundle?) {
        // Listeners are attached before the fragments exist, which works because they reach
        // sdFragment only when clicked.
        initListeners()

        sheetNo = intent.getBundleExtra("bundle").getString("sheetNo", "")

        sdFragment = SheetDetailFragment()
        ssFragment = SheetStateFragment()

        val fragments = listOf<BaseFragment>(sdFragment, ssFragment)
        // Page 0 is the detail fragment and page 1 the state fragment, matching the titles;
        // behavior 0 is the older set-user-visible-hint mode of FragmentPagerAdapter.
        vp_sheet.adapter = object : FragmentPagerAdapter(supportFragmentManager, 0) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): BaseFragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence =
                if (position == 0) "订单详情" else "订单状态"
        }
        TabLayoutHelper.bind(vp_sheet, tab_layout)
    }

    private fun initListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        bt_cancelOrder.setOnClickListener {
            ConfirmDialog(getActivity(), object : IndexCallback {
                // Only choice index 1 cancels and logs the analytics event; any other index does
                // nothing here.
                override fun onIndexChosen(index: Int) {
                    if (index == 1){
                        cancelOrder()
                        MobclickAgent.onEvent(getActivity(), "cancelOrder")
                    }
                }
            }).showWithLeft("确认取消订单？", "再想想", "取消订单", index = 1)
        }

        bt_againOrder.setOnClickListener {

            // Items with itemType "2" are dropped before reordering; if nothing remains, a toast
            // is shown instead of the popup.
            var goodsList = sdFragment.goodsList.filter { it.itemType != "2" } as MutableList<Goods>

            if (CollectionUtils.isEmptyList(goodsList))
                ToastUtil.showInfo("未找到商品")
            else
                AgainOrderPopup(this).showPopup(goodsList)
        }

        bt_againPay.setOnClickListener {
            val bundle = Bundle().apply {
                putSerializable("sheet", sheet)
            }

            // Goods reach the next screen through the shared AppState.recentGoods list, cleared
            // first so items from an earlier order do not linger, while the Sheet travels
            // serialized in the bundle.
            AppState.recentGoods.clear()
            AppState.recentGoods.addAll(sdFragment.goodsList)

            openActivity(AgainPayAct::class.java, bundle)
        }

        bt_finish.setOnClickListener {
            ConfirmDialog(getActivity(), object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    if (index == 1){
                        receiveGoods()
                        MobclickAgent.onEvent(getActivity(), "sureOrder")
                    }
                }
            }).showWithLeft("请确认送货数量？", "再等等", "确认收货", index = 1)
        }
    }

    /**
     * Both failure paths show the message and hide the loader. On success supplyFlag becomes "4",
     * and updateButtons then hides cancel, finish and again-pay and shows the reorder label,
     * unless the non-gray rule re-shows again-pay.
     */
    fun cancelOrder() {
        showLoadingDefault("正在取消...")

        ApiUrls.apply {
            val param = getCommonParams().apply {
                put("sheetNo", sheet!!.sheetNo)
            }

            NetManager.request(this@SheetDetailAct, cancelOrderUrl, param, object : BaseObserver() {
                override fun onFailure(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    hideLoadingDefault()
                }

                override fun onServerError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                    hideLoadingDefault()
                }

                override fun onSuccess(baseBean: BaseBean) {
                    sheet!!.supplyFlag = "4"
                    updateButtons(sheet!!)

                    sdFragment.bindSheetInfo()

                    hideLoadingDefault()
                }
            })
        }
    }

    /**
     * Each button is hidden first and shown only if its rule matches, so calling this again after
     * a flag change fully recomputes visibility.
     */
    fun updateButtons(sheet: Sheet) {
        this.sheet = sheet;

        // 取消订单
        bt_cancelOrder.visibility = View.GONE
        // Example: approveFlag "1" with yhApproveFlag "0" skips cancel entirely. Otherwise a sheet
        // with a blank or "1" supplyFlag shows cancel when the setting for its kind is "1":
        // zcOrderCancelFlag for transNo "ZC", yhOrderCancelFlag for any other transNo.
        if (sheet.approveFlag != "1" || AppState.commonSetting.yhApproveFlag != "0") {
            if (StringUtil.isBlank(sheet.supplyFlag) || sheet.supplyFlag == "1") {
                if (sheet.transNo == "ZC") {
                    if (AppState.commonSetting.zcOrderCancelFlag == "1") {
                        bt_cancelOrder.visibility = View.VISIBLE
                    }
                } else {
                    if (AppState.commonSetting.yhOrderCancelFlag == "1") {
                        bt_cancelOrder.visibility = View.VISIBLE
                    }
                }
            }
        }

        // 完成订单
        bt_finish.visibility = View.GONE
        if (AppState.commonSetting.wlStatus != "1")
            if (sheet.supplyFlag == "3" || sheet.supplyFlag == "31" || sheet.supplyFlag == "32")
                bt_finish.visibility = View.VISIBLE

        // 重下此单、选择商品
        bt_againOrder.visibility = View.GONE
        // The flag list is checked first, so a yewuyuan sheet with approveFlag "0" and supplyFlag
        // "5" gets the reorder label, not the choose-goods label.
        if (sheet.supplyFlag == "4" || sheet.supplyFlag == "5" || sheet.supplyFlag == "51" || sheet.supplyFlag == "7" || sheet.supplyFlag == "8" || sheet.supplyFlag == "9"){
            bt_againOrder.text = "重下此单"
            bt_againOrder.visibility = View.VISIBLE
        }else if (sheet.sheetSource == "yewuyuan" && sheet.approveFlag == "0")
        {
            bt_againOrder.text = "选择商品"
            bt_againOrder.visibility = View.VISIBLE
        }

        // 再次付款
        bt_againPay.visibility = View.GONE
        // Example: supplyFlag "3", acctFlag "0", payWay "2" and onlinePayAmt 10 shows the button;
        // the same sheet with acctFlag "1" hides it.
        if (sheet.supplyFlag != "4" && sheet.supplyFlag != "5" && sheet.supplyFlag != "51" && ((sheet.acctFlag == "0" || sheet.acctFlag == "3") && (sheet.payWay == "1" || sheet.onlinePayAmt > 0)))
        {
            bt_againPay.visibility = View.VISIBLE
        }

        // Runs after the rule above and can only turn the button on, so in a non-gray environment
        // a yewuyuan sheet with approveFlag "0" shows it even with supplyFlag "4".
        if (AppEnvironment.isNotGrayEnv)
        {
            if (sheet.sheetSource == "yewuyuan" && sheet.approveFlag == "0")
            {
                bt_againPay.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same flow as cancelOrder, but it also sends the admin's dbBranchNo. Success sets supplyFlag
     * to "5", which hides cancel and finish and shows the reorder label.
     */
    private fun receiveGoods() {
        showLoadingDefault("正在提交...")

        ApiUrls.apply {
            val param = getCommonParams().apply {
                put("dbranchNo", AppState.admin.dbBranchNo)
                put("sheetNo", sheet!!.sheetNo)
            }

            NetManager.request(this@SheetDetailAct, submitReceiveOrderUrl, param, object : BaseObserver() {
                override fun onFailure(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    hideLoadingDefault()
                }

                override fun onServerError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                    hideLoadingDefault()
                }

                override fun onSuccess(baseBean: BaseBean) {
                    ToastUtil.showSuccess("收货成功")

                    sheet!!.supplyFlag = "5"
                    updateButtons(sheet!!)

                    sdFragment.bindSheetInfo()

                    hideLoadingDefault()
                }
            })
        }
    }

    /**
     * Local flag edits are not the only source of change, so both fragments reload from the server
     * whenever the activity restarts after being stopped.
     */
    override fun onRestart() {
        super.onRestart()
        sdFragment.loadSheetDetail()
        ssFragment.loadSheetStates()
    }

    override fun getLayoutId(): Int = R.layout.act_mine_sheet_detila
}
