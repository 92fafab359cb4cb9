package com.bradavia.dianjia.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.config.AppState
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.dianjia.mvp.mine.return_add.ReturnAddAct
import com.bradavia.dianjia.mvp.mine.return_by_sheet.ReturnBySheetAct
import com.bradavia.dianjia.mvp.mine.return_list.ReturnListAct
import com.bradavia.dianjia.mvp.mine.return_search.ReturnSearchAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.mvp.mine.sheet_list.SheetListAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import kotlinx.android.synthetic.main.act_mine_return_search.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.d
import server.list
import server.s

/** The shop of the seed data, signed in as a login leaves it, and the taps of a user on the screens. */
class Shop(val driver: AppDriver, val server: BackendStandIn) {
    init {
        // a new app process starts with an empty cart in memory
        AppState.goodsGroups.clear()
        signIn(driver, server, "13800000001")
    }

    /** Starts the app's main screen, goes to the mine page and taps [entry] on it. */
    fun fromMine(entry: Int) {
        driver.launch(MainAct::class.java)
        tap(R.id.ll_mine)
        tap(entry)
    }

    fun prefs() = driver.context.getSharedPreferences("dgj", Context.MODE_PRIVATE)

    /** Opens [cls] with the extras its caller puts in the "bundle". */
    fun <T : Activity> open(cls: Class<T>, extras: Bundle = Bundle()): T =
        driver.launch(cls, Intent(driver.context, cls).putExtra("bundle", extras))

    /** Lets the app run until [done] holds (answers take real time), at most about 10 s. */
    fun until(done: () -> Boolean): Boolean {
        repeat(100) { if (done()) return true; driver.run(100) }
        return done()
    }

    fun shows(vararg texts: String) = until { driver.texts().containsAll(texts.toList()) }

    /** Taps the visible view showing [text] (or the clickable view around it). */
    fun tap(text: String) {
        var v: View? = null
        until { v = driver.current!!.findText(text); v != null }
        var target = v ?: error("no \"$text\" on ${driver.current}: ${driver.texts()}")
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        driver.run(500)
    }

    fun tap(id: Int) {
        until { driver.current!!.findViewById<View>(id) != null }
        driver.current!!.findViewById<View>(id).performClick()
        driver.run(500)
    }

    /** The visible views with [id] on the screen, in layout order (one per row of a list). */
    fun views(id: Int): List<View> = driver.current!!.views(id)

    fun type(id: Int, text: String) {
        driver.current!!.findViewById<EditText>(id).setText(text)
        driver.run(300)
    }
}

/** Orders and returns. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class OrdersTest {
    private val server = BackendStandIn.start()
    private val driver = AppDriver().apply { pointAt(server.baseUrl) }
    private val shop = Shop(driver, server)

    @After
    fun stop() = server.stop()

    private fun order(sheetNo: String) = server.store.table("orders").first { it.s("sheetNo") == sheetNo }

    private fun detail(sheetNo: String) = shop.open(SheetDetailAct::class.java, Bundle().apply { putString("sheetNo", sheetNo) })

    private fun newReturns() = server.store.table("returns").filter { it.s("sheetNo") !in listOf("DR0001", "DR0002", "DR0003") }

    /** Opens the return list from the mine page and picks the stock and return kind in its popup. */
    private fun startReturn(kind: String) {
        shop.fromMine(R.id.rl_thd)
        shop.tap(R.id.iv_topRight)
        shop.tap("常温")
        shop.tap(kind)
        shop.tap("确定")
    }

    /** Types the memo into the remark popup that submitting opens and confirms it. */
    private fun submitWithMemo(memo: String) {
        shop.tap("提交")
        shop.type(R.id.et_text, memo)
        shop.tap(R.id.tv_sure)
        shop.until { newReturns().isNotEmpty() }
    }

    /** All orders of the shop, then narrowed by a part of the sheet number. */
    @Test
    fun orderListFiltersBySheetNo() {
        shop.fromMine(R.id.tv_allSheet)
        assertTrue(driver.current is SheetListAct)
        assertTrue(shop.shows("全部订单", "10"))
        shop.type(R.id.et_sheetNo, "0006")
        assertTrue(shop.shows("YH0006", "1", "358.00"))
        assertFalse("YH0002" in driver.texts())
    }

    /** The month's arrived orders on the mine page add up to what their list shows. */
    @Test
    fun periodSumMatchesItsList() {
        shop.fromMine(R.id.ll_dhSheet)
        assertTrue(shop.until { driver.current is SheetListAct && "正在加载..." !in driver.texts() })
        assertTrue("到货单" in driver.texts())
        assertTrue(driver.texts().none { it in listOf("YH0002", "YH0004", "YH0008") })
        val sum = driver.current!!.findViewById<TextView>(R.id.tv_sheetMoney).text.toString().toDouble()
        driver.current!!.finish()
        driver.run(500)
        assertEquals(sum, driver.current!!.findViewById<TextView>(R.id.tv_dhAmt).text.toString().toDouble(), 0.001)
    }

    /** An order on its way is received; the server finishes it and the screen offers ordering it again. */
    @Test
    fun confirmReceiptFinishesOrder() {
        shop.fromMine(R.id.rl_dsh)
        shop.tap("YH0004")
        assertTrue(shop.until { driver.current is SheetDetailAct })
        assertTrue(shop.shows("待装车", "奥利奥饼干 家庭装", "雪碧 330ml", "拣货完成等待装车"))
        shop.tap("确认收货")
        shop.tap("确认收货")
        assertTrue(shop.shows("已完成", "重下此单"))
        assertEquals("5", order("YH0004").s("supplyFlag"))
    }

    /** The server refuses to cancel an order the warehouse has begun; the order stays as it is. */
    @Test
    fun cancelRefusedOnceOrderIsPicked() {
        detail("YH0002")
        assertTrue(shop.shows("已提交", "取消订单"))
        order("YH0002")["supplyFlag"] = "2"
        shop.tap("取消订单")
        shop.tap("取消订单")
        assertTrue(shop.until { ShadowToast.getTextOfLatestToast() == "订单已在处理中，不能取消" })
        assertEquals("2", order("YH0002").s("supplyFlag"))
        assertTrue("取消订单" in driver.texts())
    }

    /** The goods of a delivered order go back into the server's cart. */
    @Test
    fun reorderPutsGoodsIntoCart() {
        shop.fromMine(R.id.rl_ywc)
        shop.tap("YH0006")
        shop.tap("重下此单")
        shop.tap("全选")
        shop.tap("加入购物车")
        assertTrue(shop.shows("已加入购物车，是否立即查看？"))
        val cart = server.store.table("cart").filter { it.s("branchNo") == "B001" }.associate { it.s("itemNo") to it.d("realQty") }
        assertEquals(listOf(4.0, 5.0), listOf(cart["1001"], cart["1004"]))
    }

    /** Ordering again below the start price stops at the cart instead of going to settlement. */
    @Test
    fun reorderBelowStartPriceDoesNotSettle() {
        detail("YH0008")
        shop.tap("重下此单")
        shop.tap("雪碧 330ml")
        shop.tap("去结算")
        assertTrue(shop.until { driver.texts().any { it.startsWith("已加入购物车，商品总价未达到起送价") } })
        assertTrue(driver.started.none { it.component?.className == PayAct::class.java.name })
    }

    /** The return orders by state, and the goods of one of them. */
    @Test
    fun returnListOpensReturnDetail() {
        shop.fromMine(R.id.rl_thd)
        assertTrue(shop.shows("DR0001", "瓶身破损"))
        shop.tap("退货完成")
        assertTrue(shop.shows("DR0002"))
        assertFalse("DR0001" in driver.texts())
        shop.tap("DR0002")
        assertTrue(shop.until { driver.current is DrSheetDetailAct })
        assertTrue(shop.shows("可口可乐 330ml"))
    }
    /** A return against a delivered order: both lines, one each, with the default reason. */
    @Test
    fun returnAgainstDeliveredOrder() {
        startReturn("按单退货")
        shop.tap("YH0006")
        assertTrue(shop.until { driver.current is ReturnBySheetAct })
        assertTrue(shop.shows("可口可乐 330ml", "农夫山泉 1.5L"))
        shop.views(R.id.iv_plus).forEach { it.performClick() }
        submitWithMemo("包装破损")
        val sheet = newReturns().single()
        assertEquals("包装破损", sheet.s("memo"))
        assertEquals(listOf("L08", "L09"), sheet.list("details").map { it.s("voucherId") })
        assertTrue(sheet.list("details").all { it.d("realQty") == 1.0 && it.s("returnType") == "2" })
    }

    /** A line goes no higher than was delivered less what was returned before (4 - 1). */
    @Test
    fun returnStopsAtWhatIsLeft() {
        startReturn("按单退货")
        shop.tap("YH0006")
        assertTrue(shop.shows("农夫山泉 1.5L"))
        val plus = shop.views(R.id.iv_plus)[1]
        repeat(4) { plus.performClick() }
        driver.run(200)
        assertEquals("不能超过最大退货数量", ShadowToast.getTextOfLatestToast())
        assertEquals("3", (plus.parent as View).findViewById<TextView>(R.id.tv_count).text.toString())
    }

    /** The return popup does not go on before a stock type is chosen. */
    @Test
    fun returnNeedsStockType() {
        shop.open(ReturnListAct::class.java)
        shop.tap(R.id.iv_topRight)
        shop.tap("按单退货")
        shop.tap("确定")
        assertEquals("请选择退货库存类型", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.current is ReturnListAct)
    }

    /** A return of goods found by search, with a reason picked for it. */
    @Test
    fun freeReturnOfSearchedGoods() {
        startReturn("按商品退货")
        val add = driver.current as ReturnAddAct
        shop.tap(R.id.ll_topRight)
        val search = driver.current as ReturnSearchAct
        shop.type(R.id.et_search, "可乐")
        search.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shop.tap("可口可乐 330ml")
        shop.tap("确定")
        shadowOf(add).receiveResult(search.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        driver.run(500)
        shop.tap(R.id.iv_plus)
        shop.tap(R.id.tv_returnType)
        shop.tap("质量问题")
        submitWithMemo("口味异常")
        val line = newReturns().single().list("details").single()
        assertEquals(listOf("1001", "1", "1", "52"), listOf(line.s("itemNo"), line.s("realQty"), line.s("returnType"), line.s("avgPrice")))
    }
}
