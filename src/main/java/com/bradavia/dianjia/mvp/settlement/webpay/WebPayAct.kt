/*
 * Shows a payment page in a WebView, either by loading a URL or by rendering an HTML string, both
 * taken from the launching Intent's "bundle" extra. initData reads payType and payWay, sets the
 * title and configures the WebView. PayWebViewClient then handles each navigation: it loads the
 * URL inside the view, hands it to another app through an Intent, or closes the screen, and payWay
 * chooses which of these rules apply. Page scripts can call back through the JsBridge registered
 * as jsObj. Leaving by the back arrow or the back key goes through a confirmation dialog.
 */
package com.bradavia.dianjia.mvp.settlement.webpay

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.main.MainAct
import app.popup.IndexCallback
import app.popup.ConfirmDialog
import app.util.LogUtils
import kotlinx.android.synthetic.main.act_settlement_webpay.*

class WebPayAct : BaseActivity() {
    // Selects how url is loaded in initData; any value other than 0 is treated as HTML.
    private var payType: Int = 0 //0:url  1:html
    private var payWay: Int = 0 //5:建行  4：快捷
    // Holds either an address or raw HTML markup, depending on payType.
    private var url: String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_settlement_webpay
    }

    // Lets the inner PayWebViewClient branch on the pay way.
    fun getPayWay(): Int {
        return payWay
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData(savedInstanceState: Bundle?) {
        bindBackListener()
        //获取跳转的url
        var bundle = intent.getBundleExtra("bundle")
        payType = bundle.getInt("webPayType")
        payWay = bundle.getInt("payWay")
        bundle.getDouble("payAmt")
        bundle.getString("sheetNo", "")
        url = bundle.getString("urlText", "")

        // Any other payWay value leaves the title as the layout defines it.
        when (payWay) {
            4 -> {
                tv_topTitle.text = "快捷支付"
            }
            5 -> {
                tv_topTitle.text = "建行支付"
            }
        }
        val setting = wv_pay.settings
        setting.defaultTextEncodingName = "utf-8"
        setting.javaScriptEnabled = true //支持js
        setting.allowFileAccess = true //设置可以访问文件
        setting.builtInZoomControls = true //设置支持缩放
        setting.cacheMode = WebSettings.LOAD_NO_CACHE//不使用缓存
        setting.domStorageEnabled = true//支持DOM storage API
        setting.setGeolocationEnabled(true)//支持定位
        wv_pay.setBackgroundColor(Color.argb(0, 0, 0, 0))//透明背景

        // Page JavaScript reaches JsBridge under the name jsObj, for example
        // jsObj.toActivity(true).
        wv_pay.addJavascriptInterface(JsBridge(), "jsObj")
        wv_pay.webViewClient = PayWebViewClient()
        wv_pay.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY;
        // With a non-zero payType, url is rendered as HTML text with no base URL.
        if (payType == 0) wv_pay.loadUrl(url)
        else wv_pay.loadDataWithBaseURL(null, url, "text/html", "utf-8", null)
    }

    fun bindBackListener() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    // Back is intercepted so that leaving the payment needs confirmation; only index 1 from the
    // dialog finishes the activity, and any other choice keeps the page open.
    override fun onBackPressed() {
        ConfirmDialog(getActivity(), object : IndexCallback {
            override fun onIndexChosen(index: Int) {
                if (1 == index) finish()
            }
        }).showWithLeft("确定退出支付？", "取消", "确定", 1)
    }

    inner class PayWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LogUtils.instance.infoDefault("地址：onReceivedSslError" + error.url)
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * Always returns true, so the WebView never navigates on its own: each URL is loaded again
         * explicitly, passed to another app, or ends the activity.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LogUtils.instance.info("地址", url)
            if (5 == getPayWay()) {
                // URLs starting with these schemes are handed off only when the package named
                // below has a launch intent; otherwise nothing happens and the current page stays.
                if (url.indexOf("mbspay:") == 0 || url.indexOf("weixin:") == 0) {
                    val pm = packageManager
                    val launchIntentForPackage = pm
                            .getLaunchIntentForPackage("com.chinamworld.main")
                    if (launchIntentForPackage != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                } else {
                    // Reaching an address that contains this host string closes the screen instead
                    // of loading it.
                    if (url.contains("pc.merchant.example")) {
                        finish()
                    } else {
                        view.loadUrl(url)
                    }
                }
                return true
            } else {
                // For pay ways other than 5, URLs containing this path are parsed as intent: URIs.
                // Adding BROWSABLE and clearing component and selector limits the launch to apps
                // that accept browsable links. A parse or start failure is printed and the page
                // stays.
                if (url.contains("platformapi/startapp")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory("android.intent.category.BROWSABLE")
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    view.loadUrl(url)
                }
                return true
            }
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun toActivity(toMain: Boolean) {
            // Called from page script, not on the UI thread; true opens MainAct, false closes this
            // screen.
            if (toMain) openActivity(MainAct::class.java)
            else finish()
        }
    }
}
