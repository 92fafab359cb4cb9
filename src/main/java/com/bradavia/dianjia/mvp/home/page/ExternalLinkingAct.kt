/*
 * Shows an arbitrary web page whose URL and title come from the "bundle" extra, in a WebView with
 * JavaScript enabled and caching off. A pull-to-refresh, or a call to jsObj.refresh() from the
 * page, clears the history and reloads the stored URL. The web client logs errors and blocks all
 * link navigation, running a footer-hiding script instead. The structure matches the poster
 * screen, except that the URL is passed in whole rather than built here.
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
import app.util.LogUtils
import kotlinx.android.synthetic.main.act_home_page.*

/**
 * -> 扩展链接界面
 */
class ExternalLinkingAct : BaseActivity() {

    // Set once in initData from the bundle's "url" key; both reload paths reuse it.
    var url = ""

    override fun getLayoutId(): Int {
        return R.layout.act_home_page
    }

    override fun initData(savedInstanceState: Bundle?) {
        val bundleExtra = intent.getBundleExtra("bundle")
        url = bundleExtra.getString("url", "")

        tv_topTitle.text = bundleExtra.getString("title", "")

        // Logs the complete URL as received.
        LogUtils.instance.infoDefault("扩展链接地址 = ${url}")

        initListeners()

        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Page scripts reach ExternalLinkJsBridge through the global name jsObj.
        webView.addJavascriptInterface(ExternalLinkJsBridge(), "jsObj")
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

                // History is cleared so back navigation cannot return to pages seen before the
                // reload.
                webView.clearHistory()
                webView.loadUrl(url)
            }
        })
    }

    fun initWebViewClient() {
        webView.webViewClient = ExternalLinkWebViewClient()
    }

    inner class ExternalLinkJsBridge {

        @JavascriptInterface
        fun refresh() {
            // post queues the reload on the WebView's UI thread, because bridge calls arrive on a
            // background thread.
            webView.post {
                webView.clearHistory()
                webView.loadUrl(url)
            }
        }

    }

    // WebViewClient 在webView中处理各种通知和请求事件
    class ExternalLinkWebViewClient : WebViewClient() {

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            LogUtils.instance.infoDefault("扩展链接错误码：${errorCode}")
        }

        /**
         * Every navigation is swallowed by returning true; the current page only gets the script
         * that hides .ad-footer.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // 内部js中调用 javascript:function setTop(){document.querySelector('.ad-footer').style.display="none";}setTop()
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            return true
        }
    }

}
