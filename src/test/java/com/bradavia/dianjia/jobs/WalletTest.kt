package com.bradavia.dianjia.jobs

import app.config.AppState
import com.bradavia.dianjia.AppDriver
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Recharge
import com.bradavia.dianjia.mvp.mine.balance.BalanceAct
import com.bradavia.dianjia.mvp.mine.bill.BillAct
import com.bradavia.dianjia.mvp.mine.bill_detail.BillDetailAct
import com.bradavia.dianjia.mvp.mine.coupon.CouponAct
import com.bradavia.dianjia.mvp.mine.exchange.ExchangeAct
import com.bradavia.dianjia.mvp.mine.integral.IntergralAct
import com.bradavia.dianjia.mvp.mine.recharge.RechargeAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn

/** The wallet:, recharge, bills, coupons, vouchers and points. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class WalletTest {
    private val server = BackendStandIn.start()
    private val driver = AppDriver().apply { pointAt(server.baseUrl) }
    private val shop = Shop(driver, server)

    @After
    fun stop() = server.stop()

    /** The wallet from the mine page, with recharging switched on in the settings as SettingAct stores it. */
    private fun wallet() {
        shop.prefs().edit().putBoolean("scanPay", true).commit()
        shop.fromMine(R.id.ll_balance)
        assertTrue(driver.current is BalanceAct)
    }

    /** The balance, what can be ordered with, credit and rebate, and the flows of the three lists. */
    @Test
    fun walletShowsAmountsAndFlows() {
        wallet()
        assertTrue(shop.shows("1200.00", "1050.00", "100.00", "35.50", "CZ0002", "+386.0", "RB0001"))
        shop.tap("授信明细")
        assertTrue(shop.shows("YH0004", "订单冻结"))
    }

    /** A package chosen from the wallet goes to payment (Alipay) with its amount. */
    @Test
    fun rechargePackageGoesToPayment() {
        wallet()
        shop.tap(R.id.tv_recharge)
        assertTrue(shop.until { driver.current is RechargeAct })
        assertTrue(shop.shows("任意金额", "1000.0余额", "¥980.0", "2000.0余额"))
        shop.tap("2000.0余额")
        shop.tap("立即充值")
        shop.tap("支付宝支付")
        val pay = driver.started.single { it.component?.className == WXEntryActivity::class.java.name }
        val extras = pay.getBundleExtra("bundle")!!
        assertEquals(23, extras.getInt("payWay"))
        assertEquals(1950.0, extras.getDouble("payAmt"), 0.0)
        assertEquals("R02", (extras.getSerializable("recharge") as Recharge).id)
    }

    /** A free amount left empty is not paid; a typed one goes to the app SDK's payment. */
    @Test
    fun freeRechargeNeedsAmount() {
        AppState.commonSetting.apply { wxPayWay = "0"; zfbPayWay = "0" }.save()
        wallet()
        shop.tap(R.id.tv_recharge)
        shop.tap("任意金额")
        shop.tap("微信支付")
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.started.none { it.component?.className == WXEntryActivity::class.java.name })
        shop.type(R.id.et_pay, "300")
        shop.tap("微信支付")
        assertTrue(shop.until { ShadowToast.getTextOfLatestToast() == "没有安装微信" })   // after the server's pay parameters
    }

    /** The bills of the last month, narrowed to the unpaid one, and its lines. */
    @Test
    fun billsFilterAndOpenLines() {
        wallet()
        shop.tap("对账")
        assertTrue(shop.until { driver.current is BillAct })
        assertTrue(shop.shows("3", "602.00", "YH0006", "YH0007", "ZC0001"))
        shop.tap("筛选")
        shop.tap(R.id.tv_unPay)
        shop.tap(R.id.bt_sure)
        assertTrue(shop.shows("1", "328.00", "未支付 未收款"))
        assertFalse("YH0007" in driver.texts())
        shop.tap("YH0006")
        assertTrue(shop.until { driver.current is BillDetailAct })
        assertTrue(shop.shows("可口可乐 330ml", "农夫山泉 1.5L"))
    }

    /** A filter no bill matches empties the list (the rows of the earlier answer go). */
    @Test
    fun billFilterWithoutMatchEmptiesList() {
        shop.open(BillAct::class.java)
        assertTrue(shop.shows("YH0006"))
        shop.tap(R.id.tv_unPay)
        shop.tap(R.id.tv_receive)
        shop.tap(R.id.bt_sure)
        assertTrue(shop.shows("0", "0.00", "没有数据..."))
        assertFalse("YH0006" in driver.texts())
    }

    /** Usable coupons first, then the used and the expired ones. */
    @Test
    fun couponsByState() {
        shop.fromMine(R.id.rl_coupon)
        assertTrue(driver.current is CouponAct)
        assertTrue(shop.shows("10", "200.00", "8", "100.00"))
        shop.tap("已使用")
        assertTrue(shop.shows("15", "300.00"))
        assertFalse("200.00" in driver.texts())
        shop.tap("已过期")
        assertTrue(shop.shows("20", "500.00"))
    }

    /** A voucher's goods go into the cart; a used voucher opens the order it was used in. */
    @Test
    fun voucherGoodsIntoCart() {
        shop.fromMine(R.id.rl_exchange)
        assertTrue(driver.current is ExchangeAct)
        assertTrue(shop.shows("可口可乐 330ml", "乐事薯片", "3", "2"))
        shop.views(R.id.tv_addCart).first().performClick()
        shop.tap(R.id.iv_plus)
        shop.tap("确定")
        assertEquals(1.0, AppState.goodsGroups["DC01"]!!.single { it.itemNo == "1001" }.count, 0.0)
        assertTrue(shop.shows("已加入购物车"))
        shop.tap("已使用")
        shop.tap("已使用")
        assertTrue(shop.until { driver.current is SheetDetailAct })
        assertTrue(shop.shows("YH0006"))
    }

    /** The points total (with the daily sign-in of the app's start) and its history without zero lines. */
    @Test
    fun pointsTotalAndFlows() {
        shop.fromMine(R.id.ll_integral)
        assertTrue(driver.current is IntergralAct)
        assertTrue(shop.shows("325", "每日签到", "+5.0", "订单YH0006收货", "+8.0", "积分兑换", "-50.0"))
        assertFalse("活动奖励" in driver.texts())
    }
}
