package com.bradavia.dianjia.jobs

import android.Manifest.permission.CAMERA
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.bradavia.dianjia.AppDriver
import app.home.fragment.HomeFragment
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_pool.GoodsPoolAct
import com.bradavia.dianjia.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import com.bradavia.dianjia.mvp.home.activity.ActivityAct
import com.bradavia.dianjia.mvp.home.activity_supplier.ActivitySupplierAct
import com.bradavia.dianjia.mvp.home.bind.BindAct
import com.bradavia.dianjia.mvp.home.ofen.OfenBuyAct
import com.bradavia.dianjia.mvp.home.seckill.SeckillOriginAct
import com.bradavia.dianjia.mvp.home.special.SpecialAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.batch.BatchAct
import com.bradavia.dianjia.mvp.mine.collect.CollectAct
import com.huawei.hms.hmsscankit.ScanUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import server.BackendStandIn
import server.Dates
import server.obj
import server.s

/** Goods jobs: lists, search, detail, promotions, favourites and batches, as a shop owner uses them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp") // tall enough for whole lists
class GoodsTest {
    private val server = BackendStandIn.start()
    private val app = AppDriver()

    @After
    fun stop() = server.stop()

    /** The app's start with a remembered login (WelcomeAct logs in again and opens MainAct). */
    private fun start() {
        app.pointAt(server.baseUrl)
        app.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit()
            .putString("username", "13800000001").putString("pass", "shop888").putBoolean("loginState", true).commit()
        app.launchApp()
        app.run(4000)
    }

    private fun all(text: String, root: View = app.current!!.window.decorView, out: MutableList<View> = ArrayList()): List<View> {
        if (root.visibility != View.VISIBLE) return out
        if (root is TextView && root.text.toString() == text) out.add(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) all(text, root.getChildAt(i), out)
        return out
    }

    /** Taps the [n]th view showing [text] (or the nearest ancestor that takes the tap). */
    private fun tap(text: String, n: Int = 0) {
        var v: View? = all(text).getOrNull(n) ?: error("no $text in ${app.texts()}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        app.run()
    }

    private fun tapId(id: Int) {
        app.current!!.findViewById<View>(id).performClick()
        app.run()
    }

    /** Taps the view [id] in the list row that shows [name]. */
    private fun tapInRow(name: String, id: Int) {
        var row: View = all(name).firstOrNull() ?: error("no $name in ${app.texts()}")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(id).performClick()
        app.run()
    }

    private fun texts() = app.texts()

    /** The home page's script bridge, as the page calls it. */
    private fun bridge() = shadowOf((app.current as MainAct).homeFragment!!.requireView().findViewById<WebView>(R.id.webView))
        .getJavascriptInterface("jsObj") as HomeFragment.JsBridge

    private fun cart(itemNo: String) = server.store.table("cart").firstOrNull { it.s("branchNo") == "B001" && it.s("itemNo") == itemNo }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    // A class of the category tree, sorted by price both ways; adding from the list reaches the server's cart
    @Test
    fun classGoodsSortedByPriceAndAddedToCart() {
        start()
        tapId(R.id.ll_goods)
        assertTrue(texts().containsAll(listOf("鲜果直供    起送价:200", "精品红富士苹果", "25.0"))) // a supplier's class first
        tap("酒水饮料")
        tap("价格")
        val names = texts().filter { it in listOf("雪碧 330ml", "可口可乐 330ml", "饮料组合装") }
        assertEquals(listOf("雪碧 330ml", "可口可乐 330ml", "饮料组合装"), names)
        tap("价格")
        assertEquals(listOf("饮料组合装", "可口可乐 330ml", "雪碧 330ml"), texts().filter { it in names })
        tapInRow("雪碧 330ml", R.id.iv_plus)
        tapInRow("雪碧 330ml", R.id.iv_plus)
        tapId(R.id.ll_home)
        assertEquals("4", cart("1002")!!.s("realQty")) // two were in the cart already
    }

    // Without an answer from the server the goods tab says it found no classes
    @Test
    fun classesUnreachable() {
        start()
        server.stop()
        tapId(R.id.ll_goods)
        assertTrue(texts().contains("未找到类别信息"))
    }

    // Rule: the brand filter keeps the chosen brands; "其它" keeps the goods without a brand, once each
    @Test
    fun brandFilter() {
        start()
        tapId(R.id.ll_goods)
        tap("粮油调味")
        tap("品牌")
        tap("其它")
        tap("确定")
        assertEquals(1, all("散装东北大米").size)
        assertTrue(all("金龙鱼调和油 5L").isEmpty())
    }

    // Suppliers, filtered by the class tapped
    @Test
    fun suppliersByClass() {
        start()
        tapId(R.id.ll_supplier)
        assertTrue(texts().containsAll(listOf("鲜果直供", "日化批发")))
        tap("日化百货")
        assertTrue(all("鲜果直供").isEmpty())
        assertEquals(1, all("日化批发").size)
    }

    // A supplier of the list opens its page with its classes and discounted goods
    @Test
    fun supplierPage() {
        start()
        tapId(R.id.ll_supplier)
        tap("日化批发")
        assertTrue(app.current is SupplierAct)
        assertTrue(texts().containsAll(listOf("洗护用品", "洗衣液 3kg", "83.6", "九五折")))
        tapInRow("洗衣液 3kg", R.id.iv_plus)
        val bar = app.current!!.findViewById<View>(R.id.tv_toCart).parent as View
        assertEquals("1", bar.findViewById<TextView>(R.id.tv_count).text.toString())
    }

    // A hot word searches the DC's goods, the keyword goes to the history; a brand search; an empty search is refused
    @Test
    fun searchByHotWordBrandAndHistory() {
        start()
        tapId(R.id.ll_goods)
        tap("搜索商品")
        assertTrue(app.current is SearchGoodsAct)
        tap("可乐")
        assertTrue(texts().containsAll(listOf("城东配送中心", "可口可乐 330ml")))
        app.current!!.findViewById<EditText>(R.id.et_search).setText("")
        app.run()
        assertEquals(listOf("可乐", "可乐"), texts().filter { it == "可乐" }) // history and hot word
        tap("品牌")
        app.current!!.findViewById<EditText>(R.id.et_search).setText("农夫")
        tap("搜索")
        assertTrue(texts().containsAll(listOf("农夫山泉 550ml", "农夫山泉 1.5L")))
        app.current!!.findViewById<EditText>(R.id.et_search).setText("  ")
        tap("搜索")
        assertEquals("请输入查询内容", toast())
    }

    // Rule: a search that finds nothing stays out of the history
    @Test
    fun searchWithoutResultKeepsNoHistory() {
        start()
        tapId(R.id.ll_goods)
        tap("搜索商品")
        val field = app.current!!.findViewById<EditText>(R.id.et_search)
        field.setText("火星土豆")
        tap("搜索")
        assertTrue(all("城东配送中心").isEmpty())
        field.setText("")
        app.run()
        assertTrue(all("火星土豆").isEmpty())
    }

    // Typing shows name suggestions from the goods-name dictionary; a supplier's goods come in their own group
    @Test
    fun searchSuggestionsAndSupplierGroups() {
        start()
        tapId(R.id.ll_goods)
        tap("搜索商品")
        app.current!!.findViewById<EditText>(R.id.et_search).setText("饼")
        app.run()
        tap("康师傅3+2夹心饼干")
        assertTrue(texts().contains("买赠"))
        app.current!!.findViewById<EditText>(R.id.et_search).setText("苹果")
        tap("搜索")
        assertTrue(texts().containsAll(listOf("鲜果直供", "精品红富士苹果", "25.0")))
        tap("去凑单 >")
        assertTrue(app.current is SupplierAct)
        assertTrue(texts().containsAll(listOf("鲜果直供", "海南香蕉")))
    }

    // A scanned barcode is searched; with price tags on, the third part of a tag's code is the barcode
    @Test
    fun searchByScannedBarcodeAndPriceTag() {
        start()
        tapId(R.id.ll_goods)
        tap("搜索商品")
        shadowOf(app.context as Application).grantPermissions(CAMERA)
        ScanUtil.codes.add("6900000001003")
        tapId(R.id.iv_scan)
        assertTrue(texts().contains("农夫山泉 550ml"))
        app.context.getSharedPreferences("dgj", Context.MODE_PRIVATE).edit().putBoolean("priceTag", true).commit()
        ScanUtil.codes.add("12o34o6900000001002o9")
        tapId(R.id.iv_scan)
        assertEquals("6900000001002", app.current!!.findViewById<EditText>(R.id.et_search).text.toString())
        assertTrue(texts().contains("雪碧 330ml"))
    }

    // The detail of a listed goods: promotion tiers, sales, favourite stored on the server, the web detail page
    @Test
    fun goodsDetailWithSalesFavouriteAndWebPage() {
        start()
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("可口可乐 330ml", R.id.iv_pic)
        assertTrue(app.current is GoodsDetailAct)
        assertTrue(texts().containsAll(listOf("限时秒杀", "类别满减", "购买满1箱可获得2.0积分，赶快下单吧！", "秒杀限购", "1286")))
        tapId(R.id.iv_plus)
        assertEquals("45.00", app.current!!.findViewById<TextView>(R.id.tv_money).text.toString())
        tapId(R.id.iv_collect) // a favourite already: taken off
        assertTrue(server.store.table("favorites").none { it.s("itemNo") == "1001" })
        tapId(R.id.iv_collect)
        assertTrue(server.store.table("favorites").any { it.s("branchNo") == "B001" && it.s("itemNo") == "1001" })
        tap("图文详情")
        val page = shadowOf(app.current!!.findViewById<WebView>(R.id.wv_pic)).lastLoadedUrl
        assertTrue(page, page.contains("supplyapp/b2bGoodsDetails/index.html") && page.contains("itemNo=1001"))
    }

    // A whole-shop gift promotion lists each tier with its gifts
    @Test
    fun giftPromotionTiers() {
        start()
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("可口可乐 330ml", R.id.iv_pic)
        tap("详情 >")
        val rows = listOf("购买满500.0元送赠品：", "定制围裙", "1", "件", "购买满1000.0元送赠品：", "定制冰箱贴", "2", "个")
        assertEquals(rows, texts().takeLast(rows.size))
    }

    // Rule: a gift promotion past its end date is no longer offered
    @Test
    fun anEndedGiftPromotionIsNotOffered() {
        server.store.table("promotions").filter { it["sheetNo"] == "BF0001" }
            .forEach { it["endDate"] = Dates.format(System.currentTimeMillis() - 3_600_000L) }
        start()
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("可口可乐 330ml", R.id.iv_pic)
        assertTrue(texts().contains("类别满减"))
        assertFalse(texts().contains("全场满赠"))
    }

    // Rule: buying more than the seckill limit loses the seckill price, and the user is told
    @Test
    fun overSeckillLimitLosesThePrice() {
        start()
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("可口可乐 330ml", R.id.tv_count)
        val input = app.current!!.findViewById<EditText>(R.id.et_text)
        input.setText("6")
        var popup = input as View
        while (popup.findViewById<View>(R.id.tv_sure) == null) popup = popup.parent as View
        popup.findViewById<View>(R.id.tv_sure).performClick()
        app.run()
        assertTrue(texts().any { it.contains("购买数量超过了秒杀限购数量5") })
        assertTrue(texts().contains("52.0"))
    }

    // A bundle of the class opens its own detail with its parts; two go to the cart
    @Test
    fun bundleDetail() {
        start()
        val main = app.current!!
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("饮料组合装", R.id.iv_pic)
        assertTrue(app.current is BDGoodsDetailAct)
        assertTrue(texts().containsAll(listOf("饮料组合装", "可口可乐 330ml", "75.0")))
        tapId(R.id.iv_plus)
        tapId(R.id.iv_plus)
        // the covered main screen has saved its state, as on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, Bundle())
        tapId(R.id.tv_toCart)
        assertTrue(app.current is MainAct && texts().containsAll(listOf("饮料组合装", "去结算")))
        assertEquals("2", cart("Z001")?.s("realQty"))
    }

    // A promotion's detail lists its tiers; "all goods" opens the pool of its classes
    @Test
    fun promotionGoodsPool() {
        start()
        tapId(R.id.ll_goods)
        tap("酒水饮料")
        tapInRow("可口可乐 330ml", R.id.iv_pic)
        tap("详情 >", 1)
        assertTrue(texts().containsAll(listOf("买满300.0元减20.0元", "买满600.0元减50.0元")))
        tap("活动商品 >")
        assertTrue(app.current is GoodsPoolAct)
        assertTrue(texts().containsAll(listOf("可口可乐 330ml", "雪碧 330ml", "农夫山泉 550ml", "农夫山泉 1.5L", "补货中")))
        assertTrue(all("营业员提货专用水").isEmpty()) // not shown to shop owners
    }

    // A multi-spec goods offers its specs; the chosen spec goes to the cart
    @Test
    fun pickASpec() {
        start()
        tapId(R.id.ll_goods)
        tap("休闲食品")
        tap("膨化食品")
        tapInRow("乐事薯片", R.id.iv_plus)
        assertTrue(texts().containsAll(listOf("乐事薯片 原味", "乐事薯片 黄瓜味")))
        tapInRow("乐事薯片 黄瓜味", R.id.iv_plus)
        tap("确定")
        tapId(R.id.ll_home)
        assertEquals("1", cart("2002-2")!!.s("realQty"))
    }

    // The home page's activity link lists its goods
    @Test
    fun activityGoods() {
        start()
        bridge().toActivity(3, "1001,2001", "夏日活动")
        app.run()
        assertTrue(app.current is ActivityAct)
        assertTrue(texts().containsAll(listOf("夏日活动", "可口可乐 330ml", "奥利奥饼干 家庭装")))
    }

    // A supplier's activity shows only the listed goods of that supplier
    @Test
    fun supplierActivityGoods() {
        start()
        bridge().toActivity(10, "S1001", "鲜果活动", "SP01")
        app.run()
        assertTrue(app.current is ActivitySupplierAct)
        assertTrue(texts().containsAll(listOf("鲜果活动", "精品红富士苹果")))
        assertTrue(all("海南香蕉").isEmpty())
    }

    // A bundle promotion shows its bundle goods
    @Test
    fun bundlePromotionGoods() {
        start()
        bridge().toActivity(8, "BD0001", "")
        app.run()
        assertTrue(app.current is BindAct)
        assertTrue(texts().containsAll(listOf("组合商品", "饮料组合装")))
    }

    // Often-bought goods from the goods tab
    @Test
    fun oftenBought() {
        start()
        tapId(R.id.ll_goods)
        tap("常购")
        assertTrue(app.current is OfenBuyAct)
        assertTrue(texts().containsAll(listOf("可口可乐 330ml", "农夫山泉 550ml", "奥利奥饼干 家庭装")))
    }

    // First-order specials at their special price
    @Test
    fun firstOrderSpecials() {
        start()
        bridge().toActivity(1, "3", "")
        app.run()
        assertTrue(app.current is SpecialAct)
        assertTrue(texts().containsAll(listOf("首单特价", "奥利奥饼干 家庭装", "79.0")))
    }

    // The running seckill session with its countdown, then the next session
    @Test
    fun seckillSessions() {
        start()
        bridge().toActivity(9, "", "")
        app.run()
        assertTrue(app.current is SeckillOriginAct)
        assertTrue(texts().containsAll(listOf("正在进行", "距离本场结束", "可口可乐 330ml")))
        tapId(R.id.ivNext)
        assertTrue(texts().toString(), texts().contains("农夫山泉 550ml"))
    }

    // Favourites from the mine tab; goods being restocked come last
    @Test
    fun favourites() {
        server.store.table("favorites").add(0, obj("branchNo" to "B001", "itemNo" to "1004"))
        start()
        tapId(R.id.ll_mine)
        tapId(R.id.ll_collect)
        assertTrue(app.current is CollectAct)
        val names = listOf("可口可乐 330ml", "奥利奥饼干 家庭装", "农夫山泉 1.5L")
        assertEquals(names, texts().filter { it in names })
    }

    // Batches of a found goods; a name that finds nothing is told
    @Test
    fun batches() {
        start()
        tapId(R.id.ll_mine)
        tapId(R.id.ll_batch)
        assertTrue(app.current is BatchAct)
        val field = app.current!!.findViewById<EditText>(R.id.et_content)
        field.setText("没有的东西")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        app.run()
        assertEquals("未找到商品信息", toast())
        field.setText("可口可乐")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        app.run()
        assertTrue(texts().containsAll(listOf("PI0001", "PI0002")))
        assertEquals(4, texts().count { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) })   // production and expiry dates
    }
}
