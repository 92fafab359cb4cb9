package com.bradavia.dianjia.jobs

import app.config.AppState
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.UpdataGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The quantity rules, the local cart cache and the line limit the carts rest on. */
@RunWith(RobolectricTestRunner::class)
class CartRulesTest {

    private fun goods(itemNo: String, spec: Double = 1.0, min: Double = 1.0, max: Double = 99.0, stock: Double = 100.0) =
        GoodsUtil.normalizeGoods(Goods().apply {
            this.itemNo = itemNo; sourceNo = "DC01"; sourceType = "0"
            supplySpec = spec; minSupplyQty = min; maxSupplyQty = max; stockQty = stock
        })

    private fun lastToast(): String {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Before
    fun emptyCart() = AppState.goodsGroups.clear()

    @Test
    fun aTypedQuantityIsRoundedDownToTheSpecAndKeptWithinStockAndLimit() {
        val g = goods("1", spec = 3.0, stock = 10.0, max = 20.0)
        assertEquals(6.0, GoodsUtil.setCountWithLimits(g, 7.0, false), 0.0)
        assertEquals(9.0, GoodsUtil.setCountWithLimits(g, 30.0, false), 0.0)     // stock 10
        assertEquals("超过库存数量", lastToast())
        g.stockQty = 100.0
        assertEquals(18.0, GoodsUtil.setCountWithLimits(g, 30.0, false), 0.0)    // limit 20
        assertEquals("超过限购数量", lastToast())
        assertEquals(0.0, GoodsUtil.setCountWithLimits(goods("2", min = 5.0, stock = 3.0), 4.0, false), 0.0)
        assertEquals("库存小于起订", lastToast())
    }

    @Test
    fun plusStartsAtTheMinimumAndMinusBelowItEmptiesTheLine() {
        val g = goods("1", min = 5.0)
        assertEquals(5.0, GoodsUtil.increaseCount(g, false), 0.0)
        assertEquals(6.0, GoodsUtil.increaseCount(g, false), 0.0)
        assertEquals(5.0, GoodsUtil.decreaseCount(g, false), 0.0)
        assertEquals(0.0, GoodsUtil.decreaseCount(g, false), 0.0)
        val full = goods("2", stock = 2.0).apply { count = 2.0 }
        assertEquals(2.0, GoodsUtil.increaseCount(full, false), 0.0)             // no step past the stock
    }

    @Test
    fun noNewLineIsAddedPastThreeHundredLines() {
        AppState.goodsGroups["DC01"] = MutableList(300) { goods("L$it").apply { count = 1.0 } }
        val extra = goods("new")
        assertEquals(0.0, GoodsUtil.increaseCount(extra), 0.0)
        assertEquals("不能超过购物车最大条码数量:300", lastToast())
        assertFalse(AppState.goodsGroups["DC01"]!!.any { it.itemNo == "new" })
        assertEquals(2.0, GoodsUtil.increaseCount(AppState.goodsGroups["DC01"]!![0]), 0.0)
    }

    @Test
    fun changedLinesWaitInTheCacheAndUntickedLinesStayUnticked() {
        val g = goods("1002")
        GoodsUtil.setCountWithLimits(g, 2.0)
        GoodsUtil.setCountWithLimits(g, 4.0)
        val cached = LitePal.findAll(UpdataGoods::class.java)
        assertEquals(listOf(4.0), cached.map { it.realQty })                      // one row per line
        assertEquals(4.0, AppState.goodsGroups["DC01"]!!.single().count, 0.0)

        CartSelect().apply { setValues(g) }.save()
        val cart = """[{"sourceNo":"DC01","branchNo":"B001","sourceName":"城东配送中心","sourceType":"0","startPrice":100,
            "normalTemperature":100,"refrigeration":150,"datas":[{"itemNo":"1002","realQty":4,"orgiPrice":50},
            {"itemNo":"1003","realQty":1,"orgiPrice":28}]}]"""
        GoodsUtil.loadGoods(Gson().fromJson(cart, List::class.java))
        assertTrue(LitePal.findAll(UpdataGoods::class.java).isEmpty())
        assertEquals(listOf(false, true), AppState.goodsGroups["DC01"]!!.map { it.isSelected })
    }
}
