/*
 * Main screen with a bottom tab bar. The cart slot shows one of two cart fragments, so there are
 * six tab tags in all. initData registers on EventBus, resolves the tab colours, empties the
 * shared AppState and promotion caches, starts the presenter's startup calls, wires the tab clicks
 * and opens the home tab. switchTab does all fragment visibility in one transaction, and
 * updateTabColors repaints the bar to match. String events, scan results and lifecycle callbacks
 * feed into tab switches, cart refreshes, payment screens and presenter uploads, and the EventBus
 * registration made in initData is undone in onDestroy.
 */
package com.bradavia.dianjia.mvp.main

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.huawei.hms.ml.scan.HmsScan
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.MyApplication
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Notice
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.main.goods.GoodsFragment
import com.bradavia.dianjia.mvp.main.supplier.SupplierFragment
import com.bradavia.dianjia.mvp.mine.notice.NoticeAct
import com.bradavia.dianjia.wxapi.WXEntryActivity
import com.bradavia.dianjia.wxapi.WXPayEntryActivity

import d.f.a.a.c.s
import app.ViewIds
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import app.home.notice.NoticePresenter
import app.home.notice.NoticeView
import app.cart.adapter.CartFragment
import app.home.fragment.HomeFragment
import app.home.summary.MineFragment
import app.cart.group.CartFragment as NewCartFragment
import app.config.AppEnvironment
import app.config.AppState
import app.util.ActivityStackManager
import app.util.DateUtils
import app.util.LogUtils
import app.util.PreferenceStore


import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.litepal.LitePal

import kotlin.system.exitProcess

class MainAct : BaseMvpActivity<NoticeView, NoticePresenter>(), NoticeView {
    /**
     * Starts at 0, so on the first back press the elapsed time is far above 2500 ms and
     * onBackPressed only shows the hint.
     */
    private var lastBackPressTime = 0L
    /**
     * Selected-tab colour, and secondaryColor below is the unselected one; both are set in
     * initData and stay 0 until then, so updateTabColors must not run earlier.
     */
    var primaryColor = 0
    var secondaryColor = 0
    /**
     * Each tab fragment stays null until switchTab first visits its tab, then the same instance is
     * shown again on later visits.
     */
    var homeFragment : HomeFragment?  =null
    var goodsFragment : GoodsFragment?  =null
    var supplierFragment : SupplierFragment?  =null
    var cartFragment : CartFragment?  =null
    var newCartFragment : NewCartFragment?  =null  //新购物车
    var mineFragment : MineFragment?  =null
    /**
     * Holds the last tag passed to switchTab, even an unknown one; onRestart reads it to decide
     * whether to upload goods.
     */
    var currentTab: String = HOME_TAB
    /**
     * Both lateinit views are bound in initData, and reading them earlier throws; tartgetView is
     * the same rl_cart view used as the cart tab button.
     */
    lateinit var contentView: RelativeLayout
    lateinit var tartgetView: RelativeLayout

    /**
     * Only the first notice's title and content are shown. With two or more notices the button
     * reads 查看更多, and index 1 from the dialog opens the NoticeAct list; with one notice the dialog
     * only confirms.
     */
    override fun showNotices(noticeList: List<Notice>) {
        val notice = noticeList.first()
        // The notice returned by first() is marked read before its dialog is shown.
        presenter.markNoticeRead(notice.noticeNo)
        if (noticeList.size > 1) {
            ConfirmDialog(activity) { which -> if (which == 1) openActivity(NoticeAct::class.java) }
                .showWithTitle(notice.title,notice.content,  "查看更多", true)
        } else ConfirmDialog(activity).showWithTitle(notice.title,notice.content,"确定", true)
    }

    /**
     * Runs once at setup. The views and colours are resolved before any tab is drawn, the caches
     * are cleared before the presenter starts loading, and switchTab(HOME_TAB) comes last, after
     * the click listeners exist.
     */
    override fun initData(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        MobclickAgent.onProfileSignIn(PreferenceStore.getInstance().getString("username"))
        // The selected colour comes from themeResId, while the unselected one is read through the
        // tvSSS theme attribute, which resolves to a colour resource id.
        primaryColor = ContextCompat.getColor(activity, themeResId)
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.tvSSS, typedValue, true)
        secondaryColor = ContextCompat.getColor(activity, typedValue.resourceId)
        contentView = findViewById(ViewIds.rl_content)
        tartgetView = findViewById(ViewIds.rl_cart)
        clearLocalCache()
        presenter.showSuccessToast()
        presenter.loadItemNos()
        presenter.fetchDbBranch()
        presenter.checkAppVersion()
        presenter.uploadScanGoods()
        presenter.syncGoodsNames()
        // 604800000 ms is 7 × 24 × 3600 × 1000. The cutoff is formatted with DateUtils.datePattern
        // and used as the bound of the date column in an async delete that does not block setup.
        LitePal.deleteAllAsync(ScanGoods::class.java, "date < ?", DateUtils.formatMillis(System.currentTimeMillis() - 604800000L, DateUtils.datePattern)) // 删除七天前的扫码商品
        bindTabClicks()
        switchTab(HOME_TAB)
    }

    // 清空本地购物车与促销缓存
    fun clearLocalCache() {
        AppState.selectedIds.clear()
        AppState.goodsGroups.clear()
        AppState.timestamps.clear()
        AppState.cachedGroups.clear()
        PromotionCache.clearAll()
        PromotionGoodsCache.clear()
    }

    /**
     * Each tab container is compared by equality with selectedView: the matching tab gets
     * primaryColor on its text and icon tint plus its _on image, and every other tab gets
     * secondaryColor and _off. If selectedView matches no container, every tab is drawn
     * unselected. The cart tab is matched through the rl_cart RelativeLayout, not a LinearLayout.
     */
    fun updateTabColors(selectedView: View) {
        findViewById<TextView>(ViewIds.tv_home).setTextColor(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_home)) primaryColor else secondaryColor
        )
        findViewById<TextView>(ViewIds.tv_goods).setTextColor(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_goods)) primaryColor else secondaryColor
        )
        findViewById<TextView>(ViewIds.tv_supplier).setTextColor(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_supplier)) primaryColor else secondaryColor
        )
        findViewById<TextView>(ViewIds.tv_cart).setTextColor(
            if (selectedView == findViewById<RelativeLayout>(ViewIds.rl_cart)) primaryColor else secondaryColor
        )
        findViewById<TextView>(ViewIds.tv_mine).setTextColor(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_mine)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_home).setColorFilter(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_home)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_goods).setColorFilter(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_goods)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_supplier).setColorFilter(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_supplier)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_cart).setColorFilter(
            if (selectedView == findViewById<RelativeLayout>(ViewIds.rl_cart)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_mine).setColorFilter(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_mine)) primaryColor else secondaryColor
        )
        findViewById<ImageView>(ViewIds.iv_home).setImageResource(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_home)) R.mipmap.main_home_on else R.mipmap.main_home_off
        )
        findViewById<ImageView>(ViewIds.iv_goods).setImageResource(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_goods)) R.mipmap.main_goods_on else R.mipmap.main_goods_off
        )
        findViewById<ImageView>(ViewIds.iv_supplier).setImageResource(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_supplier)) R.mipmap.main_supplier_on else R.mipmap.main_supplier_off
        )
        findViewById<ImageView>(ViewIds.iv_cart).setImageResource(
            if (selectedView == findViewById<RelativeLayout>(ViewIds.rl_cart)) R.mipmap.main_cart_on else R.mipmap.main_cart_off
        )
        findViewById<ImageView>(ViewIds.iv_mine).setImageResource(
            if (selectedView == findViewById<LinearLayout>(ViewIds.ll_mine)) R.mipmap.main_mine_on else R.mipmap.main_mine_off
        )
    }


    override fun createPresenter() = NoticePresenter(activity)

    /**
     * Every tab except the cart also calls uploadUpdatedGoods(true) after switching; a cart click
     * only switches.
     */
    fun bindTabClicks() {
        findViewById<LinearLayout>(ViewIds.ll_home).setOnClickListener {
            switchTab(HOME_TAB)
            presenter.uploadUpdatedGoods(true)
        }
        findViewById<LinearLayout>(ViewIds.ll_goods).setOnClickListener {
            switchTab(GOODS_TAB)
            presenter.uploadUpdatedGoods(true)
        }
        findViewById<LinearLayout>(ViewIds.ll_supplier).setOnClickListener {
            switchTab(SUPPLIER_TAB)
            presenter.uploadUpdatedGoods(true)
        }
        findViewById<RelativeLayout>(ViewIds.rl_cart).setOnClickListener {
            // 根据配置决定显示新购物车还是旧购物车
            val useNewCart = PreferenceStore.getInstance().getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())
            if (useNewCart) {
                switchTab(NEW_CART_TAB)
            } else {
                switchTab(CART_TAB)
            }
        }
        findViewById<LinearLayout>(ViewIds.ll_mine).setOnClickListener {
            switchTab(MINE_TAB)
            presenter.uploadUpdatedGoods(true)
        }
    }

    /**
     * Every fragment found under the six tags is hidden first, then only the chosen one is shown
     * or added, so after commit at most one tab fragment is visible. An unknown status hides
     * everything and shows nothing. Example: the first switchTab(GOODS_TAB) creates a
     * GoodsFragment and adds it to fl_content under tag goods, and later calls find the field set
     * and only show it.
     */
    fun switchTab(status: String) {
        currentTab = status
        // fm is a FragmentTransaction, not a manager; each call builds and commits exactly one.
        val fm = supportFragmentManager.beginTransaction()

        // 隐藏所有Fragment
        supportFragmentManager.findFragmentByTag(HOME_TAB)?.let {
            fm.hide(it)
        }
        supportFragmentManager.findFragmentByTag(GOODS_TAB)?.let {
            fm.hide(it)
        }
        supportFragmentManager.findFragmentByTag(SUPPLIER_TAB)?.let {
            fm.hide(it)
        }
        supportFragmentManager.findFragmentByTag(CART_TAB)?.let {
            fm.hide(it)
        }
        supportFragmentManager.findFragmentByTag(NEW_CART_TAB)?.let {
            fm.hide(it)
        }
        supportFragmentManager.findFragmentByTag(MINE_TAB)?.let {
            fm.hide(it)
        }
        when (status) {
            HOME_TAB -> {
                updateTabColors(findViewById(ViewIds.ll_home))
                // fm.show returns the transaction, which is non-null, so the run block only
                // executes when the field is still null.
                homeFragment?.let { fm.show(it) }
                    ?: run {
                        homeFragment = HomeFragment()
                        fm.add(R.id.fl_content, homeFragment!!, HOME_TAB)
                    }
                // The analytics event name in each branch is the same string as the tab's tag.
                MobclickAgent.onEvent(activity, "home")
            }
            GOODS_TAB -> {
                updateTabColors(findViewById(ViewIds.ll_goods))
                goodsFragment?.let { fm.show(it) }
                    ?: run {
                        goodsFragment = GoodsFragment()
                        fm.add(R.id.fl_content, goodsFragment!!, GOODS_TAB)
                    }
                MobclickAgent.onEvent(activity, "goods")
            }
            SUPPLIER_TAB -> {
                updateTabColors(findViewById(ViewIds.ll_supplier))
                supplierFragment?.let { fm.show(it) }
                    ?: run {
                        supplierFragment = SupplierFragment()
                        fm.add(R.id.fl_content, supplierFragment!!, SUPPLIER_TAB)
                    }
                MobclickAgent.onEvent(activity, "supplier")
            }
            CART_TAB -> {
                updateTabColors(findViewById(ViewIds.rl_cart))
                cartFragment?.let { fm.show(it) }
                    ?: run {
                        cartFragment = CartFragment()
                        fm.add(R.id.fl_content, cartFragment!!, CART_TAB)
                    }
                MobclickAgent.onEvent(activity, "cart")
            }
            NEW_CART_TAB -> {
                updateTabColors(findViewById(ViewIds.rl_cart))
                newCartFragment?.let { fm.show(it) }
                    ?: run {
                        newCartFragment = NewCartFragment()
                        fm.add(R.id.fl_content, newCartFragment!!, NEW_CART_TAB)
                    }
                MobclickAgent.onEvent(activity, "newcart")
            }
            MINE_TAB -> {
                updateTabColors(findViewById(ViewIds.ll_mine))
                mineFragment?.let { fm.show(it) }
                    ?: run {
                        mineFragment = MineFragment()
                        fm.add(R.id.fl_content, mineFragment!!, MINE_TAB)
                    }
                MobclickAgent.onEvent(activity, "mine")
            }
        }
        // Events from the screens above ("to_cart", "to_goods") switch tabs while this one is covered
        fm.commitAllowingStateLoss()
    }

    /**
     * Wrapped in runOnUiThread so it can be called from a background thread. The class selection
     * only reaches an existing GoodsFragment; on the first visit it is skipped and a fresh
     * fragment is added instead.
     */
    fun showGoodsOfClass(clsNo: String, sourceNo: String) {
        runOnUiThread {
            goodsFragment?.selectClsByNo(clsNo, sourceNo)
            switchTab(GOODS_TAB)
        }
    }

    /**
     * Handles only results whose requestCode is firstValue and that carry data. The scan text must
     * be JSON with payWay, sheetNo, payAmt and type. A missing key or non-JSON text throws, which
     * falls into the catch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (requestCode == firstValue) {
            //获取扫码结果
            val hmsScan = data.getParcelableExtra<HmsScan>("SCAN_RESULT")
            if (hmsScan != null) {
                try {
                    val payJson = JSONObject(hmsScan.showResult)
                    LogUtils.infoDefault(payJson.toString())
                    val bundle = Bundle()
                    val payway: String = payJson.getString("payWay")
                    // Any payWay containing WX gets 32, and all others get 33.
                    bundle.putInt("payWay", if (payway.contains("WX")) 32 else 33)
                    bundle.putString("sheetNo", payJson.getString("sheetNo"))
                    bundle.putDouble("payAmt", payJson.getDouble("payAmt"))
                    bundle.putString("type", payJson.getString("type"))
                    // ZFB is checked first. A WX payWay goes to WXEntryActivity only when
                    // commonSetting.wxPayWay is "1", and every remaining case goes to
                    // WXPayEntryActivity. Example: payWay WX_NATIVE with wxPayWay "0" gives payWay
                    // 32 and opens WXPayEntryActivity.
                    when {
                        payway.contains("ZFB") -> openActivity(WXEntryActivity::class.java, bundle)
                        "1" == AppState.commonSetting.wxPayWay && payway.contains("WX") -> openActivity(WXEntryActivity::class.java, bundle)
                        else -> openActivity(WXPayEntryActivity::class.java, bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    s.b("支付参数错误")
                }
            }
        }
    }

    /**
     * super is never called, so back never just finishes this screen. Example: a press at time t,
     * then another at t+2000 ms, clears the activity stack and ends the process; a second press at
     * t+3000 ms shows the hint again and moves lastBackPressTime forward.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime <= 2500) {
            ActivityStackManager.instance.exitApp()
            exitProcess(0)
        }
        else {
            s.e("再按一次退出")
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    override fun onDestroy() {
        // Mirrors the register call in initData, so this instance stops receiving events before it
        // is torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives every String posted on the default bus, and strings other than the four cases are
     * ignored. With EventBus's default thread mode the handler runs on the posting thread, unlike
     * showGoodsOfClass, which switches to the UI thread itself.
     */
    @Subscribe
    fun onGetEventBus(event: String) {
        when (event) {
            "to_goods" -> {
                goodsFragment?.selectSupplierClass()
                switchTab(GOODS_TAB)
            }
            "to_cart" -> {
                val useNewCart = PreferenceStore.getInstance().getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())
                if (useNewCart) {
                    switchTab(NEW_CART_TAB)
                } else {
                    switchTab(CART_TAB)
                }
            }
            "count_cart" -> onItemsUpdated()
            "refresh_cart" -> {
                // 根据配置刷新对应的购物车 Fragment
                val useNewCart = PreferenceStore.getInstance().getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())
                // When the active cart fragment already exists, its own presenter uploads the
                // goods; otherwise this activity's presenter does it.
                if (useNewCart) {
                    newCartFragment?.let { it.presenter.uploadUpdatedGoods(true) }
                        ?: presenter.uploadUpdatedGoods(true)
                } else {
                    cartFragment?.let { it.presenter.uploadUpdatedGoods(true) }
                        ?: presenter.uploadUpdatedGoods(true)
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Uploads on every restart unless currentTab is one of the two cart tags.
        if (currentTab != CART_TAB && currentTab != NEW_CART_TAB) {
            presenter.uploadUpdatedGoods(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so a changed showSupplier preference, defaulting to
        // AppEnvironment.isFeatureEnabled(), takes effect when the screen returns. Hiding the tab
        // button does not hide a supplier fragment that is already showing.
        if (PreferenceStore.getInstance().getBooleanOrDefault("showSupplier", AppEnvironment.isFeatureEnabled()).not()) findViewById<LinearLayout>(ViewIds.ll_supplier).visibility =View.GONE
        else findViewById<LinearLayout>(ViewIds.ll_supplier).visibility =View.VISIBLE
        //仍在使用初始密码且未选择以后再说时，提示修改密码
        val flag: Boolean = PreferenceStore.getInstance().getBoolean("midifyPass")
        val pass = PreferenceStore.getInstance().getString("pass")
        // The prompt appears on every start while midifyPass is false and the stored password
        // equals the initial one. Choosing 1 opens the phone check (with jumpType "0") or the
        // password screen, passing username as tel, and does not load popups. The other choice
        // stores midifyPass true, so the prompt does not return, and then loads popups.
        if (!flag && pass == "123456") {
            ConfirmDialog(activity, IndexCallback {
                if (it==1) {
                    val bundle = Bundle()
                    bundle.putString("tel", PreferenceStore.getInstance().getString("username"))
                    if (AppEnvironment.isAllowedEnv()) {
                        bundle.putString("jumpType", "0")
                        openActivity(CheckPhoneAct::class.java, bundle)
                    } else {
                        openActivity(ModifyPassAct::class.java, bundle)
                    }
                }else {
                    PreferenceStore.getInstance().putBoolean("midifyPass", true)
                    presenter.loadPopups()
                }
            }).showWithLeft("您正在使用初始密码，是否去修改？","以后再说", "立即修改", 1, false)

        } else {
            presenter.loadPopups()
        }
    }

    override fun onStop() {
        super.onStop()
        // Uploads only when MyApplication.activityCount reads 0 at the moment this screen stops.
        if (MyApplication.activityCount == 0) presenter.uploadUpdatedGoods(true)
    }

    /**
     * Sums count over every goods item in every AppState group. Example: groups holding counts 2.0
     * and 1.5, and 3.0, total 6.5, and the badge shows 6 because toInt truncates. The badge is
     * hidden when the total is 0 or less.
     */
    override fun onItemsUpdated() {
        var totalCount = 0.0
        AppState.goodsGroups.forEach { entry ->
            val group: List<Goods> = entry.value
            var groupCount :Double = 0.0
            group.forEach {
                groupCount += it.count
            }
            totalCount += groupCount
        }
        findViewById<TextView>(ViewIds.tv_cartCount).text = "${totalCount.toInt()}"
        findViewById<TextView>(ViewIds.tv_cartCount).visibility =if(totalCount >0) View.VISIBLE else View.GONE
    }
    override fun getLayoutId() = R.layout.act_main

    /**
     * Each value is used as the fragment tag, the currentTab value and the analytics event name,
     * so changing one string changes all three uses.
     */
    companion object {
        val HOME_TAB = "home"
        val GOODS_TAB = "goods"
        val SUPPLIER_TAB = "supplier"
        val CART_TAB = "cart"
        val NEW_CART_TAB = "newcart"
        val MINE_TAB = "mine"
    }
}
