package com.bradavia.dianjia.jobs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.home.fragment.HomeFragment
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.dianjia.mvp.home.page.AdvertAct
import com.bradavia.dianjia.mvp.home.page.ExternalLinkingAct
import com.bradavia.dianjia.mvp.home.page.GetCouponAct
import com.bradavia.dianjia.mvp.home.page.IntegralExchangeAct
import com.bradavia.dianjia.mvp.home.page.OrderAct
import com.bradavia.dianjia.mvp.main.MainAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import android.widget.ImageView
import app.util.DateUtils
import com.bradavia.dianjia.bean.ScanGoods
import com.huawei.hms.hmsscankit.ScanUtil
import org.litepal.LitePal
import server.Dates
import server.list
import server.obj

/** The main screen: its tabs, the home web page and its start-up jobs, and the mine dashboard. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Started in the field initialiser, so each test instance (one per test method under JUnit)
     * gets its own server and store; `stop` after each test shuts it down.
     */
    private val server = BackendStandIn.start()
    private val d = AppDriver()

    @After
    fun stop() = server.stop()

    /** Logs in through the login screen (agreements accepted earlier), which opens MainAct. */
    private fun login(user: String = "13800000001", pass: String = "shop888"): MainAct {
        d.pointAt(server.baseUrl)
        // `commit` writes the agreement flags synchronously, so they are stored before LoginAct
        // reads them and no consent dialog blocks the login form.
        d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit()
            .putBoolean("userAgreement", true).putBoolean("privacyAgreement", true).commit()
        val login = d.launch(LoginAct::class.java)
        login.findViewById<EditText>(R.id.et_user).setText(user)
        login.findViewById<EditText>(R.id.et_pass).setText(pass)
        login.findViewById<View>(R.id.btn_login).performClick()
        // Polls at most 20 times, 500 ms of driver time each (about 10 s). The loop never breaks
        // early, but once MainAct is current the remaining passes run nothing.
        for (i in 1..20) if (d.current !is MainAct) d.run(500)
        // This extra time lets MainAct's start-up work settle (sign-in, popup, notices, uploads),
        // which several tests assert on straight after login.
        d.run(1500)
        // If login never reached MainAct, this cast throws and the test fails here rather than at
        // a later assertion.
        return d.current as MainAct
    }

    /**
     * Depth-first search in child order that returns the first match. A view that is not VISIBLE
     * is pruned with its whole subtree, so hidden or gone views and their children can never be
     * clicked by `click` or `clickText`.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (v.visibility != View.VISIBLE) return null
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun click(id: Int) {
        // `!!` fails the test when no visible view has the id; `d.run()` then lets the work posted
        // by the click execute before the next step.
        find(d.current!!.window.decorView) { it.id == id }!!.performClick()
        d.run()
    }

    private fun clickText(text: String) {
        // Only a TextView whose whole text equals `text` matches; a partial match such as a button
        // label with extra characters does not.
        find(d.current!!.window.decorView) { it is TextView && it.text.toString() == text }!!.performClick()
        d.run()
    }

    /**
     * Returns the object the fragment registered on its WebView under "jsObj", so tests call the
     * same methods the page's script would call.
     */
    private fun homeBridge(main: MainAct) =
        shadowOf(main.homeFragment!!.requireView().findViewById<WebView>(R.id.webView)).getJavascriptInterface("jsObj") as HomeFragment.JsBridge

    @Test
    fun homePageLinksOpenTheirScreens() {
        val main = login()
        val web = shadowOf(main.homeFragment!!.requireView().findViewById<WebView>(R.id.webView))
        val token = d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).getString("token", "")
        // The token that login stored in preferences must appear in the home page URL together
        // with the fixed platform and branch parameters.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("supplyapp/b2bIndex/index.html?platform=1&branchNo=B001&token=$token"))
        val bridge = homeBridge(main)
        // Type 12 opens AdvertAct, whose page URL ends with the given connection number ("AD01").
        bridge.toActivity(12, "AD01", "新品上市")
        d.run()
        assertTrue(pageOf(d.current as AdvertAct).let { it.contains("supplyapp/b2bBanner/index.html?platform=1&") && it.endsWith("connectionNo=AD01") })
        bridge.toActivity(7, "http://${server.baseUrl}/activity.html", "活动说明")
        d.run()
        assertEquals(listOf("活动说明", "http://${server.baseUrl}/activity.html"),
            listOf(d.texts().first(), pageOf(d.current as ExternalLinkingAct)))
        d.current!!.finish()
        // If each call starts exactly one screen, the last three intents are AdvertAct,
        // ExternalLinkingAct and this one, so `it[0]` and `it[2]` are the advert and the supplier
        // screens.
        bridge.toActivity(11, "", "鲜果直供", "SP01")
        d.run()
        val opened = d.started.takeLast(3).let { listOf(it[0], it[2]) }
        assertEquals("AdvertAct", opened[0].component!!.shortClassName.substringAfterLast('.'))
        assertEquals("AD01", opened[0].getBundleExtra("bundle")!!.getString("data"))
        assertEquals("SupplierAct", opened[1].component!!.shortClassName.substringAfterLast('.'))
        assertEquals("SP01", opened[1].getBundleExtra("bundle")!!.getString("supplierNo"))
        d.current!!.finish()
        // The first class link only has to show the goods tab.
        bridge.toActivity(13, "02", "休闲食品", "")   // the page's class link
        d.run()
        assertTrue(main.supportFragmentManager.findFragmentByTag("goods")!!.isVisible)
        bridge.toActivity(13, "02", "休闲食品", "")   // once the goods tab exists, the link selects its class
        d.run()
        // After the second call, the goods tab lists an item of class "02".
        assertTrue(d.texts(main.window.decorView).contains("奥利奥饼干 家庭装"))
    }

    @Test
    fun thePagesLoadingCallFromItsOwnThreadShowsTheLoadingPopup() {
        val main = login()
        // The call comes from a separate thread that is joined before `d.run()`, as page script
        // calls do, so the popup must be posted to the UI thread to appear.
        Thread { homeBridge(main).showLoding(true) }.apply { start(); join() }
        d.run()
        assertTrue(d.texts().contains("正在加载..."))
    }

    @Test
    fun anEndedSessionOnTheHomePageAsksToLogInAgain() {
        val main = login()
        // An alert with code "2" is expected to offer "重新登录", which leads back to LoginAct.
        homeBridge(main).alert("2", "登录已失效，请重新登录")
        d.run()
        clickText("重新登录")
        assertTrue(d.current is LoginAct)
    }

    /**
     * The last URL loaded into the given activity's `webView`.
     */
    private fun pageOf(act: android.app.Activity) = shadowOf(act.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun couponCentrePointsExchangeAndOrderMeetingPagesOpen() {
        val main = login()
        // Type 1 chooses the page by its second argument: "1" opens the coupon centre and "2" the
        // points exchange.
        homeBridge(main).toActivity(1, "1", "领券中心")
        d.run()
        assertTrue(pageOf(d.current as GetCouponAct).contains("supplyapp/b2bCoupon/index.html?platform=1&"))
        d.current!!.onBackPressed()
        homeBridge(main).toActivity(1, "2", "积分兑换")
        d.run()
        assertTrue(pageOf(d.current as IntegralExchangeAct).contains("supplyapp/b2bIntegral/index.html?platform=1&"))
        d.current!!.onBackPressed()
        d.run()
        click(R.id.ll_mine)
        click(R.id.iv_orderActivity)
        val page = pageOf(d.current as OrderAct)
        // The order meeting page carries the logged-in user's phone as `username`.
        assertTrue(page, page.contains("supplyapp/b2bOrderMeeting/index.html") && page.contains("&username=13800000001"))
    }

    @Test
    fun dailySignInShowsTheServersMessage() {
        // No step follows login, because the daily sign-in runs among MainAct's start-up jobs.
        login()
        assertTrue(d.texts().contains("签到成功，积分+5"))
        assertEquals("325", server.store.account("13800000001")!!["points"])
    }

    @Test
    fun homePopupClaimsItsCouponOnce() {
        login()
        // `iv_pic` is the home popup's image. The first tap stores one coupon row for BATCH01 and
        // B001; the second tap gets the server's already-claimed message.
        click(R.id.iv_pic)
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, server.store.table("coupons").count { it["batchNo"] == "BATCH01" && it["branchNo"] == "B001" })
        click(R.id.iv_pic)
        assertEquals("您已经领取过该优惠券", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun latestNoticeIsShownAndMarkedRead() {
        // With no popup entries, the start-up shows the latest notice instead.
        server.store.settings.obj("popup").list("popupData").clear()
        login()
        val texts = d.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("国庆放假通知", "10月1日至3日暂停配送，请提前备货。", "确定")))
        // After the notice is shown, the server's row for N001 has state "3".
        assertEquals("3", server.store.table("notices").first { it["noticeNo"] == "N001" }["state"])
    }

    @Test
    fun moreThanOneNoticeOffersTheNoticeList() {
        server.store.settings.obj("popup").list("popupData").clear()
        // A second notice for B001 makes more than one, so the dialog offers "查看更多".
        server.store.table("notices").add(linkedMapOf("noticeNo" to "N009", "branchNo" to "B001", "title" to "调价通知",
            "content" to "部分饮料下月调价。", "state" to "1", "noticeType" to "4", "noticeTime" to "2020-01-01 08:00:00"))
        login()
        assertTrue(d.texts().contains("调价通知"))
        clickText("查看更多")
        assertEquals("NoticeAct", d.current!!.javaClass.simpleName)
    }

    @Test
    fun goodsAddedInTheGoodsTabReachTheServersCartAndTheBadge() {
        val main = login()
        val badge = main.findViewById<TextView>(R.id.tv_cartCount)
        // The badge starts from the server's cart (5). One plus on the goods tab makes it 6, and
        // the server's S1001 row goes to quantity 4.
        assertEquals("5", badge.text.toString())
        click(R.id.ll_goods)
        click(R.id.iv_plus)
        click(R.id.ll_home)
        assertEquals("6", badge.text.toString())
        assertEquals("4", server.store.table("cart").first { it["branchNo"] == "B001" && it["itemNo"] == "S1001" }["realQty"])
    }

    @Test
    fun branchPromotionsPriceTheCart() {
        login()
        click(R.id.rl_cart)
        val texts = d.texts()
        // The cart applies the branch promotion, showing "九折" and the total "45.0".
        assertTrue(texts.toString(), texts.containsAll(listOf("雪碧 330ml", "九折", "45.0")))
    }

    @Test
    fun favouriteGoodsShowAsCollected() {
        val main = login()
        // Type 2 opens the goods detail of item 1001, whose collect icon must be the "on"
        // resource.
        homeBridge(main).toActivity(2, "1001", "可口可乐 330ml")
        d.run()
        val icon = d.current!!.findViewById<ImageView>(R.id.iv_collect)
        assertEquals(R.mipmap.goods_collect_on, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun goodsNamesSuggestWhileTyping() {
        login()
        clickText("搜索商品")
        // A single typed character is enough for suggestions to appear.
        d.current!!.findViewById<EditText>(R.id.et_search).setText("可")
        d.run()
        assertTrue(d.texts().contains("可口可乐 330ml"))
    }

    @Test
    fun selfPurchaseScansOlderThanSixDaysAreUploaded() {
        // One day in milliseconds. Scans are dated 7 and 0 days back, and item codes end in the
        // age, so they are distinct.
        val day = 86_400_000L
        for ((name, age) in listOf("本地豆腐干" to 7, "散装花生" to 0)) ScanGoods().apply {
            itemSubno = "69200000000$age"; itemName = name; salePrice = 3.5; realQty = 2.0
            date = DateUtils.formatMillis(System.currentTimeMillis() - age * day, DateUtils.datePattern)
        }.save()
        login()
        // Only the 7-day-old scan reaches the server, and it is also the one removed from the
        // local database; the scan made today stays.
        assertEquals(listOf("本地豆腐干"), server.store.table("scanCodes").map { it["itemName"] })
        assertEquals(listOf("散装花生"), LitePal.findAll(ScanGoods::class.java).map { it.itemName })
    }

    private fun scanToPay(code: String) {
        // The `scanPay` preference is written before login, so it is already stored when the
        // screens read it.
        d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit().putBoolean("scanPay", true).commit()
        login()
        shadowOf(d.context as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        // Queues the code that the next scan yields.
        ScanUtil.codes.add(code)
        click(R.id.ll_mine)
        click(R.id.ll_scanPay)
    }

    @Test
    fun scanningTheDriversCodeOpensItsPayment() {
        scanToPay("""{"payWay":"ZFB","sheetNo":"DO0005","payAmt":"128.5","type":"1"}""")
        // Takes the last explicit intent, skipping implicit ones such as dial or view intents.
        val pay = d.started.last { it.component != null }
        assertEquals("WXEntryActivity", pay.component!!.className.substringAfterLast('.'))
        val extras = pay.getBundleExtra("bundle")!!
        // The payment string "ZFB" arrives as the int 33, and the string "128.5" arrives as the
        // double 128.5.
        assertEquals(listOf(33, "DO0005", 128.5), listOf(extras.getInt("payWay"), extras.getString("sheetNo"), extras.getDouble("payAmt")))
    }

    @Test
    fun aCodeThatIsNoPaymentOpensNothing() {
        // A plain barcode is not a payment code, so the app shows the parameter error toast and
        // stays on MainAct.
        scanToPay("6920000000001")
        assertEquals("支付参数错误", ShadowToast.getTextOfLatestToast())
        assertTrue(d.current is MainAct)
    }

    @Test
    fun initialPasswordPromptLeadsToChangingIt() {
        login("13800000002", "123456")
        assertTrue(d.texts().contains("您正在使用初始密码，是否去修改？"))
        clickText("立即修改")
        val check = d.current as CheckPhoneAct
        assertEquals("13800000002", check.findViewById<EditText>(R.id.et_tel).text.toString())
        click(R.id.tv_getCode)
        // `single()` holds only because exactly one SMS code was requested in this test.
        check.findViewById<EditText>(R.id.et_code).setText(server.store.smsCodes.values.single())
        click(R.id.bt_sure)
        val modify = d.current as ModifyPassAct
        for (id in listOf(R.id.et_pass1, R.id.et_pass2)) modify.findViewById<EditText>(id).setText("888999")
        click(R.id.bt_sure)
        assertEquals("888999", server.store.account("13800000002")!!["password"])
        assertTrue(d.current is MainAct)
        // After the change, the initial-password prompt must not come back on MainAct.
        assertFalse(d.texts().contains("您正在使用初始密码，是否去修改？"))
    }

    @Test
    fun laterKeepsTheInitialPasswordAndShowsThePopup() {
        val main = login("13800000002", "123456")
        // For this account the cart badge is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cartCount).visibility)
        clickText("以后再说")
        // "以后再说" stores `midifyPass` as true, and the home popup then shows.
        assertTrue(d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).getBoolean("midifyPass", false))
        assertTrue(d.current!!.findViewById<View>(R.id.iv_pic) != null)
    }

    @Test
    fun theSupplierTabHidesByTheSetting() {
        // Written before login so the main screen reads it while building its tabs.
        d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit().putBoolean("showSupplier", false).commit()
        val main = login()
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_supplier).visibility)
    }

    @Test
    fun mineDashboardShowsTheShopsFigures() {
        // every sheet is of this month, whatever day the test runs on
        for (t in listOf("orders", "returns")) server.store.table(t).forEach { it["createDate"] = Dates.now(Dates.SECONDS) }
        login()
        click(R.id.ll_mine)
        val texts = d.texts()
        for (row in listOf(listOf("幸福便利店", "B001", "上海市浦东新区张江路100号", "本月订货满5000元返利2%"),
                listOf("待付款", "1", "待收货", "5", "已完成"), listOf("703.00", "在途单", "632.00", "到货单", "82.00", "退货单"),
                listOf("优惠券", "2", "兑换券", "2"), listOf("消息", "2"), listOf("王业务", "13900000009", "联系业务员"))) {
            // `indexOfSubList` requires each row to appear in `texts` as a contiguous run in the
            // same order, so both adjacency and order are checked.
            assertTrue(texts.toString(), java.util.Collections.indexOfSubList(texts, row) >= 0)
        }
    }

    @Test
    fun callingTheSalesmanDialsHisNumber() {
        login()
        click(R.id.ll_mine)
        // Granted before the tap, so the dial step does not stop at a permission request.
        shadowOf(d.context as android.app.Application).grantPermissions(android.Manifest.permission.CALL_PHONE)
        click(R.id.tv_callSalesman)
        assertTrue(d.texts().contains("13900000009"))
        clickText("呼叫")
        val call = d.started.last()
        // The call intent is a direct CALL to the salesman's number, not a dial screen.
        assertEquals(listOf("android.intent.action.CALL", "tel:13900000009"), listOf(call.action, call.dataString))
        click(R.id.ll_feedback)
        // Feedback opens a QQ chat URI built from the server's QQ setting.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800000000&version=1", d.started.last().dataString)
    }

    @Test
    fun feedbackWithoutQqNumberIsNotOpen() {
        // An empty QQ setting makes feedback show "暂未开通" instead of starting an intent.
        server.store.settings.obj("commonSetting")["qqExtend"] = ""
        login()
        click(R.id.ll_mine)
        click(R.id.ll_feedback)
        assertEquals("暂未开通", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oftenBoughtGoodsLeadToTheCartTheSettingChoosesAndBackToTheGoods() {
        // `useNewCart` set to false chooses the cart the main screen shows after "to cart".
        d.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit().putBoolean("useNewCart", false).commit()
        val main = login()
        click(R.id.ll_ofen)
        d.current!!.views(R.id.iv_plus).first().performClick()      // 可口可乐 0 -> 1
        d.run(500)
        click(R.id.tv_toCart)                                        // "to_cart", then "count_cart"
        assertTrue(main.supportFragmentManager.findFragmentByTag("cart")!!.isVisible)
        // Adding one item raises the badge from 5 to 6.
        assertEquals("6", main.findViewById<TextView>(R.id.tv_cartCount).text.toString())
        clickText("去凑单 >")                                         // "to_goods"
        assertTrue(main.supportFragmentManager.findFragmentByTag("goods")!!.isVisible)
    }
}
