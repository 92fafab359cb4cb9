package com.bradavia.dianjia.jobs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.receipt.ReceiptAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import com.bradavia.dianjia.mvp.settlement.webpay.WebPayAct
import com.bradavia.dianjia.wxapi.WXEntryActivity
import com.bradavia.dianjia.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.d
import server.list
import server.obj
import server.s

/** Settlement, invoice heads and payment against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
class PayTest {
    private val server = BackendStandIn.start()
    private val store = server.store
    private val app = AppDriver()

    @Before
    fun setUp() = app.pointAt(server.baseUrl)

    @After
    fun tearDown() = server.stop()

    /** Signs the seeded shop in, under the given common settings. */
    private fun login(vararg settings: Pair<String, String>) {
        val common = store.settings.obj("commonSetting")
        settings.forEach { common[it.first] = it.second }
        signIn(app, server, "13800000001")
    }

    /** Opens the cart tab from the app's main screen, with [add] put in the cart of 城东配送中心 first. */
    private fun openCart(vararg add: Pair<String, Int>): MainAct {
        // Each pair becomes a B001 cart row from source DC01, with the quantity written as a
        // string like the seeded rows.
        add.forEach { (itemNo, qty) ->
            store.table("cart").add(obj("branchNo" to "B001", "itemNo" to itemNo, "sourceNo" to "DC01", "sourceType" to "0",
                "realQty" to "$qty", "createDate" to "2024-01-01 10:00:00.000", "currentPromotionNo" to ""))
        }
        // commit rather than apply, so the new-cart switch is on disk before MainAct is launched
        // and reads it.
        app.context.getSharedPreferences("dgj", 0).edit().putBoolean("useNewCart", true).commit()
        val main = app.launch(MainAct::class.java)
        click(R.id.rl_cart)
        return main
    }

    /** Settles the cart's group of 城东配送中心 (the seeded 1002 x2 and [add]) as a user does. */
    private fun settle(vararg add: Pair<String, Int>): PayAct {
        // The first pay button belongs to the first group in the cart, which holds the seeded 1002
        // and the added goods.
        openCart(*add).views(R.id.tv_toPay).first().performClick()
        // Settling loads the settlement from the server and may open a gift chooser, so a long run
        // is given before PayAct is taken as current.
        app.run(6000)
        return app.current as PayAct
    }

    private fun click(id: Int) {
        app.current!!.findViewById<View>(id).performClick()
        app.run()
    }

    private fun clickText(text: String) {
        // Taps the view showing the text, then runs so the tap's effects settle.
        app.current!!.tap(text)
        app.run()
    }

    /** Pays the settlement with the pay way of row [way] (0: the default one). */
    private fun pay(way: Int = 0) {
        // Opens the pay-way chooser; a non-zero id clicks that row, while 0 keeps the way the
        // screen preselects.
        click(R.id.tv_settlement)
        if (way != 0) click(way)
        click(R.id.tv_pay)
        app.run(4000)
    }

    /**
     * The store appends orders, so the last row is the one the test just sent; it would be a
     * seeded order if nothing was sent.
     */
    private fun newOrder() = store.table("orders").last()

    @Test
    fun theSettlementShowsAndSendsPromotionPricesExchangeGiftsAndCoupon() {
        login()
        // With the seeded 1002 x2 the cart reaches the full-gift step, which asks for a gift group
        // before showing the settlement.
        settle("1001" to 2, "2003" to 5, "4001" to 3)
        // the full-gift promotion reached asks for a choice of its gift group first
        assertTrue(app.texts().containsAll(listOf("请选择满赠赠品", "满500.0")))
        clickText("满500.0")
        click(R.id.tv_sure)
        val shown = app.texts()
        // voucher exchange of 1001, buy-5-get-1 gift, the chosen gift, the 10 coupon
        assertTrue(shown.containsAll(listOf("兑换", "买赠", "定制围裙", "满200.0元优惠10.0元")))
        // 2003 5x45 + 4001 3x210 + 1002 2x45 (discount) = 945, less 10
        assertEquals("935.00", app.current!!.findViewById<TextView>(R.id.tv_payMoney).text)
        pay()
        val order = newOrder()
        // the gifts (type 2) and the exchange (type 3, its voucher used) go with the order
        assertEquals(listOf("2003/2", "G002/2", "2003/1", "4001/1", "1002/1", "1001/3"),
            order.list("details").map { it.s("itemNo") + "/" + it.s("itemType") })
        // The paid amount and the last voucher log both point to the new order, which shows the
        // exchange used its voucher.
        assertEquals(listOf("935", order.s("sheetNo")), listOf(order.s("realPayAmt"), store.table("voucherLogs").last().s("sheetNo")))
    }

    @Test
    fun submittingPaysFromTheWalletAndShowsTheOrder() {
        login()
        settle("1003" to 4)
        pay()
        val order = newOrder()
        // 1003 at its special price 4x24, 1002 at 90% 2x45
        assertEquals("186", order.s("czPayAmt"))
        assertEquals(listOf("1003", "1002"), order.list("details").map { it.s("itemNo") })
        // The wallet starts at 1200, and the order's stored-value share of 186 leaves 1014.
        assertEquals(1200 - 186.0, store.account("13800000001")!!.obj("wallet").d("balance"), 0.001)
        // Every cart row from DC01 is gone once the order is placed.
        assertTrue(store.table("cart").none { it.s("sourceNo") == "DC01" })
        assertTrue(app.current is WXPayEntryActivity)
        assertTrue(app.texts().containsAll(listOf("下单成功", "储值支付", order.s("sheetNo"))))
        click(R.id.bt_detail)
        assertTrue(app.current is SheetDetailAct)
        assertTrue(app.texts().containsAll(listOf(order.s("sheetNo"), "已提交", "农夫山泉 550ml")))
    }

    @Test
    fun aQuantityReductionOfTheFrozenGroupIsTakenOffAndSentWithTheOrder() {
        login()
        // Index 1 is the second pay button, the frozen group that holds the added 3001.
        openCart("3001" to 10).views(R.id.tv_toPay)[1].performClick()   // the frozen group of 城东配送中心
        app.run(6000)
        // The reduction panel lists the goods, its amount off and its number before the totals are
        // checked.
        click(R.id.ll_mjmq)
        assertTrue(app.texts().containsAll(listOf("三全水饺 猪肉白菜", "已减5.0元", "MQ0001", "5.00")))
        // 10x38, less 5 and the coupon's 10
        assertEquals("365.00", app.current!!.findViewById<TextView>(R.id.tv_payMoney).text)
        pay()
        val order = newOrder()
        // The amount sent matches the screen, and the order carries the reduction's data under
        // mqData.
        assertEquals("365", order.s("realPayAmt"))
        assertTrue(order.s("mqData").contains("MQ0001"))
    }

    @Test
    fun homeDeliveryChargesTheFeeAndPickupDoesNot() {
        login()
        // The delivery switch is set in preferences before settling, so PayAct offers home
        // delivery with its fee.
        app.context.getSharedPreferences("dgj", 0).edit().putBoolean("useDelivery", true).commit()   // the settings' switch
        val act = settle("1003" to 4)
        assertEquals("¥5.0", act.findViewById<TextView>(R.id.tv_deliveryDetail).text)   // the shop's fixed fee
        click(R.id.ll_selfRaising)
        assertEquals("选择自提时间", act.findViewById<TextView>(R.id.tv_deliveryType).text)
        pay()
        // Choosing pickup sends delivery type "1" with a transport fee of "0.0", so the shown fee
        // is not charged.
        assertEquals(listOf("1", "0.0"), listOf("deliveryType", "transportFee").map { newOrder().s(it) })
    }

    @Test
    fun aReplenishmentBelowTheStartPriceIsSentWithTodaysOrder() {
        login()
        store.table("cart").first { it.s("itemNo") == "1002" }["realQty"] = "1"   // 45 < 100
        // The replenish button settles the cart below the start price as an add-on to the order
        // YH0002, which the order then names.
        openCart().views(R.id.tv_toReplenish).first().performClick()
        app.run(6000)
        pay()
        val order = newOrder()
        assertEquals(listOf("1", "YH0002", "45"), listOf("isReplenishment", "replenishSheet", "realPayAmt").map { order.s(it) })
    }

    @Test
    fun aChosenCouponIsTakenOffAndUsedByTheOrder() {
        login()
        // 1002 at 3 makes the total 231 with the added 1003, above the 100 threshold of the brand
        // coupon chosen next.
        store.table("cart").first { it.s("itemNo") == "1002" }["realQty"] = "3"
        settle("1003" to 4)
        click(R.id.ll_coupon)
        clickText("立即使用")                // the brand coupon instead of the one in use
        val payAct = app.current!!
        assertEquals("满100.0元优惠8.0元", payAct.findViewById<TextView>(R.id.tv_coupon).text)
        // 1003 4x24 + 1002 3x45 = 231, less 8
        assertEquals("223.00", payAct.findViewById<TextView>(R.id.tv_payMoney).text)
        // WeChat leaves the order unpaid, yet the coupon C02 is already marked as used by it.
        pay(R.id.ll_wechat)                   // left unpaid
        assertEquals(newOrder().s("sheetNo"), store.table("coupons").first { it.s("id") == "C02" }.s("usedSheetNo"))
        // Paying the same order again must still show 223, not 215.
        payAgain(newOrder().s("sheetNo"))
        assertEquals("223.00", app.current!!.findViewById<TextView>(R.id.tv_payMoney).text)   // the coupon taken off once
    }

    @Test
    fun theInvoiceHeadChosenForTheOrderIsShownAndAsked() {
        login()
        val payAct = settle("1003" to 4)
        click(R.id.ll_receipt)
        val receiptAct = app.current as ReceiptAct
        clickText("上海幸福便利店有限公司")
        click(R.id.bt_sure)
        // Robolectric does not hand ReceiptAct's result back by itself, so its result code and
        // intent are passed to PayAct by hand.
        shadowOf(payAct).receiveResult(receiptAct.intent, shadowOf(receiptAct).resultCode, shadowOf(receiptAct).resultIntent)
        app.run()
        assertEquals("上海幸福便利店有限公司", payAct.findViewById<TextView>(R.id.tv_receipt).text)
        pay()
        // The chosen head shows on PayAct, but the order is sent with an empty ticketType.
        assertEquals("", newOrder().s("ticketType"))
    }

    /** Opens the invoice heads from the mine tab of the app's main screen. */
    private fun openInvoiceHeads() {
        login()
        app.launch(MainAct::class.java)
        click(R.id.ll_mine)
        // The invoice heads are opened from the mine page's entry, after signing in.
        click(R.id.tv_invoice)
    }

    private fun fillInvoiceHead(taxpayer: String, taxNumber: String) {
        val act = app.current!!
        act.findViewById<EditText>(R.id.et_taxpayer).setText(taxpayer)
        act.findViewById<EditText>(R.id.et_taxNumber).setText(taxNumber)
        // Saving takes both fields as typed; validation and its toasts come from the app on this
        // click.
        click(R.id.tv_save)
    }

    @Test
    fun invoiceHeadsAreAddedEditedAndDeleted() {
        openInvoiceHeads()
        click(R.id.ll_topRight)
        fillInvoiceHead("幸福便利店二店", "91310115MA1K4YYY4C")
        assertTrue(app.texts().contains("幸福便利店二店"))
        app.current!!.findViewById<View>(R.id.iv_edit).performClick()
        app.run()
        fillInvoiceHead("幸福便利店总店", "91310115MA1K4XXX3B")
        click(R.id.tv_delete)
        val heads = store.table("invoices")
        // After the add, the edit and the delete, one head is left in the store, and the screen's
        // texts starting with the same prefix list just that one.
        assertEquals(listOf("幸福便利店二店"), heads.map { it.s("taxpayer") })
        assertEquals(listOf("幸福便利店二店"), app.texts().filter { it.startsWith("幸福") })
    }

    @Test
    fun anInvoiceHeadNeedsBothFieldsAndAValidTaxNumber() {
        openInvoiceHeads()
        click(R.id.ll_topRight)
        fillInvoiceHead("幸福便利店二店", "")
        // An empty tax number stops saving with the empty-fields toast; a five-digit one gets the
        // format toast.
        assertEquals("单位和税务号不能为空", ShadowToast.getTextOfLatestToast())
        click(R.id.ll_topRight)
        fillInvoiceHead("幸福便利店二店", "12345")
        assertEquals("纳税人识别号格式不正确", ShadowToast.getTextOfLatestToast())
        // Neither attempt reaches the server: the invoices table keeps its single seeded row.
        assertEquals(1, store.table("invoices").size)
    }

    @Test
    fun weChatMiniProgramPayWithoutWeChatTellsSo() {
        login()
        settle("1003" to 4)
        pay(R.id.ll_wechat)
        val order = newOrder()
        // Under the default settings WeChat pay is recorded as way "FB" with the order left unpaid
        // (acctFlag "0"), and the WeChat result screen shows the order.
        assertEquals("FB", order.s("onlinePayway"))
        assertEquals("0", order.s("acctFlag"))
        assertTrue(app.current is WXEntryActivity)
        assertTrue(app.texts().containsAll(listOf("微信支付", order.s("sheetNo"))))
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alipayMiniProgramPayOpensAlipayWithTheOrderAndItsRate() {
        // Turning the Alipay rate on at 1 makes the app gross up the amount it sends.
        login("zfbPayRateOpen" to "1", "zfbPayRate" to "1")
        settle("1003" to 4)
        pay(R.id.ll_alipay)
        val url = app.started.last().data.toString()
        assertTrue(url.startsWith("alipays://platformapi/startapp?&page=pages/pay/pay&appId=2021000000000000&query="))
        // 186 grossed up by the 1% rate: 186 / 0.99 = 187.88
        assertTrue(url.contains("orderNo%3D" + newOrder().s("sheetNo") + "%26payAmt%3D187.88"))
        // The poundage stored on the order is the gross-up less the order amount: 187.88 - 186 =
        // 1.88.
        assertEquals("1.88", newOrder().s("poundage"))
    }

    @Test
    fun alipayAppPayThatIsNotPaidSaysSoAndTheOrderStaysUnpaid() {
        // With zfbPayWay "0" Alipay goes through app pay; an unfinished payment shows the failure
        // screen and the order stays unpaid.
        login("zfbPayWay" to "0")
        settle("1003" to 4)
        pay(R.id.ll_alipay)
        assertTrue(app.current is WXPayEntryActivity)
        assertTrue(app.texts().contains("支付失败"))
        assertEquals("0", newOrder().s("acctFlag"))
    }

    @Test
    fun weChatAppPayWithoutWeChatTellsSo() {
        // With wxPayWay "0" the order is sent as way "WX", and the missing WeChat client is
        // reported by a toast.
        login("wxPayWay" to "0")
        settle("1003" to 4)
        pay(R.id.ll_wechat)
        assertEquals("WX", newOrder().s("onlinePayway"))
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bankPayOpensTheBanksPage() {
        // tlPay "1" makes the bank row available; the bank page is loaded as data into the WebView
        // and must contain the order number.
        login("tlPay" to "1")
        settle("1003" to 4)
        pay(R.id.ll_ccb)
        val act = app.current as WebPayAct
        assertTrue(app.texts().contains("建行支付"))
        val page = shadowOf(act.findViewById<WebView>(R.id.wv_pay)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains(newOrder().s("sheetNo")))
    }

    @Test
    fun aFailedSettlementLoadLeadsBackToTheCart() {
        login()
        val main = openCart("1003" to 4)
        // meanwhile both goods are taken off the shelves and out of the cart
        store.table("cart").clear()
        store.table("goods").removeIf { it.s("itemNo") in listOf("1002", "1003") }
        main.views(R.id.tv_toPay).first().performClick()
        app.run(6000)
        // The screen texts serve as the failure message, so a miss shows what was on screen
        // instead.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("请选择要结算的商品", "返回购物车")))
        clickText("返回购物车")
        assertTrue(app.current is MainAct)
    }

    @Test
    fun tooLittleWalletBalanceIsRefusedAloneAndMadeUpWithWeChat() {
        login()
        // 50 is less than the 186 of this settlement.
        store.account("13800000001")!!.obj("wallet")["balance"] = "50"
        settle("1003" to 4)
        pay()
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
        // Ten orders is the seed's count, so the refused wallet payment created no order.
        assertEquals(10, store.table("orders").size)
        click(R.id.ll_wechat)
        click(R.id.tv_pay)
        app.run(4000)
        val order = newOrder()
        // Adding WeChat splits the 186 into 50 from the wallet and 136 online (50 + 136 = 186),
        // sent as pay way "4" with way "FB"; the wallet ends at 0.
        assertEquals(listOf("4", "FB", "50", "136"), listOf("payWay", "onlinePayway", "czPayAmt", "onlinePayAmt").map { order.s(it) })
        assertEquals(0.0, store.account("13800000001")!!.obj("wallet").d("balance"), 0.001)
        assertTrue(app.texts().containsAll(listOf("微信支付", order.s("sheetNo"))))
    }

    @Test
    fun anOrderTheServerRefusesShowsWhy() {
        login()
        settle("1004" to 5)
        pay()
        // The server refuses the order for 1004's stock; the reason and the way back to the cart
        // are shown, and no order is stored.
        assertTrue(app.texts().containsAll(listOf("商品【农夫山泉 1.5L】库存不足", "返回购物车")))
        assertEquals(10, store.table("orders").size)
    }

    /** Opens the stand-in's order [sheetNo] as the order list does and pays it again. */
    private fun payAgain(sheetNo: String) {
        // Signs in itself, so callers need no login before it; a test that already signed in
        // simply signs in again.
        login()
        val bundle = Bundle()
        bundle.putString("sheetNo", sheetNo)
        app.launch(SheetDetailAct::class.java, Intent(app.context, SheetDetailAct::class.java).putExtra("bundle", bundle))
        // Pay again on the order's detail screen leads to PayAct, and tv_settlement opens the
        // pay-way chooser with the default way kept.
        click(R.id.bt_againPay)
        click(R.id.tv_settlement)
    }

    @Test
    fun anUnpaidOrderIsPaidAgainFromTheWallet() {
        payAgain("YH0001")
        click(R.id.tv_pay)
        val order = store.table("orders").first { it.s("sheetNo") == "YH0001" }
        // The wallet payment of YH0001 marks it paid (acctFlag "2") with 104 taken from stored
        // value.
        assertEquals("2", order.s("acctFlag"))
        assertEquals("104", order.s("czPayAmt"))
        assertTrue(app.current is WXPayEntryActivity)
        assertTrue(app.texts().containsAll(listOf("储值支付", "YH0001")))
    }

    @Test
    fun payingAgainAnOrderPaidMeanwhileShowsTheServersAnswer() {
        payAgain("YH0001")
        // The order is marked paid on the server after PayAct has loaded, so only the pay request
        // meets the refusal that is shown.
        store.table("orders").first { it.s("sheetNo") == "YH0001" }["acctFlag"] = "2"
        click(R.id.tv_pay)
        assertTrue(app.texts().contains("订单已支付或已取消"))
    }
}
