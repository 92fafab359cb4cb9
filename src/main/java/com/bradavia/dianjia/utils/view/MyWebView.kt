/*
 * A WebView with JavaScript on, zoom off, and a 3 px horizontal progress bar added as a child
 * view. ProgressChromeClient updates the bar during loads and hides it at 100. Because the bar
 * scrolls with the content, onScrollChanged moves it to the scroll offset so it stays at the
 * visible top. Scroll changes and every draw pass are passed to optional listeners set through the
 * two setters, and JavaScript alerts are shown in an app dialog.
 */
package com.bradavia.dianjia.utils.view

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.ProgressBar
import app.popup.ConfirmDialog
import app.util.ActivityStackManager
import com.bradavia.dianjia.R

class MyWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    private val progressBar: ProgressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var scrollChangeListener: MyWebView.ScrollChangeListener? = null
    private var playFinishListener: MyWebView.PlayFinishListener? = null

    init {
        // Full width, 3 px tall, at (0, 0). onScrollChanged casts to this params type when it
        // moves the bar.
        progressBar.layoutParams =
            AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 3, 0, 0)
        progressBar.progressDrawable = context.resources.getDrawable(R.drawable.webview_progress_bar)
        addView(progressBar)
        webChromeClient = ProgressChromeClient()
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false

        // The mixed content mode is set only above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Called on every draw pass, not once per page.
        playFinishListener?.onPlayFinish()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val layoutParams: AbsoluteLayout.LayoutParams =
            progressBar.layoutParams as AbsoluteLayout.LayoutParams
        // Example: after scrolling to t = 800, the bar sits at y 800, the top of the visible area.
        layoutParams.x = l
        layoutParams.y = t
        progressBar.layoutParams = layoutParams
        if (scrollChangeListener != null) {
            scrollChangeListener?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    fun setOnScrollChangeListener(onScrollChangeListener: MyWebView.ScrollChangeListener) {
        this.scrollChangeListener = onScrollChangeListener
    }

    fun setPlayFinish(playFinish: MyWebView.PlayFinishListener) {
        this.playFinishListener = playFinish
    }

    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (newProgress == 100) {
                progressBar.visibility = GONE
            } else {
                // Shows the bar again when a new load starts after an earlier one reached 100.
                if (progressBar.visibility == GONE) progressBar.visibility = VISIBLE
                progressBar.progress = newProgress
            }
            // Runs on every progress update, including 100, and hides the first element with class
            // ad-footer.
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            super.onProgressChanged(view, newProgress)
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            // The dialog is attached to the activity ActivityStackManager reports as current; the
            // !! throws if there is none. result.confirm() follows right away, so the script
            // continues without waiting for the user's tap.
            val confirmDialog =
                ConfirmDialog(ActivityStackManager.getInstance().currentActivity!!)
            confirmDialog.showSimple(message, "确定")
            // 不要忘记执行 result.confirm() ，不然页面 WebView JS 线程就会 Block
            result.confirm()
            // 返回 true 表示 App 接管 JS 警示框，返回 false 表示默认显示框
            return true
        }
    }

    interface ScrollChangeListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    interface PlayFinishListener {
        fun onPlayFinish()
    }
}
