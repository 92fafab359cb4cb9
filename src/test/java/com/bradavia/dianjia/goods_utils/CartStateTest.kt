package com.bradavia.dianjia.goods_utils

import app.config.AppState
import app.util.DateUtils
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cart that the server returns, as the cart screens read it from AppState. */
@RunWith(RobolectricTestRunner::class)
class CartStateTest {

    @Test
    fun linesGroupBySourceAndDatedLinesStayApart() {
        val day = 86_400_000L
        val soon = DateUtils.formatMillis(System.currentTimeMillis() + day, DateUtils.millisPattern)
        val gone = DateUtils.formatMillis(System.currentTimeMillis() - day, DateUtils.millisPattern)
        val cart = """[
            {"sourceNo":"B001","branchNo":"S01","sourceName":"本仓","sourceType":"0","startPrice":0,
             "normalTemperature":100,"refrigeration":200,"datas":[
               {"itemNo":"1001","realQty":2,"orgiPrice":3.5},
               {"itemNo":"1002","realQty":1,"orgiPrice":8,"expireDate":"$soon"},
               {"itemNo":"1003","realQty":1,"orgiPrice":8,"expireDate":"$gone"}]},
            {"sourceNo":"G001","branchNo":"S01","sourceName":"供应商","sourceType":"1","startPrice":50,
             "normalTemperature":0,"refrigeration":0,"datas":[{"itemNo":"2001","realQty":3,"orgiPrice":1.2}]}]"""

        GoodsUtil.loadGoods(Gson().fromJson(cart, List::class.java))

        assertEquals(listOf("B001", "G001"), AppState.goodsGroups.keys.toList())
        val line = AppState.goodsGroups["B001"]!!.single()
        assertEquals("1001", line.itemNo)
        assertEquals(2.0, line.count, 0.0)
        assertEquals(3.5, line.price, 0.0)
        assertEquals(listOf("1002"), AppState.cartGoods.map { it.itemNo })
        assertEquals(2, GoodsUtil.countGoods())

        GoodsUtil.loadGoods(Gson().fromJson("[]", List::class.java))
        assertTrue(AppState.goodsGroups.isEmpty() && AppState.cartGoods.isEmpty())
    }
}
