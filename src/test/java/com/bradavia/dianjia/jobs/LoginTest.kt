package com.bradavia.dianjia.jobs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiUrls
import app.util.AesUtils
import app.util.FileManager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Admin
import com.bradavia.dianjia.bean.LoginUser
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.dianjia.mvp.about_login.register.RegisterAct
import com.bradavia.dianjia.mvp.about_login.select_area.SelectAreaActivity
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.notice.NoticeAct
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.obj
import server.s

/** Start, login and account. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    private val server = BackendStandIn.start()
    private val driver = AppDriver().apply { pointAt(server.baseUrl) }
    private val steps = Steps(driver, server)

    @After
    fun stop() = server.stop()

    private fun saveLogin(user: String, pass: String) =
        steps.prefs().edit().putString("username", user).putString("pass", pass).putBoolean("loginState", true).commit()

    private fun open(cls: Class<out Activity>, vararg extras: Pair<String, String>) = driver.launch(cls,
        Intent(driver.context, cls).putExtra("bundle", Bundle().apply { extras.forEach { putString(it.first, it.second) } }))

    /** Opens a link as a browser does: the system picks the screen by the manifest's intent filters. */
    private fun openLink(phone: String): Activity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dianjia://open?username=" + AesUtils.encrypt(phone)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val screen = driver.context.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return driver.launch(Class.forName(screen) as Class<Activity>, link)
    }

    private fun reaches(screen: String) = steps.until { steps.screen() == screen }

    /** Chooses an area down the tree and hands the choice back to [register], as the system does. */
    private fun pickArea(register: Activity, vararg path: String) {
        steps.tap(R.id.tv_branchArea)
        val area = driver.current as SelectAreaActivity
        path.forEach { steps.tap(it) }
        shadowOf(register).receiveResult(area.intent, shadowOf(area).resultCode, shadowOf(area).resultIntent)
        driver.run(500)
    }

    /** Turns the wheels of the time picker shown to [hour] and [minute], as a finger does. */
    private fun spin(hour: Int, minute: Int) {
        fun pickers(v: View): List<NumberPicker> =
            if (v is NumberPicker) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) } else emptyList()
        val turn = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
        turn.isAccessible = true
        pickers(driver.current!!.window.decorView).zip(listOf(hour, minute)).forEach { (p, v) -> turn.invoke(p, v, true) }
    }

    // ---- one test a job ----

    /** A saved login signs in from the splash and opens the main screen. */
    @Test
    fun savedLoginSignsInFromTheSplash() {
        saveLogin("13800000001", "shop888")
        driver.launchApp()
        assertTrue(reaches("MainAct"))
        assertEquals("B001", LitePal.findAll(Admin::class.java).single().branchNo)
    }

    /** A link carrying an encrypted username signs that account in without a password. */
    @Test
    fun linkWithUsernameSignsThatAccountIn() {
        openLink("13800000001")
        assertTrue(reaches("MainAct"))
        assertEquals("13800000001", steps.prefs().getString("username", ""))
        assertEquals("幸福便利店", LitePal.findAll(Admin::class.java).single().branchName)
    }

    /** The first start asks consent to both agreements; a password login opens the main
     * screen and is kept in the login history, which the login screen lists. */
    @Test
    fun passwordLoginAfterConsentIsKeptInHistory() {
        driver.launchApp()
        assertTrue(steps.until { driver.texts().any { it.startsWith("用户协议\n") } })
        steps.tap("同意")
        assertTrue(steps.until { driver.texts().any { it.startsWith("隐私政策\n") } })
        steps.tap("同意")
        steps.type(R.id.et_user, "13800000001")
        steps.type(R.id.et_pass, "shop888")
        steps.tap(R.id.btn_login)
        assertTrue(reaches("MainAct"))
        assertEquals("幸福便利店", LitePal.findAll(LoginUser::class.java).single().branchName)

        driver.launch(LoginAct::class.java)
        steps.tap(R.id.iv_moreUser)
        assertTrue(driver.texts().containsAll(listOf("13800000001", "幸福便利店")))
    }

    /** The login screen's privacy link shows the server's policy. */
    @Test
    fun agreementLinkShowsThePolicy() {
        steps.agreed()
        driver.launch(LoginAct::class.java)
        steps.tap(R.id.tv_privacyAgreement)
        assertTrue(steps.shows(server.store.settings.obj("agreements").s("1")))
        assertEquals("AgreementAct", steps.screen())
    }

    /** "Forgot password" checks the phone by the SMS code the server sent, then opens the
     * password screen for that phone. */
    @Test
    fun forgottenPasswordIsCheckedBySmsCode() {
        steps.agreed()
        driver.launch(LoginAct::class.java)
        steps.type(R.id.et_user, "13800000002")
        steps.tap(R.id.tv_forgetPass)
        steps.tap(R.id.tv_getCode)
        // the code reaches the phone by SMS once the server has answered the app
        assertTrue(steps.until { (driver.current as CheckPhoneAct).verifyCode.isNotEmpty() })
        steps.type(R.id.et_code, server.store.smsCodes[AesUtils.encrypt("13800000002")]!!)
        steps.tap("下一步")
        assertTrue(reaches("ModifyPassAct"))
        assertTrue(driver.texts().contains("13800000002"))
    }

    /** A new password, typed twice, is stored by the server and kept for the next login. */
    @Test
    fun newPasswordIsStored() {
        open(ModifyPassAct::class.java, "tel" to "13800000002")
        steps.type(R.id.et_pass1, "654321")
        steps.type(R.id.et_pass2, "654321")
        steps.tap(R.id.bt_sure)
        assertTrue(steps.until { steps.prefs().getString("pass", "") == "654321" })
        assertEquals("654321", server.store.account("13800000002")!!.s("password"))
    }

    /** A shop registers with its located address, an area from the tree, both photos and
     * its hours; the server keeps the registration for review. */
    @Test
    fun shopIsRegisteredForReview() {
        steps.grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AMapLocationClient.location = AMapLocation(31.2, 121.5, "上海市", "上海市", "浦东新区", "张江路", "88号")
        val register = open(RegisterAct::class.java, "tel" to "13800000009") as RegisterAct
        assertTrue(steps.shows("021-55550000"))
        assertTrue(driver.texts().containsAll(listOf("上海市上海市浦东新区", "张江路88号")))
        pickArea(register, "华东", "上海市", "徐汇区")
        assertTrue(driver.texts().contains("徐汇区"))
        for (photo in listOf(R.id.iv_branchPic, R.id.iv_licensePic)) {
            steps.tap(photo)
            steps.tap("拍照")
            val uploads = server.store.uploads.size
            steps.takePhoto(register, register.photoPath)
            assertTrue(steps.until { server.store.uploads.size > uploads && "正在上传..." !in driver.texts() })
        }
        steps.tap(R.id.tv_busiEndTime)
        spin(21, 30)
        steps.tap("确定")
        steps.type(R.id.et_branchName, "张江小超市")
        steps.type(R.id.et_name, "李老板")
        driver.current!!.findViewById<CheckBox>(R.id.cb_readAgree).isChecked = true
        steps.tap(R.id.bt_register)
        steps.tap("返回登录")
        assertTrue(reaches("LoginAct"))

        val sent = server.store.account("13800000009")!!.obj("register")
        assertEquals(listOf("010102", "21:30", "上海市上海市浦东新区", "张江小超市"),
            listOf(sent.s("branchClsno"), sent.s("busiEndTime"), sent.s("address"), sent.s("branchName")))
        assertTrue(sent.s("doorPic") in server.store.uploads && sent.s("licensePic") in server.store.uploads)
    }

    /** Four quick taps on the login screen's corner open the server setting, which keeps the
     * address typed, without its scheme. */
    @Test
    fun serverAddressIsSetFromTheLoginScreen() {
        steps.agreed()
        driver.launch(LoginAct::class.java)
        repeat(4) { driver.current!!.findViewById<View>(R.id.ll_topRight).performClick() }
        assertTrue(reaches("SetBaseurlAct"))
        steps.type(R.id.et_baseUrl, "http://shop.example:8080")
        steps.tap(R.id.btn_sure)
        assertEquals("shop.example:8080", steps.prefs().getString("baseurl", ""))
        assertEquals("LoginAct", steps.screen())
    }

    /** A newer version on the server is offered, downloaded and handed to the installer. */
    @Test
    fun newVersionIsDownloadedAndInstalled() {
        steps.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(driver.context.packageManager).setCanRequestPackageInstalls(true)
        server.store.settings.obj("version")["shanghuVersion"] = "9.2.0"
        steps.agreed()
        driver.launch(LoginAct::class.java)
        steps.tap(R.id.ll_updata)
        assertTrue(steps.shows(server.store.settings.obj("version").s("shanghuVersionInfo")))
        steps.tap("立即更新")
        assertTrue(steps.until { driver.started.last().type == "application/vnd.android.package-archive" })
        assertEquals(64L, File(FileManager.getDownloadFile(), "com.apk").length())
    }

    /** The mine page's picture lists the saved users; picking another opens the login
     * screen filled with that user, who signs in; logging out then ends on the login screen. */
    @Test
    fun minePageSwitchesUserAndLogsOut() {
        steps.agreed()
        LoginUser().apply { clientNo = ApiUrls.clientNo.toString(); userName = "13800000002"; userPass = "123456"; branchName = "新开小卖部" }.save()
        driver.launch(LoginAct::class.java)
        steps.type(R.id.et_user, "13800000001")
        steps.type(R.id.et_pass, "shop888")
        steps.tap(R.id.btn_login)
        assertTrue(reaches("MainAct"))
        steps.tap(R.id.ll_mine)
        steps.tap(R.id.riv_pic)
        assertTrue(driver.texts().containsAll(listOf("13800000001", "幸福便利店", "13800000002", "新开小卖部")))
        steps.tap("13800000002")
        assertTrue(reaches("LoginAct"))
        assertEquals("123456", driver.current!!.findViewById<EditText>(R.id.et_pass).text.toString())
        steps.tap(R.id.btn_login)
        assertTrue(reaches("MainAct"))
        assertEquals("13800000002", steps.prefs().getString("username", ""))

        steps.tap(R.id.ll_mine)
        steps.tap(R.id.ll_loginOut)
        steps.tap("确定")
        assertTrue(reaches("LoginAct"))
        assertEquals(false, steps.prefs().getBoolean("loginState", true))
    }

    /** A call answered "login expired" asks to sign in again and opens the login screen. */
    @Test
    fun expiredLoginLeadsBackToLogin() {
        steps.prefs().edit().putString("username", "13800000001").putString("token", "expired").commit()
        driver.launch(NoticeAct::class.java)
        assertTrue(steps.shows("登录失效，请重新登录"))
        steps.tap("确定")
        assertTrue(reaches("LoginAct"))
    }

    // ---- rules and error paths ----

    /** A shop still on its initial password is asked to change it: the main screen leads to the
     * SMS check for its phone. */
    @Test
    fun initialPasswordPromptsAChange() {
        steps.signIn("13800000002")
        steps.prefs().edit().putString("pass", "123456").commit()
        driver.launch(MainAct::class.java)
        assertTrue(steps.shows("您正在使用初始密码，是否去修改？"))
        steps.tap("立即修改")
        assertTrue(reaches("CheckPhoneAct"))
        assertEquals("13800000002", driver.current!!.findViewById<EditText>(R.id.et_tel).text.toString())
    }

    /** A user deleted from the login history is gone for good; picking another fills the form. */
    @Test
    fun historyDeletesOneUserAndFillsInAnother() {
        steps.agreed()
        for ((user, pass) in listOf("13800000001" to "shop888", "13800000002" to "123456"))
            LoginUser().apply { clientNo = ApiUrls.clientNo.toString(); userName = user; userPass = pass; branchName = "店$user" }.save()
        val login = driver.launch(LoginAct::class.java)
        steps.tap(R.id.iv_moreUser)
        val rows = login.findViewById<RecyclerView>(R.id.rcv_user)
        rows.getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        driver.run(500)
        assertEquals(listOf("13800000002"), LitePal.findAll(LoginUser::class.java).map { it.userName })
        assertTrue("13800000001" !in driver.texts())
        steps.tap("13800000002")
        assertEquals("123456", login.findViewById<EditText>(R.id.et_pass).text.toString())
        assertEquals(View.GONE, rows.visibility)
    }

    /** A wrong password is refused: the login screen stays, with the server's reason. */
    @Test
    fun wrongPasswordIsRefused() {
        steps.agreed()
        driver.launch(LoginAct::class.java)
        steps.type(R.id.et_user, "13800000001")
        steps.type(R.id.et_pass, "wrong")
        steps.tap(R.id.btn_login)
        assertTrue(steps.until { ShadowToast.getTextOfLatestToast() == "密码错误" })
        assertEquals("LoginAct", steps.screen())
        assertTrue(LitePal.findAll(LoginUser::class.java).isEmpty())
    }

    /** The saved login of a disabled account ends on the login screen. */
    @Test
    fun disabledSavedLoginEndsOnLogin() {
        saveLogin("13800000003", "shop888")
        driver.launchApp()
        assertTrue(reaches("LoginAct"))
    }

    /** A link with an unregistered phone leads to the phone check for registering. */
    @Test
    fun linkWithUnknownPhoneLeadsToRegistering() {
        openLink("13800000077")
        assertTrue(reaches("CheckPhoneAct"))
        assertEquals("13800000077", driver.current!!.findViewById<EditText>(R.id.et_tel).text.toString())
    }

    /** A wrong SMS code keeps the phone check. */
    @Test
    fun wrongSmsCodeIsRefused() {
        open(CheckPhoneAct::class.java, "tel" to "13800000002", "jumpType" to "0")
        steps.tap(R.id.tv_getCode)
        assertTrue(steps.until { (driver.current as CheckPhoneAct).verifyCode.isNotEmpty() })
        steps.type(R.id.et_code, "000000")
        steps.tap(R.id.bt_sure)
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast())
        assertEquals("CheckPhoneAct", steps.screen())
    }

    /** Two different new passwords are refused before anything is sent. */
    @Test
    fun mismatchedNewPasswordsAreRefused() {
        open(ModifyPassAct::class.java, "tel" to "13800000002")
        steps.type(R.id.et_pass1, "654321")
        steps.type(R.id.et_pass2, "654322")
        steps.tap(R.id.bt_sure)
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        assertEquals("123456", server.store.account("13800000002")!!.s("password"))
    }

    /** When the server asks for shop photos, a registration without them is not sent. */
    @Test
    fun registrationWithoutPhotosIsNotSent() {
        AMapLocationClient.location = AMapLocation(31.2, 121.5, "上海市", "上海市", "浦东新区", "张江路", "88号")
        val register = open(RegisterAct::class.java, "tel" to "13800000009")
        assertTrue(steps.shows("021-55550000"))
        pickArea(register, "华南", "广州市", "天河区")
        steps.type(R.id.et_branchName, "张江小超市")
        steps.type(R.id.et_name, "李老板")
        driver.current!!.findViewById<CheckBox>(R.id.cb_readAgree).isChecked = true
        steps.tap(R.id.bt_register)
        assertEquals("请上传门头照", ShadowToast.getTextOfLatestToast())
        assertEquals(null, server.store.account("13800000009"))
    }
}

/** What a user does on the screens [driver] runs: taps, typing, the camera; and waiting for answers. */
private class Steps(val driver: AppDriver, val server: BackendStandIn) {

    fun prefs() = driver.context.getSharedPreferences("dgj", Context.MODE_PRIVATE)

    fun screen(): String = driver.current!!.javaClass.simpleName

    /** Lets the app run until [done] holds (network answers take real time), at most about 10 s. */
    fun until(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            driver.run(100)
            Thread.sleep(50)
        }
        return done()
    }

    fun shows(text: String) = until { text in driver.texts() }

    /** Taps the visible view showing [text] (or the clickable view holding it), once it shows. */
    fun tap(text: String) {
        var v: View? = null
        until { v = driver.current!!.findText(text); v != null }
        var target = v ?: error("no \"$text\" on ${screen()}: ${driver.texts()}")
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
        driver.run(1000)
    }

    fun tap(id: Int) {
        driver.current!!.findViewById<View>(id).performClick()
        driver.run(1000)
    }

    fun type(id: Int, text: String) = driver.current!!.findViewById<EditText>(id).setText(text)

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Both agreements accepted on an earlier start. */
    fun agreed() = prefs().edit().putBoolean("userAgreement", true).putBoolean("privacyAgreement", true).commit()

    /** A signed-in shop: the token and branch that a login stores, with a session of the server. */
    fun signIn(user: String = "13800000001") {
        val account = server.store.account(user)!!
        val admin = account.obj("admin")
        prefs().edit().putString("username", user).putString("token", server.store.openSession(account))
            .putString("branchNo", admin.s("branchNo")).commit()
        Admin().apply { username = user; branchNo = admin.s("branchNo"); branchName = admin.s("branchName") }.save()
    }

    /** The camera answers the app's picture request with a photo written where the app asked. */
    fun takePhoto(act: Activity, name: String) {
        File(FileManager.getPictureDir(), name).outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val capture = driver.started.last { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null)
    }
}
