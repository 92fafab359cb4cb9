/*
 * Common base for the app's activities. onCreate picks a skin from the stored "theme" preference
 * before the window is built. It then records this activity, prepares the popup builder, sets the
 * subclass layout, resolves the skin's baseTheme attribute for the status bar, and calls initData
 * last, so subclasses can use all of these there. It also launches screens with an optional nested
 * bundle and manages one reusable loading popup. It hides the soft keyboard on stop or on a tap
 * outside a focused EditText, and can swallow every touch while touchBlocked is set.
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
import app.config.AppEnvironment
import app.config.AppState
import app.util.PreferenceStore
import app.util.StringUtil
import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import d.j.a.g_2
import d.n.b.e_2

/**
 * 页面基方法
 * 1、initStatusBar 沉浸式状态栏
 * 2、loading 加载
 *
 */
abstract class BaseActivity : RxAppCompatActivity() {
    /**
     * The getter is renamed for the JVM so it does not clash with the explicit getActivity()
     * declared below.
     */
    @get:JvmName("activityValue")
    lateinit var activity: RxAppCompatActivity  // 当前活动界面
    fun getActivity() = activity
    lateinit var xpopupBuilder : e_2.a
    var baseThemeRes = 0
    val smallValue = 100
    val largeValue = 250
    var touchBlocked: Boolean = false//是否禁止页面点击动作

    var popupView: BasePopupView? = null//页面加载
    override fun onCreate(savedInstanceState: Bundle?) {
        //------------------------皮肤
        var skinIndex = AppState.commonSetting.themeColor
        if(StringUtil.isBlank(skinIndex)){
            skinIndex = (-2).toString()
        }
        // A blank setting becomes -2, and anything at or below -2 falls back to
        // AppEnvironment.sourceType. The result is only the default used when no "theme"
        // preference is stored. For example, a blank setting with sourceType 3 and no preference
        // gives skin 3.
        var skinIndexInt = skinIndex.toInt()
        if(skinIndexInt <= -2)
        {
            skinIndexInt = AppEnvironment.sourceType;
        }
        val currentSkin = PreferenceStore.instance!!.getInt("theme", skinIndexInt)
        // Skin -1 uses theme 0 plus a zero-saturation paint on a hardware layer, so the whole
        // window renders in greyscale. Values outside -1 to 6 set no theme here.
        if (currentSkin == -1) {
            setTheme(R.style.AppTheme0)
            val paint = Paint()
            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(0f)
            val colorMatrixFilter =
                ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = colorMatrixFilter
            window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        } else if (currentSkin == 0) {
            setTheme(R.style.AppTheme0)
        } else if (currentSkin == 1) {
            setTheme(R.style.AppTheme1)
        } else if (currentSkin == 2) {
            setTheme(R.style.AppTheme2)
        } else if (currentSkin == 3) {
            setTheme(R.style.AppTheme3)
        } else if (currentSkin == 4) {
            setTheme(R.style.AppTheme4)
        } else if (currentSkin == 5) {
            setTheme(R.style.AppTheme5)
        } else if (currentSkin == 6) {
            setTheme(R.style.AppTheme6)
        }
        //------------ 皮肤
        super.onCreate(savedInstanceState)
        // setTheme above runs before super.onCreate so that it applies to this window. The fields
        // here are filled before setContentView and initData, so subclass code can rely on them.
        activity = this
        xpopupBuilder = e_2.a(this)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        setContentView(getLayoutId())
        val outValue = TypedValue()
        // This is resolved after setTheme, so baseTheme comes from the chosen skin. Its resource
        // id is shared through AppState.pageIndex and is the default colour for initStatusBar.
        theme.resolveAttribute(R.attr.baseTheme, outValue, true)
        baseThemeRes = outValue.resourceId
        AppState.pageIndex = baseThemeRes
        // Only skin 4 passes true for isDarkFont; every other skin passes false.
        initStatusBar(currentSkin == 4)//拦截 默认黑色 ，

        initData(savedInstanceState)
    }

    //状态栏封装
    fun initStatusBar(isDarkFont:Boolean, lightColor:Int = baseThemeRes){
        g_2.f0(activity)
            .a0(isDarkFont)
            .Y(lightColor)
            .B()
    }

    override fun onStop() {
        super.onStop()
        // Hiding the keyboard here keeps it from staying open once this screen is no longer
        // visible.
        hideKeyboard()
    }

    //loading 显示
    fun showLoading(message: String = "", isTextView: Boolean = false) {
        // If a popupView exists and its F() check passes, the builder is reconfigured and
        // i(message) is called without replacing popupView. Otherwise the builder's result becomes
        // the new popupView and L() is called on it.
        if(popupView != null && popupView!!.F()){
            xpopupBuilder.m(isTextView)
            xpopupBuilder.l(isTextView)
            xpopupBuilder.o(false)
            xpopupBuilder.i(message)

        }else{
            xpopupBuilder.m(isTextView)
            xpopupBuilder.l(isTextView)
            xpopupBuilder.o(false)
            popupView = xpopupBuilder.i(message)
            popupView!!.L()

        }
    }

    //加载完成 关闭 loading
    fun hideLoading(time: Long = 500) {
        // Does nothing when no popup exists or F() is false. Otherwise time, 500 by default, is
        // passed to r.
        if(popupView != null && popupView!!.F()){
            popupView!!.r(time)
        }
    }

    fun showLoadingDefault(message: String = "") = showLoading(message)
    fun hideLoadingDefault() = hideLoading()

    //初始化数据
    abstract fun initData(savedInstanceState: Bundle?)

    //初始化视图
    abstract fun getLayoutId(): Int//页面

    override fun onDestroy() {
        super.onDestroy()
        if(popupView != null && popupView!!.F()){
            popupView!!.u();
        }
    }

    //开启界面
    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(activity, cls)
        // All extras are nested under the single key "bundle", so the opened screen must read that
        // bundle to get them.
        if (bundle != null) {
            intent.putExtra("bundle", bundle)
        }
        activity.startActivity(intent)
    }

    //获取点击事件
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the start of a gesture is checked, so the keyboard is hidden once per tap, not on
        // every move.
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            val v: View? = currentFocus
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboardFromToken(v!!.windowToken)
            }
        }
        // While touchBlocked is true, the event is reported as consumed and never reaches any view
        // on the page.
        return if (!touchBlocked) {
            super.dispatchTouchEvent(ev)
        } else touchBlocked
    }

    //隐藏键盘
    fun hideKeyboard() {
        val inputWindow = window.peekDecorView()
        if (null != inputWindow) {
            (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                inputWindow.windowToken, 0
            )
        }
    }

    //隐藏键盘
    fun hideKeyboardFromToken(token: IBinder?) {
        if (null != token) {
            val manager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun isTouchOutsideEditText(v: View?, event: MotionEvent): Boolean {
        var isOutside = false
        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // Both the EditText position and the event coordinates are in window terms, and the
            // bounds are strict, so a touch on the edge counts as outside. For example, an
            // EditText at (100, 200) sized 300 by 50 counts as touched only for 100 < x < 400 and
            // 200 < y < 250. When focus is not on an EditText, or there is none, the result is
            // false.
            isOutside = !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        return isOutside
    }
}
