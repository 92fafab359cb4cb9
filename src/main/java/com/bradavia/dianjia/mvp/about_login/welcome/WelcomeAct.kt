/*
 * Launch activity that decides the user's first screen. initData reads an AES-encrypted username
 * from the opening URI. With none, it loads the advert after 500 ms, then 1000 ms later logs in
 * from saved preferences or opens LoginAct. With one, it clears LoginAct and MainAct from the
 * activity stack and hands off to AutoLoginTask. The presenter's outcomes arrive through
 * onUrlLogin and onSettingsResult, which open the next screen and finish this one. Pressing back
 * twice quickly ends the process.
 */
package com.bradavia.dianjia.mvp.about_login.welcome

import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import app.api.ApiUrls
import app.config.AppEnvironment
import app.config.AppState
import app.login.account.LoginPresenter
import app.login.account.LoginView
import app.util.ActivityStackManager
import app.util.AesUtils
import app.util.LogUtils
import app.util.PreferenceStore
import app.util.StringUtil
import com.igexin.sdk.PushManager
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.main.MainAct
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.act_login_welcome.*
import kotlin.system.exitProcess

/**
 * 启动页
 */
class WelcomeAct : BaseMvpActivity<LoginView, LoginPresenter>(), LoginView {
    override fun getLayoutId(): Int {
        // BaseActivity calls getLayoutId just before setContentView, so these full-screen flags
        // are in place before the layout is shown.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        return R.layout.act_login_welcome
    }

    /**
     * 初始化数据
     */
    override fun initData(savedInstanceState: Bundle?) {

        //是否是预览环境
        if (AppEnvironment.isPreviewEnv) {
            // In the preview environment the push SDK is started and its client id is stored as
            // the session token. An empty string is stored when the id is null.
            PushManager.getInstance().initialize(this)
            val cid = PushManager.getInstance().getClientid(this)
            AppState.sessionToken = cid ?: ""
            //获取个推cid
            LogUtils.info("个推cid", AppState.sessionToken)
        }

        var urlUsername = ""
        try {
            val keyUserName = "username"
            val data = intent.data
            // A missing URI or query parameter throws here. That, or any exception from decrypt,
            // is caught below and leaves urlUsername empty, so the saved-login path runs.
            var username = data?.getQueryParameter(keyUserName)!!
            username = AesUtils.decrypt(username)
            urlUsername = username

        } catch (e: Exception) {
            e.printStackTrace()
        }

        //未通过url传入用户账号
        if (StringUtil.isBlank(urlUsername)) {
            Handler().postDelayed({ //加载启动图
                LogUtils.infoDefault("启动页广告图片地址---" + ApiUrls.adPicUrl)

                Glide.with(activity)
                    .load(ApiUrls.adPicUrl)
                    .placeholder(R.mipmap.welcome)
                    .error(R.mipmap.welcome)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_welcome)
                Handler().postDelayed({ //免登录
                    val savePass = PreferenceStore.instance!!.getString("pass")

                    // Saved login needs both a non-blank saved password and a true loginState
                    // flag. If either is missing, the user is sent to LoginAct.
                    if (!StringUtil.isBlank(savePass) && PreferenceStore.instance!!.getBoolean("loginState")) {
                        val saveUserName =
                            PreferenceStore.instance!!.getString("username")
                        presenter.login(saveUserName, savePass)
                    } else {
                        openActivity(LoginAct::class.java)
                        finish()
                    }
                }, 1000)
            }, 500)

        } else {                    //通过url传入用户账号
            LogUtils.info("urlUsername", urlUsername)
            startAutoLogin(urlUsername)
        }
    }

    /**
     * 通过url打开判断用户有效性
     *
     * @param type         1:进入首页 2:进行登录  3:进入手机号校验界面
     * @param urlUsername  url传入用户账号
     * @param urlUserPass  url传入用户密码
     */
    override fun onUrlLogin(type: Int, urlUsername: String, urlUserPass: String) {
        when (type) {
            1 -> {
                //友盟统计
                val appKey = AppEnvironment.getAppId()
                val channel = packageName
                // The analytics channel is the third dot-separated segment of the package name;
                // for example, a.b.c.d gives c.
                UMConfigure.init(this, appKey, channel.split(".")[2], UMConfigure.DEVICE_TYPE_PHONE, null)
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                MobclickAgent.onEvent(this, "login")

                openActivity(MainAct::class.java)
            }
            2 -> {
                val bundle = Bundle()
                // These keys travel inside the nested bundle that openActivity stores under the
                // extra "bundle". isUrlOpen tells LoginAct that the URL flow opened it.
                bundle.putString("username", urlUsername)
                bundle.putString("pass", urlUserPass)
                bundle.putBoolean("isUrlOpen", true)
                openActivity(LoginAct::class.java, bundle)
            }
            3 -> {
                val bundle = Bundle()
                bundle.putString("tel", urlUsername)
                bundle.putString("jumpType", "2")
                openActivity(CheckPhoneAct::class.java, bundle)
            }
        }
        // Runs after every type, including values other than 1 to 3, so the welcome screen is
        // always closed by this call.
        finish()
    }

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(this)
    }

    /**
     * 自动登录操作
     *
     * @param urlUsername
     */
    fun startAutoLogin(urlUsername: String) {
        //移除其他界面
        ActivityStackManager.getInstance().popActivityByClass(LoginAct::class.java)
        // Both screens are removed first, so an older login or main screen is not left under the
        // screen the URL flow opens.
        ActivityStackManager.getInstance().popActivityByClass(MainAct::class.java)

        // AutoLoginTask adds another 1000 ms before its check, so the saved-user lookup runs about
        // 1.5 s after this call.
        Handler().postDelayed(AutoLoginTask(this, urlUsername), 500)
    }

    override fun onSettingsResult(canLoading: Boolean) {
        // true starts analytics the same way as onUrlLogin type 1 and opens MainAct, while false
        // opens LoginAct. Either way this screen then finishes.
        if (canLoading) {
            //友盟统计
            val appKey = AppEnvironment.getAppId()
            val channel = this.packageName
            UMConfigure.init(
                this,
                appKey,
                channel.split(".")[2],
                UMConfigure.DEVICE_TYPE_PHONE,
                null
            )
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            MobclickAgent.onEvent(this, "login")

            openActivity(MainAct::class.java)
        } else {
            openActivity(LoginAct::class.java)
        }

        finish()
    }

    /*上次按返回的时间*/
    private var lastBackPressTime: Long = 0

    /**
     * 重载返回事件，连按两次退出应用
     */
    override fun onBackPressed() {
        val time = System.currentTimeMillis()

        // Two presses within 2500 ms exit the app. For example, a press at 10000 ms records that
        // time. A second press at 11500 ms clears the activity stack and ends the process. One at
        // 13000 ms would instead just record the new time.
        if (time - lastBackPressTime > 2500) {
            s.e("再按一次退出")
            lastBackPressTime = time
        } else {
            ActivityStackManager.getInstance().exitApp()
            exitProcess(0)
        }
    }
}
