/*
 * Runs a goods search as a chain of requests and merges the results into groups for a search
 * screen. searchItems first matches cached promotion goods locally, then queries the branch item
 * search; every outcome of that request calls loadSupplierGoods, whose every outcome calls
 * fetchSupplierStock, which ends in buildGroups. The three lists are shared state: they are filled
 * step by step and read at the end. A view must be attached before the chain starts and whenever a
 * callback fires, because each step dereferences it with !!.
 */
package com.bradavia.dianjia.mvp.goods.search_goods

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppState
import app.goods.list.PromotionApplier
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import app.mvp.base.BasePresenter
import app.cart.search.GroupListener as SearchGoodsView
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.SearchHistory
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Presenter that holds the search results between the chained network callbacks and hands the
 * finished groups to the attached view.
 */
class SearchGoodsPresenter(var activity: RxAppCompatActivity) :
    BasePresenter<SearchGoodsView>() {
    /**
     * Branch goods: local cache matches followed by accepted server results, cleared at the start
     * of each searchItems call.
     */
    val itemGoods: MutableList<Goods> = ArrayList()
    /**
     * Supplier goods from the supplier search, cleared at the start of each loadSupplierGoods call
     * and sorted in place by buildGroups.
     */
    val supplierGoods: MutableList<Goods> = ArrayList()
    /**
     * Rebuilt from scratch on each buildGroups call; the same list instance is passed to the view.
     */
    val goodsGroups: MutableList<GoodsGroup> = ArrayList()

    /**
     * Final step of the chain; it turns the two result lists into groups, records the keyword when
     * anything was found, and notifies the view.
     */
    fun buildGroups(keyword: String) {
        goodsGroups.clear()
        if (!CollectionUtils.isEmptyList(itemGoods) || !CollectionUtils.isEmptyList(supplierGoods)) {
            // Deleting matching rows before saving keeps at most one history row per keyword for
            // search type "1".
            LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", keyword, "1")
            SearchHistory().apply {
                this.keyword = keyword
                this.searchType = "1"
                save()
            }
        }
        if (!CollectionUtils.isEmptyList(itemGoods)) {
            // Goods with stockType "0" form the normal group; every other value, null included,
            // falls into the group built below.
            val normalList = itemGoods.filter { it.stockType == "0" } as MutableList<Goods>
            if (!CollectionUtils.isEmptyList(normalList)) {
                GoodsGroup().apply {
                    sourceName = AppState.getAdmin().dbBranchName
                    sourceNo = AppState.getAdmin().dbBranchNo
                    goodsType = "0"
                    // The group's startMoney comes from the app-wide setting for this stock kind,
                    // not from any goods item.
                    startMoney = NumberUtils.parseScaledDouble(AppState.getCommonSetting().getNormal())
                    goodsList = normalList
                    goodsGroups.add(this)
                }
            }
            val iceList = itemGoods.filter { it.stockType != "0" } as MutableList<Goods>
            if (!CollectionUtils.isEmptyList(iceList)) {
                GoodsGroup().apply {
                    sourceName = AppState.getAdmin().dbBranchName
                    sourceNo = AppState.getAdmin().dbBranchNo
                    goodsType = "1"
                    startMoney = NumberUtils.parseScaledDouble(AppState.getCommonSetting().getRefrigeration())
                    goodsList = iceList
                    goodsGroups.add(this)
                }
            }
        }
        if (!CollectionUtils.isEmptyList(supplierGoods)) {
            // Promotions are applied before sorting so that PromotionComparator sees the current
            // promotion numbers.
            PromotionApplier.applyPromotionsToList(supplierGoods)
            if (supplierGoods.size > 1) {
                // The sorts are stable, so the later stock sort becomes the primary key and
                // promotion order is kept within each stock state. Example: [no promo in stock,
                // promo short, promo in stock] ends as [promo in stock, no promo in stock, promo
                // short].
                supplierGoods.sortWith(PromotionComparator())
            }
            if (supplierGoods.size > 1) {
                supplierGoods.sortWith(StockComparator())
            }
            // One group per supplier, in order of first appearance
            val supplierMap = supplierGoods.groupBy { it.sourceNo }
            for (entry in supplierMap) {
                GoodsGroup().apply {
                    sourceName = entry.value.first().sourceName
                    sourceNo = entry.key
                    // Uses the first item's supcustLimit as the supplier group's threshold, which
                    // assumes all of a supplier's goods carry the same limit.
                    startMoney = entry.value.first().supcustLimit
                    goodsType = "2"
                    goodsList = entry.value as MutableList<Goods>
                    goodsGroups.add(this)
                }
            }
        }
        // onGroupsLoaded runs before onDataCleared.
        view!!.onGroupsLoaded(goodsGroups)
        view!!.onDataCleared()
    }

    /**
     * Starts the search chain. A type of 1 sends the keyword as a brand name; any other value
     * sends it as a general condition.
     */
    fun searchItems(keyword: String, type: Int) {
        // A blank keyword stops here, so nothing is cleared, requested or grouped.
        if (StringUtil.isBlank(keyword)) {
            s.h("请输入查询内容")
            return
        }
        itemGoods.clear()
        // Tells the view immediately that the branch list has been emptied, before any results
        // arrive.
        view!!.onDataChanged()
        // A cached item matches on an exact item number or sub number, or on any name that
        // contains the keyword. These matches sit ahead of the server results in itemGoods.
        val list = PromotionCache.bdGoods.filter {
            it.getItemNo() == keyword || it.getItemSubno() == keyword || it.getItemName().contains(keyword)
        }
        if (!CollectionUtils.isEmptyList(list)) {
            itemGoods.addAll(list)
        }
        val urls = ApiUrls
        val commonParams = urls.getCommonParams()
        if (type == 1) {
            commonParams["brandName"] = keyword
        } else {
            commonParams["condition"] = keyword
        }
        commonParams["pageIndex"] = "1"
        // Only the first page of up to 2000 rows is requested, so results beyond that are not
        // loaded.
        commonParams["pageSize"] = 2000.toString()
        OpickLoader.request(activity,
            urls.itemSearchUrl,
            commonParams,
            object : BaseObserver() {
                // A failed branch search still continues to the supplier search, so the screen is
                // built from whatever is available.
                override fun onFailure(code: Int, errorMeg: String) {
                    loadSupplierGoods(keyword)
                }

                override fun onServerError(baseBean: BaseBean) {
                    loadSupplierGoods(keyword)
                }

                override fun onSuccess(baseBean: BaseBean) {
                    try {
                        // The response data is serialized back to JSON with Gson so that its
                        // itemData array can be read with org.json.
                        val data = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                        val jsonArray = data.getJSONArray("itemData")
                        var i = 0
                        val length = jsonArray.length()
                        while (i < length) {
                            val goods = OpickLoader.getGson().fromJson(
                                jsonArray.getJSONObject(i).toString(), Goods::class.java
                            ) as Goods
                            // A branch item is kept only when status is not "0",
                            // shopStewardDisplay is not "0", pubStatus is "0" and specType is not
                            // "2".
                            if ("0" != goods.getStatus() && "0" != goods.getShopStewardDisplay() && goods.getPubStatus() == "0" && goods.getSpecType() != "2") {
                                // Branch goods are tagged with the admin's branch number and
                                // sourceType "0"; supplier goods get their own supplier number and
                                // sourceType "1".
                                goods.sourceNo = (AppState.getAdmin().dbBranchNo)
                                goods.sourceType = "0"
                                GoodsUtil.normalizeGoods(goods)
                                itemGoods.add(goods)
                            }
                            ++i
                        }
                        if (!CollectionUtils.isEmptyList(itemGoods)) {
                            PromotionApplier.applyPromotionsToList(itemGoods)
                            if (itemGoods.size > 1) {
                                // Items with a blank serialNo sort last because they are given
                                // Double.MAX_VALUE.
                                itemGoods.sortWith(SerialNoComparator())
                            }
                            // Goods carrying promotions or reward points come first
                            itemGoods.sortWith(compareBy<Goods>(
                                { StringUtil.isBlank(it.msPromotionSheetNo) },
                                { StringUtil.isBlank(it.fsPromotionSheetNo) },
                                {
                                    StringUtil.isBlank(
                                        it.sdPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.zkPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.szPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.bfPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.bgPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.mjPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.mqPromotionSheetNo
                                    )
                                },
                                {
                                    StringUtil.isBlank(
                                        it.bdPromotionSheetNo
                                    )
                                },
                                { it.getRewardPoint() <= 0 }
                            ))
                            // Applied last, so the stock state becomes the primary order, with the
                            // promotion and serial orders kept inside each half.
                            if (itemGoods.size > 1) {
                                itemGoods.sortWith(ItemStockComparator())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    loadSupplierGoods(keyword)
                }
            })
    }

    /**
     * Second step; it always moves on to fetchSupplierStock, whether the request succeeds, fails
     * or returns a server error.
     */
    fun loadSupplierGoods(keyword: String) {
        supplierGoods.clear()
        val urls = ApiUrls
        val commonParams = urls.getCommonParams()
        // The keyword is always sent as condition here, whatever type searchItems received.
        commonParams["condition"] = keyword
        commonParams["modifyDate"] = ""
        commonParams["pageIndex"] = "1"
        commonParams["pageSize"] = 2000.toString()
        OpickLoader.request(activity,
            urls.supplierItemSearchUrl,
            commonParams,
            object : BaseObserver() {
                override fun onFailure(code: Int, errorMeg: String) {
                    fetchSupplierStock(keyword)
                }

                override fun onServerError(baseBean: BaseBean) {
                    fetchSupplierStock(keyword)
                }

                override fun onSuccess(baseBean: BaseBean) {
                    try {
                        val obj = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                        val itemData = obj.getJSONArray("itemData")
                        var j = 0
                        val length2 = itemData.length()
                        while (j < length2) {
                            val tempGoods = OpickLoader.getGson().fromJson(
                                itemData.getJSONObject(j).toString(), Goods::class.java
                            ) as Goods
                            // Supplier goods need only status not "0" and specType not "2"; the
                            // display and publish checks used for branch goods do not apply.
                            if ("0" != tempGoods.getStatus() && tempGoods.getSpecType() != "2") {
                                // sourceNo and sourceName come from the supplier fields, so
                                // buildGroups can group the goods by supplier.
                                tempGoods.sourceNo = (tempGoods.getSupcustNo())
                                tempGoods.sourceName = (tempGoods.getSupplierName())
                                tempGoods.sourceType = "1"
                                GoodsUtil.normalizeGoods(tempGoods)
                                supplierGoods.add(tempGoods)
                            }
                            ++j
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    fetchSupplierStock(keyword)
                }
            })
    }

    /**
     * Third step; it loads promotion data for the suppliers that were found, then always finishes
     * with buildGroups.
     */
    fun fetchSupplierStock(keyword: String) {
        // With no supplier goods there is nothing to ask about, so grouping happens right away
        // without a request.
        if (CollectionUtils.isEmptyList(supplierGoods)) {
            buildGroups(keyword)
            return
        }
        // Comma-separated list of the distinct supplier numbers
        val supplierNos = supplierGoods.groupBy{ it.sourceNo }.keys.joinToString(",")
        val urls = ApiUrls
        val params = urls.getCommonParams()
        params["supplierNo"] = supplierNos
        OpickLoader.request(activity,
            urls.supplierAllPromotionUrl,
            params,
            object : BaseObserver() {
                override fun onFailure(code: Int, errorMeg: String) {
                    buildGroups(keyword)
                }

                override fun onServerError(baseBean: BaseBean) {
                    buildGroups(keyword)
                }

                override fun onSuccess(baseBean: BaseBean) {
                    try {
                        val obj = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                        // Fills the shared supplier promotion cache from the response for the
                        // listed suppliers. buildGroups applies promotions after this returns,
                        // through PromotionApplier.
                        PromotionGoodsCache.loadSupplierGoods(obj, supplierNos)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // buildGroups runs even after a JSON error, so the view always receives groups
                    // once the chain reaches this point.
                    buildGroups(keyword)
                }
            })
    }

    /**
     * Orders goods whose stock is at or above minSupplyQty and whose fillState is not "1" before
     * the rest, because false sorts before true.
     */
    class StockComparator : Comparator<Goods> {
        override fun compare(
            o1: Goods, o2: Goods
        ): Int {
            return compareValues(
                o1.getStockQty() < o1.minSupplyQty || o1.fillState == "1",
                o2.getStockQty() < o2.minSupplyQty || o2.fillState == "1"
            )
        }
    }

    /**
     * The arguments are swapped so that goods with non-blank promotion numbers come first.
     * Example: o1 has promotions and o2 has none, which gives compareValues(false, true) = -1, so
     * o1 sorts ahead.
     */
    class PromotionComparator : Comparator<Goods> {
        override fun compare(
            o1: Goods, o2: Goods
        ): Int {
            return compareValues(
                !StringUtil.isBlank(o2.getPromotionNos()),
                !StringUtil.isBlank(o1.getPromotionNos())
            )
        }
    }

    /**
     * Ascending by serialNo parsed as a number; blank values count as Double.MAX_VALUE, so they
     * fall after every numbered item.
     */
    class SerialNoComparator : Comparator<Goods> {
        override fun compare(
            o1: Goods, o2: Goods
        ): Int {
            return compareValues(
                if (StringUtil.isBlank(
                        o1.serialNo
                    )
                ) Double.MAX_VALUE else NumberUtils.parseScaledDouble(o1.serialNo),
                if (StringUtil.isBlank(
                        o2.serialNo
                    )
                ) Double.MAX_VALUE else NumberUtils.parseScaledDouble(o2.serialNo)
            )
        }
    }

    /**
     * Uses the same rule as StockComparator and is applied to the branch goods list.
     */
    class ItemStockComparator : Comparator<Goods> {
        override fun compare(
            o1: Goods, o2: Goods
        ): Int {
            return compareValues(
                o1.getStockQty() < o1.minSupplyQty || o1.fillState == "1",
                o2.getStockQty() < o2.minSupplyQty || o2.fillState == "1"
            )
        }
    }
}
