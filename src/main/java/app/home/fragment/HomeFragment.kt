/*
 * Shows the home page as a web page inside a WebView and wires native controls around it.
 * initViews builds the page address from the current account and settings in AppState, configures
 * the WebView, registers JsBridge under "jsObj" and loads the page; pull-to-refresh loads the same
 * address again. The page calls back through JsBridge, which switches to the UI thread to show
 * loading, show alerts, or call navigateByType. navigateByType turns an integer code plus data
 * strings into an activity launch with a Bundle and an analytics event. Native buttons open
 * ScanOrderAct after a camera permission check, SearchGoodsAct and OfenBuyAct, and a floating
 * button jumps the page back to the top.
 */
package app.home.fragment

import android.Manifest.permission.CAMERA
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import com.bradavia.dianjia.mvp.home.activity.ActivityAct
import com.bradavia.dianjia.mvp.home.activity_supplier.ActivitySupplierAct
import com.bradavia.dianjia.mvp.home.bind.BindAct
import com.bradavia.dianjia.mvp.home.ofen.OfenBuyAct
import com.bradavia.dianjia.mvp.home.page.AdvertAct
import com.bradavia.dianjia.mvp.home.page.ExternalLinkingAct
import com.bradavia.dianjia.mvp.home.page.GetCouponAct
import com.bradavia.dianjia.mvp.home.page.IntegralExchangeAct
import com.bradavia.dianjia.mvp.home.seckill.SeckillOriginAct
import com.bradavia.dianjia.mvp.home.special.SpecialAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.integral.IntergralAct
import com.bradavia.dianjia.utils.view.MyWebView
import app.ViewIds
import app.api.ApiUrls
import app.config.AppState
import app.util.ActivityStackManager
import app.util.LogUtils
import app.mvp.base.BasePresenterFragment
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import modules.permission.core.Permission
import modules.permission.core.callback.PermissionCallback
import modules.refresh.smart.kernel.layout.api.RefreshLayout
import modules.refresh.smart.kernel.layout.listener.OnRefreshListener
import common.util.ToastUtil

/**
 * The view type parameter is Any, and the presenter comes from createPresenter.
 */
class HomeFragment : BasePresenterFragment<Any, HomePresenter>() {

    /**
     * Set from the hosting activity in initViews; the code 13 branch of navigateByType calls into
     * it, so it must be assigned before the page can send codes.
     */
    lateinit var mainAct: MainAct

    /**
     * Built once in initViews and reused by pull-to-refresh, so a reload returns to the same start
     * page with the same query values.
     */
    var homeUrl = ""
    override fun initViews(savedInstanceState: Bundle?, view: View) {
        // The cast throws ClassCastException if any activity other than MainAct hosts this
        // fragment.
        mainAct = activity as MainAct
        initListeners()
        // The query carries platform=1, the branch numbers, token, username and picture base
        // address read from AppState at this moment; later account changes reach the page only
        // when initViews runs again, because refresh reuses this string.
        homeUrl = "${ApiUrls.instance.baseUrl}supplyapp/b2bIndex/index.html?platform=1&branchNo=${AppState.admin.branchNo}&token=${AppState.admin.token}&dbranchNo=${AppState.admin.dbBranchNo}&username=${AppState.admin.username}&requestImgUrl=${AppState.commonSetting.picUrl}"
        // Only the token value is masked: for example "token=abc123&dbranchNo=5" is logged as
        // "token=***&dbranchNo=5", because the pattern stops at the next ampersand.
        LogUtils.instance.infoDefault("首页地址：" + homeUrl.replace(Regex("token=[^&]*"), "token=***"))
        val webSettings = requireView().findViewById<MyWebView>(ViewIds.webView).settings
        webSettings.defaultTextEncodingName = "utf-8"
        // setMixedContentMode exists only from API 21, hence the version check; compatibility mode
        // lets a secure page still load some plain HTTP content such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The page is always fetched from the network and never from cache, so each load and
        // refresh shows current data.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Alpha 0 makes the WebView transparent, so the layout behind it shows until the page
        // paints.
        requireView().findViewById<MyWebView>(ViewIds.webView).setBackgroundColor(Color.argb(0, 0, 0, 0))

        // Added before loadUrl because a JavaScript interface is only visible to pages loaded
        // after it is added; the page reaches the annotated JsBridge methods as window.jsObj.
        requireView().findViewById<MyWebView>(ViewIds.webView).addJavascriptInterface(JsBridge(), "jsObj")

        initWebViewClient()
        requireView().findViewById<MyWebView>(ViewIds.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        requireView().findViewById<MyWebView>(ViewIds.webView).loadUrl(homeUrl)
    }


    override fun createPresenter(): HomePresenter {
        return HomePresenter(this)
    }


    fun initWebViewClient() {
        requireView().findViewById<MyWebView>(ViewIds.webView).webViewClient = HomeWebViewClient()
    }

    /**
     * Every listener looks its views up again with requireView(), so each one assumes the
     * fragment's view still exists when it fires.
     */
    fun initListeners() {
        requireView().findViewById<LinearLayout>(ViewIds.ll_scanOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The rationale and denied listeners are attached first, then request() reports
                // the final outcome to onResult.
                val permissionRequest = Permission.with(rxActivity).permissions(CAMERA)
                permissionRequest.rationale(CameraRationaleListener)
                permissionRequest.denied(CameraDeniedListener)
                permissionRequest.request(object : PermissionCallback {
                    override fun onResult(granted: Boolean, allPermissions: List<String>, deniedPermissions: List<String>) {
                        // Only a full grant opens ScanOrderAct; any refusal shows a toast telling
                        // the user the permission was refused.
                        if (granted) {
                            openActivity(ScanOrderAct::class.java)
                        } else {
                            ToastUtil.show("您拒绝了权限")
                        }
                    }
                })
            }
        })
        requireView().findViewById<TextView>(ViewIds.tv_searchGoods).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openActivity(SearchGoodsAct::class.java)
            }
        })

        requireView().findViewById<LinearLayout>(ViewIds.ll_ofen).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openActivity(OfenBuyAct::class.java)
            }
        })

        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).E(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Ends the refresh animation at once instead of waiting for the page to load.
                refreshlayout.finishRefresh()
                // The back/forward list is cleared and homeUrl loaded again, so a refresh always
                // returns to the start page.
                requireView().findViewById<MyWebView>(ViewIds.webView).clearHistory()
                requireView().findViewById<MyWebView>(ViewIds.webView).loadUrl(homeUrl)
            }
        })

        // Shows the back-to-top button once the page is scrolled down
        requireView().findViewById<MyWebView>(ViewIds.webView).setOnScrollChangeListener(object : MyWebView.ScrollChangeListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                // t is the vertical scroll offset: at t=150 the button appears, and at t=40 it is
                // set to GONE; the isShown checks skip setting a visibility the button already
                // has.
                if (t > 100) {
                    if (!requireView().findViewById<FloatingActionButton>(ViewIds.fab).isShown) {
                        requireView().findViewById<FloatingActionButton>(ViewIds.fab).setVisibility(View.VISIBLE)
                    }
                } else {
                    if (requireView().findViewById<FloatingActionButton>(ViewIds.fab).isShown) {
                        requireView().findViewById<FloatingActionButton>(ViewIds.fab).setVisibility(View.GONE)
                    }
                }
            }
        })

        requireView().findViewById<FloatingActionButton>(ViewIds.fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Jumps straight to the top, with no animation.
                requireView().findViewById<MyWebView>(ViewIds.webView).scrollTo(0, 0)
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    // Called by the home page's JavaScript through "jsObj"
    inner class JsBridge {

        /**
         * WebView calls these methods on a background thread rather than the main thread, so each
         * one posts its work with runOnUiThread; once the fragment is detached, activity is null
         * and the call is dropped.
         */
        @JavascriptInterface
        fun showLoding(needShow: Boolean) {
            activity?.runOnUiThread {
                // true shows the loading indicator with its text, and false hides it.
                if (needShow)
                    showLoading("正在加载...")
                else
                    hideLoading()
            }
        }

        @JavascriptInterface
        fun toActivity(type: Int, data: String, title: String) {
            // Three-argument form; shipperNo takes the empty default of navigateByType.
            activity?.runOnUiThread { navigateByType(type, data, title) }
        }

        @JavascriptInterface
        fun toActivity(type: Int, data: String, title: String, shipperNo: String) {
            // Four-argument form, needed by codes that read shipperNo: 10, 11, 13 and 14.
            activity?.runOnUiThread { navigateByType(type, data, title, shipperNo) }
        }

        @JavascriptInterface
        fun alert(type: String, message: String) {
            activity?.runOnUiThread {
            // For type "2", any index the dialog reports finishes all activities through
            // ActivityStackManager and then opens LoginAct.
            if ("2" == type) {
                val confirmDialog = ConfirmDialog(rxActivity, object : IndexCallback {
                    override fun onIndexChosen(index: Int) {
                        ActivityStackManager.instance.finishAllActivities()
                        openActivity(LoginAct::class.java)
                    }
                })
                confirmDialog.showIndexed(message, "重新登录", 2)
            } else {
                // Every other type string shows the message with a single confirm button.
                val confirmDialog = ConfirmDialog(rxActivity)
                confirmDialog.showSimple(message, "确定")
            }
            }
        }
    }

    // Opens the page that the home page asks for by its type code
    fun navigateByType(type: Int, data: String, title: String, shipperNo: String = "") {
        // A fresh Bundle is created on each call and filled only by the branches that pass extras.
        val bundle = Bundle()
        // Logs every argument before dispatch.
        LogUtils.instance.infoDefault("type=$type    data=$data    title=$title    shipperNo=$shipperNo")
        // Codes without a branch, such as 4 to 6 or anything above 14, only produce the log line.
        when (type) {
            // data picks the screen: "1" opens GetCouponAct, "2" IntegralExchangeAct, "3"
            // SpecialAct and "4" IntergralAct, each followed by its own MobclickAgent event; any
            // other string opens nothing.
            1 -> {
                if ("1" == data) {
                    openActivity(GetCouponAct::class.java)
                    MobclickAgent.onEvent(rxActivity, "homeGetCoupon")
                } else if ("2" == data) {
                    openActivity(IntegralExchangeAct::class.java)
                    MobclickAgent.onEvent(rxActivity, "homeIntegralExchange")
                } else if ("3" == data) {
                    openActivity(SpecialAct::class.java)
                    MobclickAgent.onEvent(rxActivity, "homeSpecial")
                } else if ("4" == data) {
                    openActivity(IntergralAct::class.java)
                    MobclickAgent.onEvent(rxActivity, "homeIntergral")
                }
            }
            2 -> {
                // data is passed on as the item number.
                bundle.putString("itemNo", data)
                openActivity(GoodsDetailAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeGoodsDetail")
            }
            3 -> {
                bundle.putString("data", data)
                bundle.putString("title", title)
                openActivity(ActivityAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeActivity")
            }
            7 -> {
                // data is the address to open, and title goes along with it.
                bundle.putString("url", data)
                bundle.putString("title", title)
                openActivity(ExternalLinkingAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeExternalLinking")
            }
            8 -> {
                bundle.putString("promotionSheetNo", data)
                openActivity(BindAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeBind")
            }
            9 -> {
                openActivity(SeckillOriginAct::class.java)
                MobclickAgent.onEvent(rxActivity, "homeSeckillOrigin")
            }
            10 -> {
                // Like code 3, but it also forwards shipperNo, which is empty when the page used
                // the three-argument form.
                bundle.putString("data", data)
                bundle.putString("title", title)
                bundle.putString("shipperNo", shipperNo)
                openActivity(ActivitySupplierAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeActivitySupplier")
            }
            11 -> {
                bundle.putString("title", title)
                // shipperNo is passed on under the key supplierNo, and data is ignored.
                bundle.putString("supplierNo", shipperNo)
                openActivity(SupplierAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeSupplier")
            }
            12 -> {
                bundle.putString("title", title)
                bundle.putString("data", data)
                openActivity(AdvertAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeAdvert")
            }
            13 -> {
                // Opens no new screen and sends no analytics event; MainAct receives data and
                // shipperNo directly.
                mainAct.showGoodsOfClass(data, shipperNo)
            }
            14 -> {
                // Same target and event name as code 2, plus the supplier number taken from
                // shipperNo.
                bundle.putString("itemNo", data)
                bundle.putString("supplierNo", shipperNo)
                openActivity(GoodsDetailAct::class.java, bundle)
                MobclickAgent.onEvent(rxActivity, "homeGoodsDetail")
            }
        }
    }

}
