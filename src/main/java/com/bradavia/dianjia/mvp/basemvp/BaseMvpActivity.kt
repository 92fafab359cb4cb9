/*
 * Base activity for MVP screens. onCreate picks and applies a theme before calling super, inflates
 * the layout from getLayoutId, creates the presenter and attaches this activity as its view, sets
 * up the status bar, and only then calls initData; onDestroy detaches the presenter. Touches pass
 * through dispatchTouchEvent, so a tap outside the focused EditText hides the soft keyboard, and
 * onStop hides it as well. One loading popup is kept in loadingDialog and built through
 * xpopupBuilder, which exists only once onCreate has run.
 */
package com.bradavia.dianjia.mvp.basemvp

import android.content.Context
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R

import d.j.a.g_2
import d.n.b.e_2
import app.config.AppEnvironment
import app.config.AppState
import app.util.PreferenceStore
import app.util.StringUtil
import app.mvp.base.BasePresenter

abstract class BaseMvpActivity<V, T : BasePresenter<V>> : RxAppCompatActivity() {

    /**
     * The setter gets its own JVM name so it doesn't clash with the explicit setTouchConsumed
     * below. While the flag is true, dispatchTouchEvent returns true without passing the event on.
     */
    @set:JvmName("touchConsumedValue")
    var touchConsumed: Boolean = false
    fun setTouchConsumed(consumed: Boolean) { touchConsumed = consumed }
    private var loadingDialog: BasePopupView? = null

    lateinit var presenter: T
    /**
     * The getter is renamed to avoid a JVM signature clash with getActivity(). The field is set to
     * this in onCreate, so reading it earlier throws.
     */
    @get:JvmName("activityValue")
    lateinit var activity: RxAppCompatActivity
    fun getActivity() = activity
    private lateinit var xpopupBuilder: e_2.a

    // Own JVM names: ContextThemeWrapper already has a getThemeResId()
    @get:JvmName("baseThemeResId") @set:JvmName("baseThemeResId")
    var themeResId = 0
        private set

    val firstValue: Int = 100
    val secondValue: Int = 200
    val thirdValue: Int = 250

    /**
     * A given bundle travels as one extra under the key "bundle", so the target screen must read
     * it by that key.
     */
    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(this, cls)
        if (bundle != null)
            intent?.putExtra("bundle", bundle)
        startActivity(intent)
    }

    fun openActivityDefault(cls: Class<*>) = openActivity(cls)

    fun openActivityForResult(
        cls: Class<*>,
        requestCode: Int,
        bundle: Bundle? = null
    ) {
        val intent = Intent(this, cls)
        if (bundle != null)
            intent?.putExtra("bundle", bundle)
        startActivityForResult(intent, requestCode)
    }


    /**
     * 触摸点是否在EditText以外
     */
    fun isTouchOutsideEditText(v: View?, event: MotionEvent): Boolean {
        // Only an EditText is checked; any other focused view, or none, gives false and the
        // keyboard stays.
        if (v != null && v is EditText) {
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // Strict comparisons count the edges as outside. An EditText at left 10 with width 100
            // has right 110, so a touch at x = 110 returns true.
            if (event.x > left && event.x < right && event.y > top && event.y < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false
            } else {
                //使EditText触发一次失去焦点事件
                return true
            }
        }
        return false
    }

    /**
     * 隐藏键盘
     */
    fun hideKeyboard() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the window has a decor view, and then nothing is
        // hidden.
        window.peekDecorView()?.let { view ->
            manager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * 隐藏键盘
     */
    fun hideKeyboardWithToken(token: IBinder?) {
        if (token != null) {
            val manager: InputMethodManager? =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager?.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * 触摸事件
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            val v = currentFocus
            // The v!! holds because isTouchOutsideEditText returns true only for a non-null
            // EditText.
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboardWithToken(v!!.windowToken)
            }
        }
        return if (touchConsumed) touchConsumed else super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // A blank themeColor gives -2, otherwise themeColor is parsed as an Int. Anything at -2 or
        // below falls back to AppEnvironment.sourceType, and a stored "theme" preference overrides
        // both. Example: themeColor "3" with no stored preference gives AppTheme3.
        var theme = if (StringUtil.instance.isBlank(AppState.getCommonSetting().themeColor)) -2
        else AppState.getCommonSetting().themeColor.toInt()
        theme = if (theme > -2) theme else AppEnvironment.sourceType
        theme = PreferenceStore.getInstance().getInt("theme", theme)
        // setTheme runs before super.onCreate and setContentView so the style is in place when the
        // layout inflates. Numbers outside -1..6 leave the theme unchanged.
        when (theme) {
            -1 -> {
                setTheme(R.style.AppTheme0)
                // For -1, AppTheme0 is used with a zero-saturation color filter on a hardware
                // layer of the decor view, which draws the whole window in grayscale.
                val paint = Paint()
                val cm = ColorMatrix()
                cm.setSaturation(0f)
                paint.colorFilter = ColorMatrixColorFilter(cm)
                window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            }
            0 -> setTheme(R.style.AppTheme0)
            1 -> setTheme(R.style.AppTheme1)
            2 -> setTheme(R.style.AppTheme2)
            3 -> setTheme(R.style.AppTheme3)
            4 -> setTheme(R.style.AppTheme4)
            5 -> setTheme(R.style.AppTheme5)
            6 -> setTheme(R.style.AppTheme6)

        }
        super.onCreate(savedInstanceState)
        this.activity = this
        this.xpopupBuilder = e_2.a(this)
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        setContentView(getLayoutId())

        //实现mvp的绑定
        presenter = createPresenter()
        // The cast is unchecked, so a subclass that doesn't implement V fails only when the
        // presenter uses its view.
        presenter.attachView(this as V)

        val outValue = TypedValue()
        // this.theme is the activity's Theme, not the local number. The style behind baseTheme
        // becomes themeResId, the default status bar color, and is also stored in
        // AppState.pageIndex.
        this.theme.resolveAttribute(R.attr.baseTheme, outValue, true)
        themeResId = outValue.resourceId
        AppState.pageIndex = themeResId

        // Only theme number 4 passes isDark = true.
        initStatusBar(theme == 4)

        // initData runs last, so subclasses can rely on the layout, presenter and status bar being
        // set up.
        initData(savedInstanceState)
    }

    abstract fun getLayoutId(): Int

    fun initStatusBar(isDark: Boolean, statusBarColorResId: Int = themeResId) {
        g_2.f0(activity)
            .a0(isDark)
            .Y(statusBarColorResId)//顶栏背景
            .B()
    }

    abstract fun initData(savedInstanceState: Bundle?)

    abstract fun createPresenter(): T

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        if (loadingDialog?.F() == true)
            loadingDialog?.r(0)
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    /**
     * 显示加载层对话框
     */
    fun bShowLoading(message: String = "", cancelable: Boolean = false) {
        // When F() returns true on the existing dialog, only the builder is reconfigured.
        // Otherwise L() builds a new dialog, which is kept. Both paths pass the same cancelable
        // flag to m and l, and false to o.
        if (loadingDialog?.F() == true) {
            xpopupBuilder.m(cancelable)
                    .l(cancelable)
                    .o(false)
                    .i(message)
        } else {
            loadingDialog = xpopupBuilder.m(cancelable)
                    .l(cancelable)
                    .o(false)
                    .i(message)
                    .L()
        }
    }

    /**
     * 取消加载层对话框
     */
    fun bHideLoading(delay: Long = 500) {
        // Nothing happens while loadingDialog is null. Otherwise the delay, 500 by default, goes
        // to r only when F() returns true.
        if (loadingDialog?.F() == true)
            loadingDialog?.r(delay)
    }

    // The loading dialog under the names the screens call it by
    open fun showLoading(message: String) = bShowLoading(message)
    open fun hideLoading() = bHideLoading()
    fun hideLoading(delay: Long) = bHideLoading(delay)
    open fun showLoadingDialog(message: String) = bShowLoading(message)
    open fun hideLoadingDialog() = bHideLoading()
    open fun showLoadingDefault(message: String) = bShowLoading(message)
    open fun hideLoadingDefault() = bHideLoading()
    open fun dismissLoading() = bHideLoading()
}
