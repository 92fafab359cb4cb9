/*
 * Drives the scan-to-order screen, the self-purchase list, its share history and the plain scan
 * screen through AppDriver against a fresh BackendStandIn, under Robolectric. Each test queues
 * barcodes in ScanUtil.codes for the scanner to read, starts a screen, and checks the visible
 * texts, the LitePal rows of ScanGoods, the server's stored rows or the scan screen's result
 * intent. The server and driver are made per test instance, and signIn clears the code queue and
 * grants camera and storage permissions before anything is launched.
 */
package com.bradavia.dianjia.jobs

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.util.DateUtils
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.mvp.goods.scan.ScanAct
import com.bradavia.dianjia.mvp.goods.scan_goods.ScanGoodsAct
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.goods.share_history.ShareHistoryAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.huawei.hms.hmsscankit.ScanUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn

/** Scanning to order and the self-purchase list, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ScanTest {
    /**
     * Each start loads a new store from the data file on the port of the first start, so no test
     * sees another test's cart or uploads.
     */
    private val server = BackendStandIn.start()
    private val driver = AppDriver()

    @Before
    fun signIn() {
        signIn(driver, server, "13800000001")
        // The queue is shared between tests, so codes a test left unread would otherwise be read
        // by the next one.
        ScanUtil.codes.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Stopping frees the port so that the next test's start can bind the same one again.
     */
    @After
    fun stop() = server.stop()

    /**
     * Saves one self-purchase row for today at 3.5 each, as if scanned earlier, so the list
     * screens have data without scanning.
     */
    private fun scanned(itemSubno: String, itemName: String, qty: Double) = ScanGoods().apply {
        this.itemSubno = itemSubno; this.itemName = itemName; salePrice = 3.5; realQty = qty
        date = DateUtils.getCurrentDate()
    }.save()

    @Test
    fun scannedGoodsGoToTheCartAndUnknownCodesToTheSelfPurchaseList() {
        val main = driver.launch(MainAct::class.java)
        main.findViewById<View>(R.id.rl_cart).performClick()
        driver.run()
        // Codes are read in order: the first is sold by the signed-in shop, the second matches no
        // goods.
        ScanUtil.codes.addAll(listOf("6900000001001", "6920000000001"))    // cola, then a code no one sells
        main.findViewById<View>(R.id.iv_scan).performClick()
        driver.run()
        val scan = driver.current as ScanOrderAct
        assertTrue(driver.texts().containsAll(listOf("城东配送中心", "可口可乐 330ml")))
        scan.tap("确定")                                                  // a scan adds one of a new line
        driver.run()
        assertTrue(driver.texts().containsAll(listOf("本地豆腐干", "6920000000001", "3.5")))
        // Clearing the keypad and typing 2 replaces the default quantity of one, so the saved row
        // ends with 2.0 rather than 3.0.
        scan.tap("清空")
        scan.tap("2")
        scan.tap("确定")
        driver.run(500)
        assertEquals(2.0, LitePal.where("itemSubno = ?", "6920000000001").findFirst(ScanGoods::class.java)!!.realQty, 0.0)

        scan.tap("去购物车")
        driver.run()
        assertEquals(main, driver.current)
        // The cola scan reached the server's cart for this account with quantity 1.
        assertEquals("1", server.store.mine("cart", "B001").first { it["itemNo"] == "1001" }["realQty"])
        assertTrue(driver.texts().contains("可口可乐 330ml"))
    }

    @Test
    fun theDaysListIsUploadedExportedAndSharedIntoTheHistory() {
        scanned("6920000000001", "本地豆腐干", 2.0)
        scanned("6920000000002", "手工馒头", 5.0)
        val list = driver.launch(ScanGoodsAct::class.java)
        // The 7 is the total quantity of the two rows, 2 + 5.
        assertTrue(driver.texts().containsAll(listOf("本地豆腐干", "手工馒头", "2", "7")))
        // Plus on the first row raises its quantity from 2 to 3, which the upload below shows as
        // 3.0.
        list.views(R.id.iv_plus).first().performClick()
        list.tap("导出分享")
        driver.run()
        val rows = server.store.mine("scanCodes", "B001").filter { it["operDate"] == DateUtils.getCurrentDate() }
        assertEquals(listOf("3.0", "5.0"), rows.map { it["realQty"] })

        list.tap("立即分享")
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("自采清单.xls", share.getStringExtra(Intent.EXTRA_TITLE))
        // Sharing empties the day's list on screen.
        assertTrue(driver.texts().none { it == "本地豆腐干" })

        list.tap("分享历史")
        driver.run()
        assertTrue(driver.current is ShareHistoryAct)
        // The history counts 2 different items and 8 pieces, 3 + 5.
        assertEquals("2", driver.current!!.findViewById<TextView>(R.id.tv_sku).text)
        assertEquals("8", driver.current!!.findViewById<TextView>(R.id.tv_qty).text)
    }

    @Test
    fun aCodeThatIsNotABarcodeIsSkippedAndScanningGoesOn() {
        // The URL is read first and only toasts; the barcode after it still opens its goods.
        ScanUtil.codes.addAll(listOf("http://example.com/1", "6900000001001"))
        driver.launch(ScanOrderAct::class.java)
        assertEquals("http://example.com/1 商品条码解析错误，请重新扫码", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.texts().contains("可口可乐 330ml"))
    }

    @Test
    fun withThePriceTagSettingAnUnknownCodeShowsItsStorageRecordsInsteadOfTheKeypad() {
        // With priceTag on, the unknown code shows the goods' storage records instead of the
        // quantity keypad, hence no 确定 button.
        driver.context.getSharedPreferences("dgj", 0).edit().putBoolean("priceTag", true).commit()
        ScanUtil.codes.add("6920000000001")
        driver.launch(ScanOrderAct::class.java)
        assertTrue(driver.texts().containsAll(listOf("本地豆腐干", "3.2", "/袋", "城南副食批发")))
        assertFalse(driver.texts().contains("确定"))
    }

    @Test
    fun theListShowsTheChosenDayOnly() {
        scanned("6920000000001", "本地豆腐干", 2.0)
        // 86_400_000 ms is one day, so this row is dated yesterday and must show only under 昨天.
        ScanGoods().apply { itemSubno = "6920000000009"; itemName = "昨日豆浆"; realQty = 1.0
            date = DateUtils.getDateInfo(System.currentTimeMillis() - 86_400_000L).dateTime }.save()
        val list = driver.launch(ScanGoodsAct::class.java)
        list.tap("今天")
        driver.run(500)
        list.tap("昨天")
        driver.run(500)
        assertTrue(driver.texts().contains("昨日豆浆"))
        assertFalse(driver.texts().contains("本地豆腐干"))
    }

    @Test
    fun theScanScreenReturnsTheCameraCode() {
        ScanUtil.codes.add("6900000001003")
        val scan = driver.launch(ScanAct::class.java)
        assertTrue(scan.isFinishing)
        // The screen finishes on its own and hands the read code back with this result code.
        assertEquals(250, shadowOf(scan).resultCode)
        assertEquals("6900000001003", shadowOf(scan).resultIntent.getStringExtra("scanResult"))
    }

    @Test
    fun theTopRightScanScreenReturnsItsCode() {
        val scan = driver.launch(ScanAct::class.java)
        ScanUtil.codes.add("6900000001005")
        scan.findViewById<View>(R.id.ll_topRight).performClick()
        driver.run(500)
        assertEquals("6900000001005", shadowOf(scan).resultIntent.getStringExtra("scanResult"))
    }

    @Test
    fun aBlankReadIsIgnoredAndAHardwareScannerCodeIsReturned() {
        // A blank read must not finish the screen; the code then comes from the scanner broadcast,
        // whose leading space and newline are trimmed.
        ScanUtil.codes.add("")
        val scan = driver.launch(ScanAct::class.java)
        assertFalse(scan.isFinishing)
        driver.context.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", " 6900000001004\n"))
        driver.run(500)
        assertEquals("6900000001004", shadowOf(scan).resultIntent.getStringExtra("scanResult"))
    }
}
