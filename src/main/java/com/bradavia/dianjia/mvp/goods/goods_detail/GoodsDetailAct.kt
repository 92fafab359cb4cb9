/*
 * Shows one goods item and lets the user change its purchase count, pick child goods and toggle
 * collection. initData reads the launch bundle and either uses a passed Goods or fetches one by
 * item number, first refreshing the supplier promotion cache when a supplier is given. A
 * successful lookup ends in refreshView, which builds the count, total and tab pager from
 * currentGoods. The click handlers set up in addClick read currentGoods when tapped and change
 * counts through GoodsUtil. changeCount then compares the resolved price before and after the
 * change, redraws the totals and reports when a promotion tier is lost or regained. Collection
 * state is kept in AppState.selectedIds.
 */
package com.bradavia.dianjia.mvp.goods.goods_detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.angcyo.tablayout.DslTabLayout
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.main.MainAct

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppState
import app.goods.detail.msg.GoodsMsgFragment
import app.goods.detail.msg.GoodsPicFragment
import app.goods.list.GoodsAdapterHelper
import app.goods.list.PromotionApplier
import app.goods.list.PromotionGoodsCache
import app.goods.list.PromotionHelper
import app.popup.ConfirmDialog
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import d.f.a.a.c.s
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class GoodsDetailAct : BaseActivity() {

    /**
     * Null until initData or queryGoods sets it; every click handler and changeCount dereferences
     * it with !!, so they assume loading succeeded.
     */
    var currentGoods: Goods? = null
    val subGoods = mutableListOf<Goods>()  // 所有子商品
    /**
     * Assigned only in refreshView, so changeCount must not run before refreshView has seen a
     * non-null currentGoods.
     */
    lateinit var goodsMsgFragment: GoodsMsgFragment

    override fun getLayoutId(): Int = R.layout.act_goods_detail

    /**
     * The "bundle" extra is required. A blank itemNo means a serialized Goods was passed in, a
     * blank supplierNo means a plain item lookup, and otherwise the supplier promotions are loaded
     * before the lookup.
     */
    override fun initData(savedInstanceState: Bundle?) {
        addClick()
        val bundle = intent.getBundleExtra("bundle")!!
        val itemNo = bundle.getString("itemNo", "")
        val supplierNo = bundle.getString("supplierNo", "")
        if (StringUtil.isBlank(itemNo)) {
            currentGoods = bundle.getSerializable("goods") as Goods
            refreshView()
        } else if (StringUtil.isBlank(supplierNo)) {
            queryGoods(itemNo, supplierNo)
        } else {
            loadSupplierPromotion(itemNo, supplierNo)
        }
    }

    //先加载供货商的促销信息再查询商品, 5分钟内加载过的直接查询
    fun loadSupplierPromotion(itemNo: String, supplierNo: String) {
        // A supplier that was never loaded maps to 0, so timeUsed becomes the whole epoch time in
        // milliseconds and the promotions are always fetched.
        val lastLoadTime = PromotionGoodsCache.updateTimes[supplierNo] ?: 0L
        val timeUsed = System.currentTimeMillis() - lastLoadTime
        // 5 * 60 * 1000 = 300000 ms. A supplier loaded 120000 ms ago skips the request and goes
        // straight to queryGoods.
        if (timeUsed < 5 * 60 * 1000L) {
            queryGoods(itemNo, supplierNo)
            return
        }
        val params = ApiUrls.commonParams
        params.put("supplierNo", supplierNo)
        OpickLoader.postRequest(activity, ApiUrls.supplierAllPromotionUrl, params, object :
            BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    // The response data is passed through Gson into a JSONObject so that
                    // PromotionGoodsCache can read it together with the supplier number.
                    PromotionGoodsCache.loadSupplierGoods(data, supplierNo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The goods query runs even when the promotion JSON fails to parse, so the item
                // still shows, only without the cached promotions.
                queryGoods(itemNo, supplierNo)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                // Request failures do not block the page either: the goods are queried anyway.
                queryGoods(itemNo, supplierNo)
            }

            override fun onServerError(baseBean: BaseBean) {
                queryGoods(itemNo, supplierNo)
            }
        })
    }

    //商品数量发生变化就调用这个方法刷新价格和数量
    fun changeCount(originPrice: Double) {
        // Expects the count to be changed already and originPrice to be the unit price resolved
        // before that change.
        val tvCount = findViewById<TextView>(R.id.tv_count)
        // Weighed goods (measureFlag "1") show the full decimal, such as 1.5. Other goods are
        // truncated by toInt, so 3.0 shows as "3".
        val countText = if (currentGoods!!.measureFlag == "1") {
            //称重商品显示小数
            currentGoods!!.count.toString()
        } else {
            //如果是数量就显示整数
            currentGoods!!.count.toInt().toString()
        }
        tvCount.text = countText
        val tvMoney = findViewById<TextView>(R.id.tv_money)
        // The total is the unit price from PromotionHelper times the count; a unit price of 12.5
        // with count 3 shows 37.5 through formatDouble.
        val price = PromotionHelper.resolvePrice(currentGoods!!) * currentGoods!!.count
        tvMoney.text = NumberUtils.formatDouble(price)
        val currentPrice = PromotionHelper.resolvePrice(currentGoods!!)
        // A changed unit price means the new count moved the item across a promotion limit, so the
        // price section of the info fragment is redrawn.
        if (originPrice != currentPrice) {
            goodsMsgFragment.showPrice()
            // Example: originPrice 8 equals msPromotionPrice with msLimitedQty 2, and count goes
            // from 2 to 3. If the price now resolves to promotionPrice 9 with limitedQty 5, then 2
            // > 5 is false, so a dialog says the seckill limit of 2 was exceeded. When the
            // condition holds, s.e gets the restore text and msg stays empty, so no dialog opens.
            val msg = if (originPrice == currentGoods!!.msPromotionPrice) {
                //原价是秒杀价时,现价不同就是失去了秒杀价
                if (currentPrice == currentGoods!!.promotionPrice && currentGoods!!.msLimitedQty > currentGoods!!.limitedQty) {
                    //如果特价限购比秒杀限购更多, 要提示
                    s.e("该商品已恢复特价，限购数量${currentGoods!!.limitedQty.toInt()}")
                    ""
                } else {
                    "购买数量超过了秒杀限购数量${currentGoods!!.msLimitedQty.toInt()},下单不再享受秒杀特价"
                }
            } else if (originPrice == currentGoods!!.promotionPrice) {
                // Mirrors the seckill branch with the two tiers swapped, starting from the special
                // price.
                if (currentPrice == currentGoods!!.msPromotionPrice && currentGoods!!.limitedQty > currentGoods!!.msLimitedQty) {
                    s.e("该商品已恢复秒杀价，限购数量${currentGoods!!.msLimitedQty.toInt()}")
                    ""
                } else {
                    "购买数量超过了特价限购数量${currentGoods!!.limitedQty.toInt()},下单不再享受特价"
                }
            } else {
                // Starting from the regular price, reaching either promotion price only calls s.e.
                // Every other change leaves msg empty, so only the price redraw happens.
                if (originPrice == currentGoods!!.price) {
                    if (currentPrice == currentGoods!!.msPromotionPrice) {
                        s.e("该商品已恢复秒杀价，限购数量${currentGoods!!.msLimitedQty.toInt()}")
                    } else if (currentPrice == currentGoods!!.promotionPrice) {
                        s.e("该商品已恢复特价，限购数量${currentGoods!!.limitedQty.toInt()}")
                    }
                }
                ""
            }
            // A dialog appears only when a tier was lost; regained tiers produce an empty msg.
            if (!StringUtil.isBlank(msg)) {
                ConfirmDialog(activity).showSimple(msg, "我知道了", true)
            }
        }
    }

    /**
     * Lists the child goods of a specType "2" item in a bottom SelectPopup so one can be picked.
     * The loading indicator is hidden in all three callbacks.
     */
    fun querySubGoods() {
        showLoading("正在查询...")
        // Cleared before the request so that repeated taps do not pile up children from earlier
        // queries.
        subGoods.clear()
        val params = ApiUrls.commonParams
        params.put("parentItemNo", currentGoods!!.itemNo)
        params.put("pageIndex", "1")
        // Asks for one page of up to 2000 children, with no further paging.
        params.put("pageSize", 2000.toString())
        OpickLoader.postRequest(activity, ApiUrls.itemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                hideLoading()
                try {
                    val json = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val jArray = json.getJSONArray("itemData")
                    for (i in 0 until jArray.length()) {
                        val jObj = jArray.getJSONObject(i)
                        val goods = OpickLoader.getGson().fromJson(jObj.toString(), Goods::class.java)
                        //跳过状态不符的商品
                        if ("0" == goods.status
                            || "0" == goods.shopStewardDisplay
                            || "0" != goods.pubStatus
                        ) continue
                        // Children take the parent's source number and type, so their counts and
                        // promotions resolve against the same source.
                        goods.sourceNo = currentGoods!!.sourceNo
                        goods.sourceType = currentGoods!!.sourceType
                        GoodsUtil.normalizeGoods(goods)
                        subGoods.add(goods)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Parse errors are caught above, so children parsed before a failure are still
                // shown; no children at all means no popup.
                if (CollectionUtils.isEmptyList(subGoods)) {
                    s.c("未找到子商品")
                    return
                }
                //子商品按serialNo排序, 没有serialNo的排在最后
                if (subGoods.size > 1) {
                    subGoods.sortWith(SerialNoComparator())
                }
                // Promotions are applied after sorting, and the sorted list is what the adapter
                // receives.
                PromotionApplier.applyPromotionsToList(subGoods)
                val adapter = GoodsAdapterHelper.createAdapter(activity, 1)
                adapter.v0(subGoods)
                val bottomPopup =
                    SelectPopup<Goods>(activity, CancelListener())
                bottomPopup.show2(
                    currentGoods!!.itemName,
                    adapter,
                    true
                )
            }

            override fun onFailure(code: Int, errorMeg: String) {
                hideLoading()
                s.b(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                hideLoading()
                s.c(baseBean.msg)
            }
        })
    }

    /**
     * Searches by item number and keeps only the first result. The supplier item URL is used when
     * supplierNo is given.
     */
    fun queryGoods(itemNo: String, supplierNo: String) {
        val params = ApiUrls.commonParams
        params.put("searchItemNos", itemNo)
        params.put("pageIndex", "1")
        params.put("pageSize", 2000.toString())
        //有供货商编号就查供货商的商品, 否则正常查
        val url =
            if (StringUtil.isBlank(supplierNo))
                ApiUrls.itemSearchUrl
            else
                ApiUrls.supplierItemSearchUrl
        OpickLoader.postRequest(activity, url, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val json = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val jArray = json.getJSONArray("itemData")
                    if (jArray.length() > 0) {
                        val jObj = jArray.getJSONObject(0)
                        val goods = OpickLoader.getGson().fromJson(jObj.toString(), Goods::class.java)
                        if (StringUtil.isBlank(supplierNo)) {
                            // A store item is kept only if status and shopStewardDisplay are not
                            // "0" and pubStatus is "0"; otherwise currentGoods stays as it was.
                            if ("0" != goods.status
                                && "0" != goods.shopStewardDisplay
                                && "0" == goods.pubStatus
                            ) {
                                //无供货商时, 来源取门店编号
                                goods.sourceNo = AppState.admin.dbBranchNo
                                // Source type "0" marks store goods; refreshView shows the collect
                                // icon only for this type.
                                goods.sourceType = "0"
                                GoodsUtil.normalizeGoods(goods)
                                // Items with specType "2" get no promotions here; their children
                                // get them in querySubGoods.
                                if (goods.specType != "2") {
                                    PromotionApplier.applyPromotions(goods)
                                }
                                currentGoods = goods
                            }
                        } else if ("1" == goods.status) {
                            //供货商商品
                            goods.sourceNo = supplierNo
                            goods.sourceType = "1"
                            PromotionApplier.applyPromotions(
                                goods
                            )
                            GoodsUtil.normalizeGoods(goods)
                            currentGoods = goods
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs even after a parse error or a rejected item, so a null currentGoods reaches
                // refreshView's error dialog.
                refreshView()
            }

            // On failure refreshView is not called, so the page stays unbuilt apart from the error
            // text.
            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
            }
        })
    }

    /**
     * Runs before any goods are loaded; the handlers only read currentGoods when tapped.
     */
    fun addClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_collect).setOnClickListener {
            toggleCollect()
        }
        findViewById<ImageView>(R.id.iv_plus).setOnClickListener {
            // Items with specType "2" have no count of their own; tapping plus, minus or the count
            // opens the child picker.
            if (currentGoods!!.specType == "2") {
                querySubGoods()
            } else {
                // The price is captured before increaseCount so changeCount can tell whether the
                // new count crossed a promotion limit.
                val originPrice = PromotionHelper.resolvePrice(currentGoods!!)
                val origin = currentGoods!!.count
                val current = GoodsUtil.increaseCount(currentGoods!!)
                // The helper returns the resulting count, which can equal the old one at a limit,
                // and then nothing is redrawn.
                if (origin != current) {
                    changeCount(originPrice)
                }
            }
        }
        findViewById<ImageView>(R.id.iv_minus).setOnClickListener {
            if (currentGoods!!.specType == "2") {
                querySubGoods()
            } else {
                val originPrice = PromotionHelper.resolvePrice(currentGoods!!)
                val origin = currentGoods!!.count
                val current = GoodsUtil.decreaseCount(currentGoods!!)
                if (origin != current) {
                    changeCount(originPrice)
                }
            }
        }
        findViewById<TextView>(R.id.tv_count).setOnClickListener {
            if (currentGoods!!.specType == "2") {
                querySubGoods()
            } else {
                val popup = InputPopup(activity, object : InputPopup.InputCallback {
                    override fun onInput(text: String, position: Int) {
                        val originPrice = PromotionHelper.resolvePrice(currentGoods!!)
                        // The typed text is parsed and then clamped by setCountWithLimits, so the
                        // stored count may differ from what was typed.
                        val inputCount = NumberUtils.parseScaledDouble(text)
                        val origin = currentGoods!!.count
                        val current = GoodsUtil.setCountWithLimits(currentGoods!!, inputCount)
                        if (origin != current) {
                            changeCount(originPrice)
                        }
                    }
                })
                // Weighed goods open the input with type 2 and a decimal starting value, other
                // goods with type 1 and an integer.
                val type = if (currentGoods!!.measureFlag == "1") 2 else 1
                val useCount = if (currentGoods!!.measureFlag == "1") {
                    //称重商品显示小数
                    currentGoods!!.count.toString()
                } else {
                    //如果是数量就显示整数
                    currentGoods!!.count.toInt().toString()
                }
                popup.show("请输入购买数量", type, useCount)
            }
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            openActivity(MainAct::class.java)
            // After opening MainAct, the "to_cart" string is posted on the default EventBus for
            // whatever subscribes to it.
            EventBus.getDefault().post("to_cart")
        }
    }

    fun refreshView() {
        // With no goods, the dialog button finishes the activity.
        if (currentGoods == null) {
            ConfirmDialog(activity) {
                finish()
            }.showSimple("商品查询错误", "返回上一步")
            return
        }
        // The count is synced from its source before being shown, so the page opens with the
        // amount already chosen.
        GoodsUtil.syncCountFromSource(currentGoods!!)
        // Only store goods (sourceType "0") can be collected; for other sources the icon is
        // hidden.
        if (currentGoods!!.sourceType == "0") {
            val hasCollected = AppState.selectedIds.contains(currentGoods!!.itemNo)
            if (hasCollected) {
                findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_on)
            } else {
                findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_off)
            }
        } else {
            findViewById<ImageView>(R.id.iv_collect).visibility = View.GONE
        }
        val tvCount = findViewById<TextView>(R.id.tv_count)
        val countText = if (currentGoods!!.measureFlag == "1") {
            currentGoods!!.count.toString()
        } else {
            currentGoods!!.count.toInt().toString()
        }
        tvCount.text = countText
        val tvMoney = findViewById<TextView>(R.id.tv_money)
        val price = PromotionHelper.resolvePrice(currentGoods!!) * currentGoods!!.count
        tvMoney.text = NumberUtils.formatDouble(price)
        // A new fragment and adapter are built on every call, and goodsMsgFragment always points
        // at the current info page.
        goodsMsgFragment = GoodsMsgFragment()
        val frgList = mutableListOf(
            goodsMsgFragment,
            GoodsPicFragment()
        )
        val viewPager: ViewPager = findViewById(R.id.vp_detail)
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, 0) {
            override fun getItem(i: Int) = frgList[i]
            override fun getCount(): Int = frgList.size
            override fun getPageTitle(position: Int): CharSequence?  = if (position == 0) "商品信息" else "图文详情"
        }
        d.b.a.l.a.c.a(viewPager, findViewById<DslTabLayout>(R.id.tab_layout))
        // Count controls are hidden when fillState is "1" or stock is below the minimum supply;
        // stock 3 with minSupplyQty 5 hides them and shows tv_state.
        if (currentGoods!!.fillState == "1" || currentGoods!!.stockQty < currentGoods!!.minSupplyQty) {
            findViewById<LinearLayout>(R.id.ll_changeCount).visibility = View.GONE
            findViewById<TextView>(R.id.tv_state).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_changeCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_state).visibility = View.GONE
        }
    }

    fun toggleCollect() {
        MobclickAgent.onEvent(activity, "collect")
        val params = ApiUrls.commonParams
        params.put("itemNo", currentGoods!!.itemNo)
        // The target status is decided before the request: "0" removes an item already collected
        // and "1" adds it. The callback reuses this captured value.
        val status: String = if (AppState.selectedIds.contains(currentGoods!!.itemNo)) "0" else "1"
        params.put("status", status)
        OpickLoader.postRequest(activity, ApiUrls.supplyCollectUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // The local set and icon change only after the server confirms, so a failed
                // request leaves both as they were.
                when (status) {
                    "1" -> {
                        AppState.selectedIds.add(currentGoods!!.itemNo)
                        findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_on)
                    }
                    "0" -> {
                        AppState.selectedIds.remove(currentGoods!!.itemNo)
                        findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_off)
                    }
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // On leaving, the "count_cart" string is posted on the default EventBus.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to the page re-syncs the count and total without rebuilding the pager. This is
        // skipped when no goods were loaded.
        if (currentGoods == null) return
        GoodsUtil.syncCountFromSource(currentGoods!!)
        val tvCount = findViewById<TextView>(R.id.tv_count)
        val countText = if (currentGoods!!.measureFlag == "1") {
            currentGoods!!.count.toString()
        } else {
            currentGoods!!.count.toInt().toString()
        }
        tvCount.text = countText
        val tvMoney = findViewById<TextView>(R.id.tv_money)
        val price = PromotionHelper.resolvePrice(currentGoods!!) * currentGoods!!.count
        tvMoney.text = NumberUtils.formatDouble(price)
    }

}
