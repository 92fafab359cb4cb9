/*
 * Runs the URL-triggered auto-login for the welcome screen. run() shows the start-up advert on the
 * welcome activity's image view, then posts LoginCheck one second later. LoginCheck compares saved
 * LoginUser rows and stored preferences with the URL name. Depending on the match, it logs in
 * through the presenter, calls onUrlLogin with type 2, or asks the presenter to check the account.
 */
package com.bradavia.dianjia.mvp.about_login.welcome

import android.os.Handler
import app.api.ApiUrls
import app.config.AppEnvironment
import app.util.LogUtils
import app.util.PreferenceStore
import app.util.StringUtil
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.LoginUser
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.act_login_welcome.*
import org.litepal.LitePal

/**
 * 自动登录
 */
class AutoLoginTask(val welcomeAct:WelcomeAct,val urlUsername: String) : Runnable {
    override fun run() {
        //加载启动图
        LogUtils.infoDefault("启动页广告图片地址---" + ApiUrls.adPicUrl)
        // Memory and disk caching are both skipped, so the advert URL is fetched fresh each time.
        // The bundled welcome image covers both loading and failure.
        Glide.with(welcomeAct.activity)
            .load(ApiUrls.adPicUrl)
            .placeholder(R.mipmap.welcome)
            .error(R.mipmap.welcome)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(welcomeAct.iv_welcome)

        Handler().postDelayed(LoginCheck(), 1000)
    }

    inner class LoginCheck : Runnable{

        override fun run() {
            // Only rows whose clientno equals the current ApiUrls.clientNo are considered, so
            // users saved under another client never match.
            val userList = LitePal.where("clientno = ?", ApiUrls.clientNo.toString()).find(
                LoginUser::class.java)

            // This fast path needs exactly one saved row whose name equals the URL name. For
            // example, one row "u1" with urlUsername "u1" logs in directly with the stored
            // password. With two rows, even matching ones, the code falls through to the checks
            // below.
            if (userList.size == 1) {
                if (urlUsername == userList.first().userName) {
                    val username = userList.first().userName
                    val userpassword = userList.first().userPass
                    welcomeAct.presenter.login(username, userpassword)
                    return
                }
            }

            if (!AppEnvironment.hasEnvironment()) {
                var user: LoginUser? = null
                // The iterator starts past the last row and walks backwards, so when names repeat
                // the last-stored row wins.
                val itt: ListIterator<LoginUser> = userList.listIterator(userList.size)
                while (itt.hasPrevious()) {
                    val currentuser = itt.previous()
                    if (currentuser.userName == urlUsername) {
                        user = currentuser
                        break
                    }
                }
                if (user != null) {
                    welcomeAct.onUrlLogin(2, urlUsername, user.userPass)
                    return
                } else {
                    welcomeAct.onUrlLogin(2, urlUsername)
                    return
                }
            } else {
                //获取上次登录用户信息
                val currentuserName = PreferenceStore.instance!!.getString("username")
                val currentpassword = PreferenceStore.instance!!.getString("pass")
                var isLoading = false

                // Stored preferences are used only when both name and password are non-blank and
                // the name equals the URL name. Otherwise isLoading stays false and the account is
                // checked instead.
                if (!StringUtil.isBlank(currentuserName) && !StringUtil.isBlank(currentpassword)) {
                    if (urlUsername == currentuserName) {
                        welcomeAct.presenter.login(currentuserName, currentpassword)
                        isLoading = true
                    }
                }

                if (!isLoading) {
                    welcomeAct.presenter.checkAccount(urlUsername)
                }
            }
        }

    }
}
