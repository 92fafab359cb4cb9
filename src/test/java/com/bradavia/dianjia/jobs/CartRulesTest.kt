/*
 * Checks the cart rules directly, without screens: `GoodsUtil` quantity limits and toasts, the
 * 300-line cap, the local `UpdataGoods` cache, and how `PromotionCache`, `PromotionGoodsCache` and
 * `PromotionApplier` set promotion prices. Each test builds lines with `goods()`, which fills only
 * the supply fields the rules read and then normalises them. Lines end up in the shared
 * `AppState.goodsGroups` map, keyed by their `sourceNo`. That map is cleared before every test.
 * Toast checks read the latest toast after idling the main looper.
 */
package com.bradavia.dianjia.jobs

import app.config.AppState
import app.goods.list.PromotionApplier
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.UpdataGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.google.gson.Gson
import org.json.JSONObject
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
import server.Dates

/** The quantity rules, the local cart cache, the line limit and the promotion rules the carts rest on. */
@RunWith(RobolectricTestRunner::class)
class CartRulesTest {

    /**
     * Defaults give a step of 1, a minimum of 1, a limit of 99 and a stock of 100, so a test only
     * names the bound it exercises; the result is what `normalizeGoods` returns.
     */
    private fun goods(itemNo: String, spec: Double = 1.0, min: Double = 1.0, max: Double = 99.0, stock: Double = 100.0) =
        GoodsUtil.normalizeGoods(Goods().apply {
            // `DC01` is the key later read from `AppState.goodsGroups`, since lines are grouped by
            // `sourceNo`.
            this.itemNo = itemNo; sourceNo = "DC01"; sourceType = "0"
            supplySpec = spec; minSupplyQty = min; maxSupplyQty = max; stockQty = stock
        })

    /**
     * Idles the main looper first so a toast posted to it is the latest one before its text is
     * read.
     */
    private fun lastToast(): String {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * `goodsGroups` is static state shared across tests, so lines from an earlier test would
     * otherwise count toward the 300-line cap or the single-line check.
     */
    @Before
    fun emptyCart() = AppState.goodsGroups.clear()

    @Test
    fun aTypedQuantityIsRoundedDownToTheSpecAndKeptWithinStockAndLimit() {
        // With spec 3, typing 7 gives 6, the largest multiple of 3 not above it; typing 30 with
        // stock 10 gives 9; with stock 100 and limit 20 it gives 18.
        val g = goods("1", spec = 3.0, stock = 10.0, max = 20.0)
        assertEquals(6.0, GoodsUtil.setCountWithLimits(g, 7.0, false), 0.0)
        assertEquals(9.0, GoodsUtil.setCountWithLimits(g, 30.0, false), 0.0)     // stock 10
        assertEquals("超过库存数量", lastToast())
        g.stockQty = 100.0
        assertEquals(18.0, GoodsUtil.setCountWithLimits(g, 30.0, false), 0.0)    // limit 20
        assertEquals("超过限购数量", lastToast())
        // A minimum of 5 with only 3 in stock cannot be met at all, so the count becomes 0 rather
        // than 3.
        assertEquals(0.0, GoodsUtil.setCountWithLimits(goods("2", min = 5.0, stock = 3.0), 4.0, false), 0.0)
        assertEquals("库存小于起订", lastToast())
    }

    @Test
    fun plusStartsAtTheMinimumAndMinusBelowItEmptiesTheLine() {
        // The first plus jumps from 0 to the minimum of 5, and later steps go by spec 1; the minus
        // from 5 drops to 0, not 4.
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
        // Fills the DC01 group to exactly 300 lines, each with a count of 1.
        AppState.goodsGroups["DC01"] = MutableList(300) { goods("L$it").apply { count = 1.0 } }
        val extra = goods("new")
        assertEquals(0.0, GoodsUtil.increaseCount(extra), 0.0)
        assertEquals("不能超过购物车最大条码数量:300", lastToast())
        assertFalse(AppState.goodsGroups["DC01"]!!.any { it.itemNo == "new" })
        // The cap only blocks new lines: an existing line still steps from 1 to 2.
        assertEquals(2.0, GoodsUtil.increaseCount(AppState.goodsGroups["DC01"]!![0]), 0.0)
    }

    @Test
    fun changedLinesWaitInTheCacheAndUntickedLinesStayUnticked() {
        val g = goods("1002")
        // Both changes to the same line leave a single cached row holding the latest quantity, 4.
        GoodsUtil.setCountWithLimits(g, 2.0)
        GoodsUtil.setCountWithLimits(g, 4.0)
        val cached = LitePal.findAll(UpdataGoods::class.java)
        assertEquals(listOf(4.0), cached.map { it.realQty })                      // one row per line
        assertEquals(4.0, AppState.goodsGroups["DC01"]!!.single().count, 0.0)

        // A saved `CartSelect` row for 1002 marks that line as unticked, so after loading, 1002 is
        // false and 1003, which has no row, is true.
        CartSelect().apply { setValues(g) }.save()
        val cart = """[{"sourceNo":"DC01","branchNo":"B001","sourceName":"城东配送中心","sourceType":"0","startPrice":100,
            "normalTemperature":100,"refrigeration":150,"datas":[{"itemNo":"1002","realQty":4,"orgiPrice":50},
            {"itemNo":"1003","realQty":1,"orgiPrice":28}]}]"""
        GoodsUtil.loadGoods(Gson().fromJson(cart, List::class.java))
        // Loading the server's cart empties the local change cache.
        assertTrue(LitePal.findAll(UpdataGoods::class.java).isEmpty())
        assertEquals(listOf(false, true), AppState.goodsGroups["DC01"]!!.map { it.isSelected })
    }

    private val hour = 3_600_000L
    /**
     * Builds a 10% class discount that started an hour ago and ends at `end`.
     */
    private fun promotion(id: String, cls: String, end: Long = System.currentTimeMillis() + hour) =
        """{"id":"$id","sheetNo":"S$id","filterType":"1","filterValue":"$cls","discount":0.9,
            "startDate":"${Dates.format(System.currentTimeMillis() - hour)}","endDate":"${Dates.format(end)}"}"""

    // Rule: a promotion that has ended leaves no price or discount on goods it is applied to again
    @Test
    fun anEndedDiscountLeavesNoPriceOrDiscountBehind() {
        // One shop line from DC01 and one supplier line from SP09 with type "1"; they take
        // promotions from different caches, keyed "ZK" and "RZK:SP09".
        val shopGoods = goods("1002").apply { price = 50.0; itemClsno = "01" }
        val supplierGoods = goods("S1").apply { price = 50.0; itemClsno = "01"; sourceNo = "SP09"; sourceType = "1" }
        fun load(end: Long) {
            PromotionCache.load(JSONObject("""{"ZK":[${promotion("Z1", "01", end)}]}"""))
            PromotionGoodsCache.loadSupplierGoods(JSONObject("""{"RZK:SP09":[${promotion("Z2", "01", end)}]}"""), "SP09")
            PromotionApplier.applyPromotions(shopGoods)
            PromotionApplier.applyPromotions(supplierGoods)
        }
        load(System.currentTimeMillis() + hour)
        // 50 × 0.9 = 45 for both lines.
        assertEquals(listOf(45.0, 45.0), listOf(shopGoods.promotionPrice, supplierGoods.promotionPrice))
        // Reloading with an end a minute in the past and applying again must clear the 45 and the
        // 0.9 discount, not leave them in place.
        load(System.currentTimeMillis() - 60_000L)
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0),
            listOf(shopGoods.promotionPrice, shopGoods.discount, supplierGoods.promotionPrice, supplierGoods.discount))
    }

    // Rule: a supplier's gift and quantity promotions keep every header's goods and classes
    @Test
    fun aSuppliersPromotionsUnderSeveralHeadersAllApply() {
        // Three gift headers and two quantity headers for SP09; class 01 appears under two gift
        // headers, so promotions must be merged by id, not replaced per header.
        PromotionGoodsCache.loadSupplierGoods(JSONObject("""{
            "RBG:SP09":{"1|01,02":[${promotion("B1", "01,02")}],"1|03":[${promotion("B2", "03")}],"1|01":[${promotion("B3", "01")}]},
            "RMQ:SP09":{"1|01":[${promotion("Q1", "01")}],"1|03":[${promotion("Q2", "03")}]}}"""), "SP09")
        assertEquals(setOf("B1", "B2", "B3"), PromotionGoodsCache.bgGoods["SP09"]!!.keys)
        assertEquals(setOf("Q1", "Q2"), PromotionGoodsCache.mqGoods["SP09"]!!.keys)
        fun applied(cls: String) = goods("S1").apply { itemClsno = cls; sourceNo = "SP09"; sourceType = "1" }
            .also { PromotionApplier.applyPromotions(it) }
        // Class 01 matches B1 (01,02) and B3 (01); class 02 matches only B1; class 03 matches only
        // B2.
        assertEquals(listOf(listOf("B1", "B3"), listOf("B1"), listOf("B2")),
            listOf("01", "02", "03").map { cls -> applied(cls).bgPromotionGoods.map { it.id } })
        assertEquals(listOf(listOf("Q1"), listOf("Q2")), listOf("01", "03").map { cls -> applied(cls).mqPromotionGoods.map { it.id } })
    }
}
