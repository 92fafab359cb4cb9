/*
 * Web client for the home page: load errors are logged with their code after the default handling
 * runs, and each link click is caught so the WebView stays on its current page.
 */
package app.home.fragment

import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.LogUtils

internal class HomeWebViewClient : WebViewClient() {

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        LogUtils.instance.infoDefault("首页错误码：$errorCode")
    }


    // Links are not followed; the page's ad footer is hidden instead
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")

        // Returning true marks the URL as handled, so the WebView does not navigate to it.
        return true
    }
}
