/*
 * Runs the login screen. It fills the account and password fields from the launching intent's
 * bundle or from stored preferences, then walks a first run through two agreement prompts before
 * it starts the analytics SDK and asks for permissions. The trimmed credentials go to the
 * presenter, which answers through onLoginResult. A history list, read from LitePal for the
 * current ApiUrls.clientNo, takes the place of the password row, login button and phone link while
 * it is open; toggleUserList and the row click handler share the userListOpen flag. Four quick
 * taps on the top-right area open the server address screen, and two back presses within 2.5
 * seconds exit the app.
 */
package com.bradavia.dianjia.mvp.about_login.login

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.permissionx.guolindev.PermissionX
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.LoginUser
import com.bradavia.dianjia.dialog.AgreementPopup
import com.bradavia.dianjia.mvp.about_login.agreement.AgreementAct
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.register.RegisterAct
import com.bradavia.dianjia.mvp.about_login.set_base_url.SetBaseurlAct
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.utils.view.LoginButton
import app.api.ApiUrls
import app.login.LoginPresenter
import app.login.LoginView
import app.util.ActivityStackManager
import app.util.CollectionUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.util.VersionUtils
import app.config.AppEnvironment
import app.widget.RecyclerViewHelper
import d.f.a.a.c.s
import org.litepal.LitePal

/**
 * Implements LoginView so the presenter can report back through onLoginResult, and
 * AgreementListener so each answer from the agreement popup arrives at onAgreementChecked.
 */
class LoginAct : BaseMvpActivity<LoginView, LoginPresenter>(), LoginView, AgreementPopup.AgreementListener {

    // UI 状态
    private var passwordVisible = false
    /**
     * Mirrors the focus state of the password field; only the focus listeners in initListeners
     * write it.
     */
    private var passFocused = false
    /**
     * Mirrors the focus state of the account field, updated the same way as passFocused.
     */
    private var userFocused = false
    /**
     * True while the history list replaces the password row. toggleUserList flips it, and picking
     * a row sets it back to false.
     */
    private var userListOpen = false

    // 路由跳转状态
    private var urlOpened = false
    /**
     * The account the screen opened with, from the bundle or from preferences; the login click
     * compares the typed account against it.
     */
    private var username: String = ""

    // 登录历史列表适配器
    private var userAdapter: d.e.a.a.a.b<LoginUser, BaseViewHolder>? = null

    /**
     * 秘密点击（修改服务器地址）状态
     */
    private var tapTimestamps = LongArray(TAP_LIMIT)

    override fun getLayoutId(): Int
        = R.layout.act_login

    /**
     * The presenter receives this activity as its LoginView.
     */
    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(this)
    }

    @SuppressLint("SetTextI18n")
    override fun initData(bundle: Bundle?) {
        initStatusBar(true, R.color.white)

        // The back arrow is hidden and the settings icon is invisible, but its container stays
        // visible, so the area that takes the secret taps still receives clicks.
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.setting)
        findViewById<ImageView>(R.id.iv_topRight).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_versionsNo).text = "当前版本: " + VersionUtils.getVersionName(activity)

        // A bundle passed in the intent wins over stored preferences for both fields.
        val bundle1 = intent.getBundleExtra("bundle")
        val pass: String?
        if (bundle1 != null) {
            username = bundle1.getString("username", "")
            pass = bundle1.getString("pass", "")
            urlOpened = bundle1.getBoolean("isUrlOpen", false)
        } else {
            username = PreferenceStore.getInstance().getString("username")
            pass = PreferenceStore.getInstance().getString("pass")
        }

        findViewById<EditText>(R.id.et_user).setText(username)
        findViewById<EditText>(R.id.et_pass).setText(pass)

        initListeners()
        initUserList()

        // 权限与协议流程
        val userAgreementChecked = PreferenceStore.getInstance().getBoolean("userAgreement")
        // The user agreement ("0") must be accepted before the privacy agreement ("1"). The SDK
        // starts here only when both flags are already stored; otherwise onAgreementChecked
        // carries the sequence on.
        if (!userAgreementChecked) {
            AgreementPopup(this, this).showAgreement("0")
        } else {
            if (!PreferenceStore.getInstance().getBoolean("privacyAgreement")) {
                AgreementPopup(this, this).showAgreement("1")
            } else {
                initSdkAndPermissions()
            }
        }
    }

    /**
     * Declining either agreement exits the app. Accepting "0" stores its flag and shows "1";
     * accepting any other type stores the privacy flag and starts the SDK. A first run therefore
     * goes popup 0, then popup 1, then initSdkAndPermissions.
     */
    override fun onAgreementChecked(agreementType: String, agreed: Boolean) {
        if (!agreed) {
            ActivityStackManager.getInstance().exitApp()
        } else if (agreementType == "0") {
            PreferenceStore.getInstance().putBoolean("userAgreement", true)
            AgreementPopup(this, this).showAgreement("1")
        } else {
            PreferenceStore.getInstance().putBoolean("privacyAgreement", true)
            initSdkAndPermissions()
        }
    }

    /**
     * 检查并记录 4 次快速点击，满足时打开服务器设置页面
     */
    private fun checkSecretTap() {
        // 将时间戳左移
        System.arraycopy(tapTimestamps, 1, tapTimestamps, 0, tapTimestamps.size - 1)
        // 追加当前时间戳
        tapTimestamps[tapTimestamps.size - 1] = SystemClock.uptimeMillis()
        // Fires when the oldest of the last four taps is within one second of now. Example: taps
        // at 10000, 10200, 10400 and 10600 leave [10000,10200,10400,10600]; 10000 >= 10600 - 1000
        // = 9600, so the settings screen opens.
        if (tapTimestamps[0] >= SystemClock.uptimeMillis() - TAP_WINDOW_MILLIS) {
            // Resetting to zeros stops a fifth quick tap from reopening the screen, because a zero
            // at index 0 fails the window test.
            tapTimestamps = LongArray(TAP_LIMIT)
            openActivity(SetBaseurlAct::class.java)
        }
    }

    override fun hideLoading() {
        super.hideLoading()
    }

    override fun showLoading(text: String) {
        super.showLoading(text)
    }

    /**
     * 选择用户列表展开/收起
     */
    fun toggleUserList() {
        // Opening queries the stored history again each time, so deletions and new entries appear.
        // If the result is empty, a message shows and the method returns before the flag flips, so
        // the list stays closed.
        if (!userListOpen) {
            val list = LitePal.where("clientno = ?", ApiUrls.clientNo.toString())
                    .find(LoginUser::class.java)
            if (CollectionUtils.isEmptyList(list)) {
                s.c("未找到登录历史")
                return
            }
            findViewById<RecyclerView>(R.id.rcv_user).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.GONE
            findViewById<LoginButton>(R.id.btn_login).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.GONE
            userAdapter!!.w0(list)
        } else {
            findViewById<RecyclerView>(R.id.rcv_user).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.VISIBLE
            findViewById<LoginButton>(R.id.btn_login).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.VISIBLE
        }
        // The flag changes only after a real open or close. The arrow then turns up if the list is
        // now open and down if it is closed.
        userListOpen = !userListOpen
        val listener = LinearInterpolator()
        val animResId = if (userListOpen) R.anim.rotate_anim_up else R.anim.rotate_anim_down
        val rat = AnimationUtils.loadAnimation(activity, animResId)
        rat.interpolator = listener
        findViewById<ImageView>(R.id.iv_moreUser).startAnimation(rat)
    }

    fun initUserList() {
        RecyclerViewHelper.setBaseVertical(activity, findViewById(R.id.rcv_user))
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv_user), 5, 5, 0, 0)
        // Each row shows the user name and branch name and wires two click handlers. The delete
        // icon removes stored rows for that account. A tap on the row closes the list and fills
        // both fields.
        userAdapter = object : d.e.a.a.a.b<LoginUser, BaseViewHolder>(R.layout.item_login_user, ArrayList<LoginUser>()) {
            override fun K(holder: BaseViewHolder, item: LoginUser) {
                holder.setText(R.id.tv_userName, item.userName)
                holder.setText(R.id.tv_branchName, item.branchName)
                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    // Deletes every stored row with this client number and user name, so duplicate
                    // entries for one account all go at once.
                    LitePal.deleteAll(LoginUser::class.java, "clientNo = ? and userName = ?",
                            ApiUrls.clientNo.toString(), item.userName)
                    userAdapter!!.q0(item)
                }
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // Closes the list without calling toggleUserList. It clears the flag, turns
                    // the arrow down and restores the hidden views itself, so these steps must
                    // stay in line with toggleUserList.
                    userListOpen = false
                    val rat = AnimationUtils.loadAnimation(activity, R.anim.rotate_anim_down)
                    val listener = LinearInterpolator()
                    rat.interpolator = listener
                    findViewById<ImageView>(R.id.iv_moreUser).startAnimation(rat)

                    findViewById<RecyclerView>(R.id.rcv_user).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.VISIBLE
                    findViewById<LoginButton>(R.id.btn_login).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.VISIBLE

                    findViewById<EditText>(R.id.et_user).setText(item.userName)
                    // Puts the cursor at the end of the filled account name.
                    findViewById<EditText>(R.id.et_user).setSelection(findViewById<EditText>(R.id.et_user).getText().length)
                    findViewById<EditText>(R.id.et_pass).setText(item.userPass)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rcv_user).adapter = userAdapter
    }

    fun initListeners() {
        // Records focus changes only; nothing else happens on focus.
        findViewById<EditText>(R.id.et_user).setOnFocusChangeListener { _, hasFocus ->
            if (userFocused != hasFocus) userFocused = hasFocus
        }
        findViewById<EditText>(R.id.et_pass).setOnFocusChangeListener { _, hasFocus ->
            if (passFocused != hasFocus) passFocused = hasFocus
        }
        // Each tap flips visibility. Visible shows plain text with the closed-eye icon; hidden
        // masks the text with the open-eye icon.
        findViewById<ImageView>(R.id.iv_eye).setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                findViewById<ImageView>(R.id.iv_eye).setImageResource(R.mipmap.eye_close)
                findViewById<EditText>(R.id.et_pass).transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<ImageView>(R.id.iv_eye).setImageResource(R.mipmap.eye_open)
                findViewById<EditText>(R.id.et_pass).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Refocuses the password field and moves the cursor to the end after the switch; the
            // move is skipped when the text is empty.
            findViewById<EditText>(R.id.et_pass).requestFocus()
            if (findViewById<EditText>(R.id.et_pass).text.toString().isNotEmpty()) {
                findViewById<EditText>(R.id.et_pass).setSelection(findViewById<EditText>(R.id.et_pass).text.toString().length)
            }
        }
        findViewById<ImageView>(R.id.iv_moreUser).setOnClickListener { toggleUserList() }
        findViewById<LoginButton>(R.id.btn_login).setOnClickListener {
            // Both fields are trimmed before the blank checks and before sending, so surrounding
            // spaces never reach the presenter.
            val userId = findViewById<EditText>(R.id.et_user).text.toString().trim()
            if (StringUtil.isBlank(userId)) {
                s.h("请输入账号")
                return@setOnClickListener
            }
            val pass = findViewById<EditText>(R.id.et_pass).text.toString().trim()
            if (StringUtil.isBlank(pass)) {
                s.h("请输入密码")
                return@setOnClickListener
            }
            // Starts the button animation and sets touchConsumed before the request.
            // presenter.login then runs 800 ms later, using the values read at click time.
            findViewById<LoginButton>(R.id.btn_login).mBtnAinim()
            touchConsumed = true
            Handler().postDelayed({
                // Asks for routing only when the screen opened with isUrlOpen and the account is
                // unchanged. For example, if it opened for userA and userB is typed, false is
                // sent.
                val canRouting = urlOpened && userId == username
                presenter.login(userId, pass, canRouting)
            }, 800L)
        }
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener { checkSecretTap() }
        // Passes the typed account to CheckPhoneAct with jumpType "0"; the register path uses "1".
        findViewById<TextView>(R.id.tv_forgetPass).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("tel", findViewById<EditText>(R.id.et_user).text.toString())
            bundle.putString("jumpType", "0")
            openActivity(CheckPhoneAct::class.java, bundle)
        }
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            // Registration needs all five location and network permissions. When all are granted,
            // AppEnvironment.isAllowedEnv chooses between the phone check with jumpType "1" and
            // RegisterAct directly. Any denial shows a message and opens nothing.
            PermissionX.init(activity).permissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ).onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, "使用注册时需要获取您当前的位置详细信息，否则无法使用注册。", "确定", "取消")
            }.onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(deniedList, "使用注册时需要获取您当前的位置详细信息，请在应用设置中开启定位权限，否则无法使用注册。", "确定", "取消")
            }.request { allGranted, _, _ ->
                if (allGranted) {
                    if (AppEnvironment.isAllowedEnv()) {
                        val bundle = Bundle()
                        bundle.putString("tel", findViewById<EditText>(R.id.et_user).text.toString())
                        bundle.putString("jumpType", "1")
                        openActivity(CheckPhoneAct::class.java, bundle)
                    } else {
                        openActivity(RegisterAct::class.java)
                    }
                } else {
                    s.c("您拒绝了定位权限")
                }
            }
        }
        // Starts the update check, which first goes through the storage permission flow in
        // checkUpdate.
        findViewById<LinearLayout>(R.id.ll_updata).setOnClickListener { checkUpdate() }
        findViewById<TextView>(R.id.tv_userAgreement).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("jumpType", "0")
            openActivity(AgreementAct::class.java, bundle)
        }
        findViewById<TextView>(R.id.tv_privacyAgreement).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("jumpType", "1")
            openActivity(AgreementAct::class.java, bundle)
        }
    }

    /**
     * Runs only after both agreements are accepted. The third dot-separated part of the package
     * name is passed as the channel argument, so this split needs at least three parts. The
     * permission result is ignored, so login works whatever the user grants.
     */
    fun initSdkAndPermissions() {
        UMConfigure.init(this, AppEnvironment.getAppId(), this.packageName.split(".")[2], UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        PermissionX.init(activity).permissions(
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_FINE_LOCATION
        ).request { _, _, _ -> }
    }

    /**
     * On failure, touchConsumed is cleared and the button animation ends, so the user can try
     * again; on success a login event is logged before MainAct opens.
     */
    override fun onLoginResult(success: Boolean) {
        if (success) {
            MobclickAgent.onEvent(this, "login")
            openActivity(MainAct::class.java)
        } else {
            touchConsumed = false
            findViewById<LoginButton>(R.id.btn_login).endAnim()
        }
    }

    /**
     * Storage access comes first. On Android O and later the app must also be allowed to install
     * packages; if it is not, this package's unknown-sources settings page opens and checkVersion
     * is not called on this path. Below O, storage access is enough.
     */
    fun checkUpdate() {
        PermissionX.init(activity).permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).onExplainRequestReason { scope, deniedList ->
            scope.showRequestReasonDialog(deniedList, "应用更新需要获取存储权限", "确定", "取消")
        }.onForwardToSettings { scope, deniedList ->
            scope.showForwardToSettingsDialog(deniedList, "请在应用设置中开启存储权限", "确定", "取消")
        }.request { allGranted, _, _ ->
            if (allGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (activity.packageManager.canRequestPackageInstalls()) {
                        presenter.checkVersion()
                    } else {
                        val packageUri = Uri.parse("package:" + activity.applicationContext.packageName)
                        activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), firstValue)
                    }
                } else {
                    presenter.checkVersion()
                }
            } else {
                s.c("您拒绝了存储权限")
            }
        }
    }

    private var lastBackPressMillis: Long = 0

    override fun onBackPressed() {
        // Two presses within 2500 ms exit. A first press at 10000 shows the hint and stores the
        // time; a second at 12000 is 2000 apart and exits, while one at 13000 is 3000 apart and
        // just restarts the window.
        if (System.currentTimeMillis() - lastBackPressMillis <= 2500) {
            ActivityStackManager.getInstance().exitApp()
            // exitApp is followed by System.exit(0), which also ends the process.
            System.exit(0)
        } else {
            s.e("再按一次退出")
            lastBackPressMillis = System.currentTimeMillis()
        }
    }

    companion object {
        /**
         * All TAP_LIMIT taps must fall within TAP_WINDOW_MILLIS for checkSecretTap to open the
         * server settings; the array length follows TAP_LIMIT.
         */
        private const val TAP_LIMIT = 4
        private const val TAP_WINDOW_MILLIS = 1000L
    }
}
