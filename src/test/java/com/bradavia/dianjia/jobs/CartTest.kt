package com.bradavia.dianjia.jobs

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.AppState
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Admin
import com.bradavia.dianjia.bean.CommonSetting
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import com.google.gson.Gson
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.obj

/** The cart tab: both carts MainAct switches between, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CartTest {
    private val server = BackendStandIn.start()
    private val driver = AppDriver()

    /**
     * Runs before each test, so every screen opens already logged in as B001's account.
     */
    @Before
    fun signIn() = signIn(driver, server, "13800000001")

    @After
    fun stop() = server.stop()

    /**
     * The preference is committed synchronously before launch, so MainAct reads the chosen cart
     * when it opens.
     */
    private fun openCart(newCart: Boolean = true): MainAct {
        driver.context.getSharedPreferences("dgj", 0).edit().putBoolean("useNewCart", newCart).commit()
        val main = driver.launch(MainAct::class.java)
        main.findViewById<View>(R.id.rl_cart).performClick()
        driver.run()
        return main
    }

    /** The PayAct intent the last tap started, taken before the driver starts it. */
    private fun settlement(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.component?.className == PayAct::class.java.name }

    @Test
    fun newCartChangesAQuantityAndSettlesTheNormalGroup() {
        val main = openCart()
        assertTrue(driver.texts().containsAll(listOf("城东配送中心", "雪碧 330ml", "鲜果直供", "精品红富士苹果", "共2单")))
        main.views(R.id.iv_plus).first().performClick()           // 雪碧 2 -> 3 at the 10% off price 45
        driver.run(500)
        // Three at the discounted 45 gives 135.0.
        assertTrue(driver.texts().containsAll(listOf("3", "135.0")))

        main.views(R.id.tv_toPay).first().performClick()
        val intent = settlement()!!
        val bundle = intent.getBundleExtra("bundle")!!
        // The extras carry the settled group's item numbers, its lines with the changed quantity,
        // and the stock type and replenishment flag of the normal group.
        assertEquals("1002", bundle.getString("itemNos"))
        assertEquals(3.0, JSONArray(bundle.getString("items")).getJSONObject(0).getDouble("realQty"), 0.0)
        assertEquals("0", bundle.getString("stockType"))
        assertEquals("1", bundle.getString("couldReplenishment"))
        driver.launch(PayAct::class.java, intent)
        driver.run()
        assertTrue(driver.texts().toString(), driver.texts().contains("135.00"))   // the changed quantity, not the stored one
    }

    @Test
    fun bothCartsSettleWithinTheOrderWindow() {
        for ((start, end, newCart) in listOf(Triple("00:00", "23:59", true), Triple("12:00", "11:59", false))) {   // all day; across midnight
            AppState.commonSetting.apply { orderStartTime = start; orderEndTime = end }.save()
            server.store.settings.obj("commonSetting").apply { this["orderStartTime"] = start; this["orderEndTime"] = end }
            val main = openCart(newCart)
            // No order-time notice and a visible pay button together mean the current time counts
            // as inside the window.
            assertTrue(main.views(R.id.ll_orderTime).isEmpty())
            assertTrue(main.views(R.id.tv_toPay).isNotEmpty())
        }
    }

    @Test
    fun oldCartDeletesALineAndClearsTheCartOnTheServer() {
        val main = openCart(newCart = false)
        main.views(R.id.tv_delete).first().performClick()          // 雪碧
        driver.run(500)
        assertFalse(driver.texts().contains("雪碧 330ml"))
        // Only the digits are kept from the label; two orders become one after the 雪碧 group goes.
        assertEquals("1", main.findViewById<TextView>(R.id.btn_orderCount).text.toString().filter { it.isDigit() })

        // Clearing the whole cart needs the confirmation dialog's "确定" before the server is
        // called.
        main.findViewById<View>(R.id.iv_delete).performClick()
        driver.run(500)
        main.tap("确定")
        driver.run()
        assertTrue(server.store.mine("cart", "B001").isEmpty())
        assertFalse(driver.texts().contains("精品红富士苹果"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cartCount).visibility)
    }

    @Test
    fun aChangedPromotionIsSentWithTheLine() {
        val main = openCart()
        // Switches 雪碧's promotion to the class discount, then leaves for the home tab and comes
        // back; the test expects the server line to carry MJ0001 after that round trip.
        main.tap("切换促销 >")
        driver.run(500)
        main.tap("类别满减")
        main.tap("确定")
        main.findViewById<View>(R.id.ll_home).performClick()
        main.findViewById<View>(R.id.rl_cart).performClick()
        driver.run()
        assertEquals("MJ0001", server.store.mine("cart", "B001").first { it["itemNo"] == "1002" }["currentPromotionNo"])
        assertTrue(driver.texts().contains("类别满减"))
    }

    @Test
    fun aGroupBelowItsStartPriceIsNotSettled() {
        val main = openCart()
        main.views(R.id.tv_toPay)[1].performClick()                // 鲜果直供: 3 x 30 < 200
        driver.run(500)
        assertEquals("未达到起送价", ShadowToast.getTextOfLatestToast())
        assertNull(settlement())
    }

    @Test
    fun replenishingTodaysOrderSkipsTheStartPrice() {
        // Drops 雪碧 to one unit, 45, below the group's start price of 100, so only the
        // replenishment path can settle it.
        server.store.table("cart").first { it["itemNo"] == "1002" }["realQty"] = "1"   // 45 < 100
        val main = openCart()
        val orders = main.findViewById<View>(R.id.btn_orderCount)          // a short press opens CartOrderPopup
        // A down then an up at the same time is a tap, not a long press.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            orders.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        driver.run(500)
        main.tap("去补货")
        val bundle = settlement()!!.getBundleExtra("bundle")!!
        // A replenishment settles with `couldReplenishment` "0" and names today's order it adds
        // to.
        assertEquals("0", bundle.getString("couldReplenishment"))
        assertEquals("YH0002", bundle.getString("replenishSheet"))
    }
}

/** Stores what the login stores, with a session the stand-in opened for [username]. */
fun signIn(driver: AppDriver, server: BackendStandIn, username: String) {
    driver.pointAt(server.baseUrl)
    val gson = Gson()
    val account = server.store.account(username)!!
    val token = server.store.openSession(account)
    // Round-trips the stored map through JSON to turn it into an `Admin` entity.
    val admin = gson.fromJson(gson.toJson(account["admin"]), Admin::class.java)
    admin.token = token
    admin.username = username
    admin.save()
    gson.fromJson(gson.toJson(server.store.settings["commonSetting"]), CommonSetting::class.java)
        .apply { picUrl = "http://${server.baseUrl}" }.save()
    driver.context.getSharedPreferences("dgj", 0).edit().putString("token", token).putString("username", username)
        .putString("branchNo", admin.branchNo).putString("dbBranchNo", admin.dbBranchNo)
        .putBoolean("loginState", true).commit()
}

/** The visible views of [id] on this screen, in layout order. */
fun android.app.Activity.views(id: Int): List<View> {
    val out = mutableListOf<View>()
    fun walk(v: View) {
        // An invisible or gone view cuts off its whole subtree, so children of a hidden parent are
        // never returned.
        if (v.visibility != View.VISIBLE) return
        if (v.id == id) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

/** The topmost visible view showing [text] on this screen (popups first), if any. */
fun android.app.Activity.findText(text: String): View? {
    fun find(v: View): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        // Children are searched last-first, so views drawn later, on top, win over earlier
        // siblings.
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i))?.let { return it }
        return null
    }
    return find(window.decorView)
}

/** Clicks the topmost visible text [text] on this screen (popups first), or the row it is in. */
fun android.app.Activity.tap(text: String) {
    var v = findText(text)!!
    // Climbs to the nearest ancestor with a click listener; if none has one, the root is clicked.
    // A missing text fails at the `!!` above.
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    v.performClick()
}
