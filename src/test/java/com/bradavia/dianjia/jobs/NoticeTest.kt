package com.bradavia.dianjia.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.FileManager
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.agreement.AgreementAct
import com.bradavia.dianjia.mvp.about_login.welcome.WelcomeAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.about.AboutAppAct
import com.bradavia.dianjia.mvp.mine.exhibit.ExhibitAct
import com.bradavia.dianjia.mvp.mine.exhibit_update.ExhibitUpdateAct
import com.bradavia.dianjia.mvp.mine.notice.NoticeAct
import com.bradavia.dianjia.mvp.mine.qrcode.QRCodeAct
import com.bradavia.dianjia.mvp.mine.setting.SettingAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.service.MyIntentService
import com.igexin.sdk.PushManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.csv
import server.obj
import server.s
import java.io.File

/** Notices, push, display tasks, hidden settings and about, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoticeTest {
    /**
     * Started in the field initializer, so each test's store starts from the seed data and nothing
     * carries over between tests.
     */
    private val server = BackendStandIn.start()
    private val driver = AppDriver()

    /**
     * Runs before every test, so each one starts as the shop of that number with its session
     * already in place.
     */
    @Before
    fun signIn() = signIn(driver, server, "13800000001")

    @After
    fun stop() = server.stop()

    /** MainAct on its mine tab, where these jobs start. */
    private fun openMine(): MainAct {
        val main = driver.launch(MainAct::class.java)
        // The mine tab is reached by clicking its bar item, as a user would; the activity's
        // default tab is left as launched.
        main.findViewById<View>(R.id.ll_mine).performClick()
        // Without this run the tab switch is still queued, and the mine page's views would not be
        // there yet for the caller.
        driver.run()
        return main
    }

    /**
     * Clicks only the first visible view with the id; first() throws NoSuchElementException when
     * the screen has none, which fails the test at the missing view.
     */
    private fun Activity.click(id: Int) {
        views(id).first().performClick()
        driver.run()
    }

    private fun notice(no: String) = server.store.table("notices").first { it.s("noticeNo") == no }

    @Test
    fun inboxConfirmsTheNoticesOpensTheOrderAndClearsAll() {
        openMine().click(R.id.fl_notice)
        val inbox = driver.current as NoticeAct
        val texts = driver.texts()
        // The order notice must show its order numbers, the sheet number and the delivery number,
        // next to the announcements, while the older one is left out of the inbox.
        assertTrue(texts.containsAll(listOf("消息中心", "订单已发货", "YH0005", "DO0005", "国庆放假通知", "新品上市")))
        assertFalse(texts.contains("旧公告"))
        assertTrue(texts.indexOf("订单已发货") < texts.indexOf("国庆放假通知"))   // latest first
        // Loading the list must have written state "3" back for both seeded notices, not just
        // shown them.
        assertEquals("3", notice("N001").s("state"))                              // received: confirmed
        assertEquals("3", notice("N002").s("state"))

        inbox.tap("查看详情 >")
        driver.run()
        // The detail screen is checked through the last intent the driver recorded, and its sheet
        // number travels inside the "bundle" extra.
        assertEquals(SheetDetailAct::class.java.name, driver.started.last().component!!.className)
        assertEquals("YH0005", driver.started.last().getBundleExtra("bundle")!!.getString("sheetNo"))

        // The top-right action clears the whole inbox, but only after its confirmation dialog is
        // accepted with "确定".
        inbox.findViewById<View>(R.id.ll_topRight).performClick()
        inbox.tap("确定")
        driver.run()
        // Reads the inbox's own window, so the empty-list text is found there and not in the
        // dialog that was just on top.
        assertTrue(driver.texts(inbox.window.decorView).contains("没有数据..."))
        // All four of B001's rows, in store order, must end in state "2" after clearing; a row
        // from another branch is not counted.
        assertEquals(listOf("2", "2", "2", "2"), server.store.table("notices").filter { it.s("branchNo") == "B001" }.map { it.s("state") })
    }

    @Test
    fun aPushedNoticeIsNotifiedAndOpensTheInbox() {
        val app = RuntimeEnvironment.getApplication()
        // The push SDK must be initialized before deliver, which hands the JSON payload to the
        // app's receiver as raw bytes.
        PushManager.getInstance().initialize(app)
        PushManager.getInstance().deliver(app, """{"noticeNo":"N009","title":"订单YH0009已发货"}""".toByteArray())
        // Robolectric only records started services, so the service the receiver asked for is
        // built and run by hand here.
        Robolectric.buildService(MyIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // single() also asserts that exactly one notification was posted for the one push.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("订单YH0009已发货", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification's content intent is unwrapped and launched directly, which stands for
        // the user tapping it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        driver.launch(NoticeAct::class.java, intent)
        assertTrue(driver.texts().containsAll(listOf("消息中心", "国庆放假通知")))
    }

    @Test
    fun aDisplayPhotoIsWatermarkedUploadedAndSubmitted() {
        openMine().click(R.id.ll_display)
        // Only the first ten characters of the start date are compared, because the screens show
        // the date part of the stored value.
        val start = server.store.table("exhibits").first().s("startDate").take(10)
        assertTrue(driver.texts().containsAll(listOf("陈列", "饮料端架陈列", "已拍照", start)))
        (driver.current as ExhibitAct).tap("饮料端架陈列")
        driver.run()
        val update = driver.current as ExhibitUpdateAct
        assertTrue(driver.texts().containsAll(listOf("上传陈列", "饮料端架陈列", "50", start)))
        assertEquals(2, update.views(R.id.riv_pic).size)                          // the two template pictures

        // The camera and storage permissions are granted before the photo flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        update.click(R.id.fl_item)
        update.tap("拍照")
        driver.run()
        val capture = driver.started.last()
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.action)
        // No camera app runs, so the test writes the shot itself to the path the activity chose in
        // imagePath and then reports RESULT_OK for the capture intent.
        photo(File(FileManager.getPictureDir(), update.imagePath))
        shadowOf(update).receiveResult(capture, Activity.RESULT_OK, null)
        // The longer run leaves time for the app to process the photo.
        driver.run(5000)
        // a second photo from the album (the gallery answers the row of a picture file)
        update.views(R.id.fl_item).last().performClick()
        update.tap("从相册选择")
        driver.run()
        val album = File(FileManager.getPictureDir(), "album.jpg").also { photo(it) }
        val picked = Uri.parse("content://gallery/images/7")
        // The fake cursor answers every column with the album file's path, so however the app
        // looks the picked picture up, it gets that file; close is a no-op.
        shadowOf(update.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String) = 0
            override fun getString(columnIndex: Int) = album.path
            override fun close() {}
        })
        shadowOf(update).receiveResult(driver.started.last(), Activity.RESULT_OK, Intent().setData(picked))
        driver.run(5000)
        update.onBackPressed()                                                    // photos not submitted: asks first
        driver.run(300)
        update.tap("再等等")
        update.tap("提交")
        driver.run()
        assertTrue(driver.texts(update.window.decorView).contains("提交成功"))

        // The uploaded file names must match, as a set, the comma-separated flowPicUrls saved on
        // EX01, and there must be exactly two of them.
        val names = server.store.uploads.keys
        assertEquals(names, csv(server.store.table("exhibits").first { it.s("exhibitNo") == "EX01" }.s("flowPicUrls")).toSet())
        assertEquals(2, names.size)
        val sent = server.store.uploads.getValue(names.first()).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Pixels are visited by a flat index: x = i % width and y = i / width, so with a width of
        // 1200 index 1201 is (1, 1). The decoded width is used, since the sent picture need not
        // keep the 1200x900 size.
        val red = (0 until sent.width * sent.height).count {
            val c = sent.getPixel(it % sent.width, it / sent.width)
            Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80
        }
        // The shot is plain white, so strongly red pixels can only come from the drawn watermark;
        // more than 100 are required.
        assertTrue("watermark", red > 100)
    }

    /** A white camera shot of 1200x900 at [file]. */
    private fun photo(file: File) {
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.WHITE)
        // The picture folder may not exist yet in the test file system, so it is created before
        // writing.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Four quick taps on the mine page's title and the admin password open SettingAct. */
    private fun openSettings(password: String): MainAct {
        val main = openMine()
        repeat(4) { main.views(R.id.tv_topTitle).first().performClick() }
        // The longer run gives the password dialog time to appear before its single text field is
        // looked up.
        driver.run(500)
        main.views(R.id.et_text).single().let { (it as EditText).setText(password) }
        main.tap("确定")
        driver.run()
        return main
    }

    @Test
    fun hiddenSettingsKeepTheSwitchesAndAThemeChangeRestartsTheApp() {
        openSettings("<admin-password>")
        val settings = driver.current as SettingAct
        val prefs = driver.context.getSharedPreferences("dgj", Context.MODE_PRIVATE)
        // Each click goes through click, so the switch and the radio button have written their
        // preferences before the reads below.
        settings.click(R.id.st_showSupplier)
        settings.click(R.id.rb_test)
        assertFalse(prefs.getBoolean("showSupplier", true))
        assertEquals(1, prefs.getInt("miniPayType", 0))
        // A MainAct launched afterwards reads showSupplier as false and hides the supplier entry.
        assertEquals(View.GONE, driver.launch(MainAct::class.java).findViewById<View>(R.id.ll_supplier).visibility)

        settings.tap("紫红")
        driver.run(500)
        // Restarting must store theme 2 and start WelcomeAct; that recorded intent is built into a
        // real activity, and its resolved colorPrimary must equal theme2's color.
        settings.tap("立即重启")
        driver.run()
        assertEquals(2, prefs.getInt("theme", 0))
        val welcome = driver.started.last { it.component?.className == WelcomeAct::class.java.name }
        val restarted = Robolectric.buildActivity(WelcomeAct::class.java, welcome).create().get()
        val primary = TypedValue().also { restarted.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(ContextCompat.getColor(restarted, R.color.theme2), primary.data)
    }

    @Test
    fun aWrongAdminPasswordKeepsTheSettingsClosed() {
        openSettings("123456")
        // The wrong password only raises a toast; the app stays on MainAct and SettingAct never
        // opens.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.current is MainAct)
    }

    @Test
    fun aboutShowsTheAgreementsTheVersionCheckAndTheQrTool() {
        // The about entry's label is built from the app name resource, so it follows the name in
        // the resources.
        openMine().tap("关于" + driver.context.getString(R.string.app_name) + ">")
        driver.run()
        val about = driver.current as AboutAppAct
        assertTrue(driver.texts().contains("当前版本: 9.1.210802"))

        about.click(R.id.ll_userAgreement)
        assertTrue(driver.current is AgreementAct)
        assertTrue(driver.texts().any { it.startsWith("用户协议\n\n一、总则") })
        // The agreement screen is finished so that the next steps act on the about screen again.
        driver.current!!.finish()

        // The install permission and the storage permissions are granted before the version check
        // runs.
        shadowOf(driver.context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        about.click(R.id.ll_updata)
        assertTrue(driver.texts(about.window.decorView).contains("已经是最新版本啦~~~"))
        about.tap("确定")

        about.click(R.id.tv_zksr)
        val qr = driver.current as QRCodeAct
        // The QR tool's encrypt and decrypt must round-trip: the cipher is non-blank, differs from
        // the plain text and comes with an image, and decrypting gives back exactly the original
        // text.
        val plain = qr.findViewById<EditText>(R.id.et_content).text.toString()
        qr.click(R.id.bt_jiami)
        val cipher = qr.findViewById<TextView>(R.id.tv_jiami).text.toString()
        assertTrue(cipher.isNotBlank() && cipher != plain)
        assertNotNull(qr.findViewById<ImageView>(R.id.iv_jiami).drawable)
        qr.click(R.id.bt_jiemi)
        assertEquals(plain, qr.findViewById<TextView>(R.id.tv_jiemi).text.toString())
    }

    @Test
    fun aDisplayTaskIsNotSubmittedWithoutPhotos() {
        openMine().click(R.id.ll_display)
        (driver.current as ExhibitAct).tap("饮料端架陈列")
        driver.run()
        (driver.current as ExhibitUpdateAct).click(R.id.bt_submit)
        // With no photo taken, submitting stops at the toast and EX01's flowPicUrls stays empty on
        // the server.
        assertEquals("请上传陈列图片", ShadowToast.getTextOfLatestToast())
        assertEquals("", server.store.table("exhibits").first { it.s("exhibitNo") == "EX01" }.s("flowPicUrls"))
    }

    @Test
    fun theReviewedTabListsApprovedTasksAndASubmittedTaskOpensReadOnly() {
        // Two picture names are preset on EX01, so the task counts as submitted and opens
        // read-only with those two items.
        server.store.table("exhibits").first { it.s("exhibitNo") == "EX01" }["flowPicUrls"] = "ex01a.jpg,ex01b.jpg"
        openMine().click(R.id.ll_display)
        val list = driver.current as ExhibitAct
        list.tap("已审核")
        driver.run(300)
        assertTrue(driver.texts().contains("冷柜陈列") && !driver.texts().contains("饮料端架陈列"))
        list.tap("待审核")
        driver.run(300)
        list.tap("饮料端架陈列")
        driver.run()
        val update = driver.current as ExhibitUpdateAct
        assertEquals(View.GONE, update.findViewById<View>(R.id.bt_submit).visibility)
        assertEquals(2, update.views(R.id.fl_item).size)
    }

    @Test
    fun anOrderNoticeWithoutItsOrderNumberSaysSo() {
        // A type "3" notice whose content carries only the order number DO0010 must end in the
        // toast "订单号解析错误" with the inbox still showing.
        server.store.table("notices").add(obj("noticeNo" to "N010", "branchNo" to "B001", "title" to "订单已取消",
            "content" to "{\"sheetNo\":\"DO0010\"}", "state" to "3", "noticeType" to "3", "noticeTime" to "2000-01-01 00:00:00.000"))
        openMine().click(R.id.fl_notice)
        driver.current!!.tap("查看详情 >")
        driver.run(300)
        assertEquals("订单号解析错误", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.current is NoticeAct)
    }
}
