/*
 * Shows the server's points-exchange web page with pull-to-refresh and a jsObj bridge for reloads.
 * Its address is built in initData from the base URL, image URL and the admin's token, username
 * and branch. The gesture and the page's own refresh() both reload it.
 */
package com.bradavia.dianjia.mvp.home.page

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebViewClient
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import app.api.ApiUrls
import app.config.AppState
import kotlinx.android.synthetic.main.act_home_page.*

/**
 * -> 积分兑换: the server's points-exchange page, opened from the home page (type 1, data "2").
 */
class IntegralExchangeAct : BaseActivity() {

    var url = ""

    override fun getLayoutId(): Int {
        return R.layout.act_home_page
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "积分兑换"
        url = ApiUrls.instance.baseUrl + "supplyapp/b2bIntegral/index.html?platform=1&requestImgUrl=${AppState.commonSetting.picUrl}" +
                "&token=${AppState.admin.token}&username=${AppState.admin.username}&dbranchNo=${AppState.admin.dbBranchNo}"

        iv_back.setOnClickListener { finish() }
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                refreshlayout.a()
                webView.clearHistory()
                webView.loadUrl(url)
            }
        })

        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.javaScriptEnabled = true
        // No cache, so every load, refreshes included, fetches the page again and shows the
        // server's current points.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.addJavascriptInterface(IntegralExchangeJsBridge(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        // A plain WebViewClient keeps links followed by the page inside this WebView rather than
        // handing them to a browser.
        webView.webViewClient = WebViewClient()
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.loadUrl(url)
    }

    inner class IntegralExchangeJsBridge {

        @JavascriptInterface
        fun refresh() {
            // Bridge calls arrive off the main thread; post runs the reload on the WebView's UI
            // thread.
            webView.post {
                webView.clearHistory()
                webView.loadUrl(url)
            }
        }

    }

}
