/*
 * Shows a poster page in a WebView. The page URL is built from the API base URL plus query values
 * for the picture host, the login token, the username and a connection number taken from the
 * "bundle" extra. JavaScript is enabled and caching is off. A pull-to-refresh, or a call to
 * jsObj.refresh() from the page, clears the history and reloads the same URL. The web client logs
 * load errors and takes over every navigation the page attempts.
 */
package com.bradavia.dianjia.mvp.home.page

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import app.api.ApiUrls
import app.config.AppState
import app.util.LogUtils
import app.util.StringUtil
import kotlinx.android.synthetic.main.act_home_page.*

class AdvertAct : BaseActivity() {

    // Holds the full URL, token included; initData sets it, and both reload paths read it.
    var url = ""

    override fun getLayoutId(): Int {
        return R.layout.act_home_page
    }

    override fun initData(savedInstanceState: Bundle?) {
        val bundleExtra = intent.getBundleExtra("bundle")
        val title = bundleExtra!!.getString("title", "")
        val connectionNo = bundleExtra!!.getString("data", "")

        // A blank or missing title falls back to "海报".
        tv_topTitle.text = if (StringUtil.instance.isBlank(title)) "海报" else title

        // connectionNo comes from the bundle's "data" key; the picture host, token and username
        // are read from AppState when the screen opens.
        url = ApiUrls.instance.baseUrl + "supplyapp/b2bBanner/index.html?platform=1&requestImgUrl=${AppState.commonSetting.picUrl}" +
                "&token=${AppState.admin.token}&username=${AppState.admin.username}&connectionNo=${connectionNo}"
        // 不输出 token 等登录信息
        LogUtils.instance.infoDefault("海报地址 = ${url.substringBefore("&token=")}")

        initListeners()

        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Exposes an AdvertJsBridge instance to the page's scripts under the name jsObj, so the
        // page can call jsObj.refresh().
        webView.addJavascriptInterface(AdvertJsBridge(), "jsObj")
        // Fully transparent, so whatever lies behind the WebView in the layout shows through.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        initWebViewClient()
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.loadUrl(url)
    }

    fun initListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                refreshlayout.a()

                // Clears history before the reload, so back navigation does not return to earlier
                // page states.
                webView.clearHistory()
                webView.loadUrl(url)
            }
        })
    }

    fun initWebViewClient() {
        webView.webViewClient = AdvertWebViewClient()
    }

    inner class AdvertJsBridge {

        @JavascriptInterface
        fun refresh() {
            // JavascriptInterface methods are called on a WebView background thread, while the
            // WebView must be driven from the UI thread.
            runOnUiThread {
                webView.clearHistory()
                webView.loadUrl(url)
            }
        }

    }

    // WebViewClient 在webView中处理各种通知和请求事件
    class AdvertWebViewClient : WebViewClient() {

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            LogUtils.instance.infoDefault("海报错误码：${errorCode}")
        }

        /**
         * Returns true for every URL, so no link is ever followed; instead a script hides the
         * .ad-footer element on the current page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // 内部js中调用 javascript:function setTop(){document.querySelector('.ad-footer').style.display="none";}setTop()
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            return true
        }
    }

}
