/*
 * Loads a goods pool for the attached view from one of two search endpoints: one for the current
 * branch's own goods and one for a given supplier's goods. Each search empties goodsList and sends
 * a filtered request. It then parses, filters and normalizes the returned items, applies
 * promotions, sorts them in several stable passes and hands the same list to view.onGoodsSelected,
 * on failure as well as on success. The view must stay attached until the response arrives, since
 * every callback dereferences it with !!.
 */
package com.bradavia.dianjia.mvp.goods.goods_pool

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppState
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.scanorder.callback.GoodsSelectedCallback
import app.util.StringUtil
import org.json.JSONObject

class GoodsPoolPresenter(
     var activity: RxAppCompatActivity
) : BasePresenter<GoodsSelectedCallback>() {

    /**
     * Both searches share this list and give the view this same instance each time, and each
     * search starts by clearing it.
     */
    val goodsList: MutableList<Goods> = ArrayList()

    fun searchItems(filterType: String, keyword: String) {
        goodsList.clear()
        val map = ApiUrls.commonParams
        map["pageIndex"] = "1"
        // A single page of up to 2000 items is requested, and no further pages are fetched.
        map["pageSize"] = 2000.toString()

        // filterType picks the request key that carries the keyword: "1" itemClsNo, "2"
        // itemBrandnos, "3" searchItemNos. Any other value sends no keyword filter at all.
        when(filterType){
            "1" -> map["itemClsNo"] = keyword
            "2" -> map["itemBrandnos"] = keyword
            "3" -> map["searchItemNos"] = keyword
        }
        OpickLoader.request(activity, ApiUrls.itemSearchUrl, map, object : BaseObserver() {
            override fun onFailure(i: Int, errorMeg: String) {
                s.b(errorMeg)
                // The list was cleared before the request, so the view receives it empty here.
                view!!.onGoodsSelected(goodsList)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.onGoodsSelected(goodsList)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // Any parse error, including a missing itemData array, lands in the catch below.
                // Items added before the error stay in the list, left unsorted, and the view is
                // still notified at the end.
                try {
                    val jsonObject =
                        JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    //商品列表
                    val itemArray = jsonObject.getJSONArray("itemData")
                    for (i in 0 until itemArray.length()) {
                        val item: Goods =
                            OpickLoader.getGson().fromJson(itemArray.getJSONObject(i).toString(), Goods::class.java)
                        // Drops an item when status or shopStewardDisplay is "0", when pubStatus
                        // is anything other than "0", or when specType is "2". For example,
                        // pubStatus "1" is skipped even if every other field passes.
                        if (item.status == "0" || item.shopStewardDisplay == "0" ||
                            item.pubStatus != "0" || item.specType == "2") continue
                        // 赋予商品初始类型值为0 表示公司商品
                        item.sourceNo = AppState.UserSession.admin.dbBranchNo
                        item.sourceType = "0"
                        GoodsUtil.normalizeGoods(item)
                        goodsList.add(item)
                    }
                    // Runs before the sort passes, so any promotion fields it sets are seen by
                    // them.
                    PromotionApplier.applyPromotionsToList(goodsList)
                    if (goodsList.size > 1) {
                        // Kotlin's sortWith on a MutableList is stable, so this serial-number
                        // order survives as the final tie-breaker within the later passes. The
                        // last pass therefore has the highest priority.
                        goodsList.sortWith(SerialNoComparator())
                    }

                    // 有促销单号的商品排在前面，其次是有积分的商品
                    goodsList.sortWith(
                        compareBy<Goods>(
                            { StringUtil.isBlank(it.msPromotionSheetNo) },
                            { StringUtil.isBlank(it.fsPromotionSheetNo) },
                            { StringUtil.isBlank(it.sdPromotionSheetNo) },
                            { StringUtil.isBlank(it.zkPromotionSheetNo) },
                            { StringUtil.isBlank(it.szPromotionSheetNo) },
                            { StringUtil.isBlank(it.bfPromotionSheetNo) },
                            { StringUtil.isBlank(it.bgPromotionSheetNo) },
                            { StringUtil.isBlank(it.mjPromotionSheetNo) },
                            { StringUtil.isBlank(it.mqPromotionSheetNo) },
                            { StringUtil.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 }
                        )
                    )

                    // Booleans compare false before true. In the compareBy pass above, an item
                    // with a non-blank sheet number precedes one without it, with the fields
                    // checked in order. For example, an item with only bgPromotionSheetNo precedes
                    // one with only mjPromotionSheetNo, and a positive rewardPoint breaks any
                    // remaining ties. This last pass then moves items short of stock or with
                    // fillState "1" to the end while keeping that order within each group.
                    if (goodsList.size > 1) {
                        goodsList.sortWith(StockFillComparator())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reached after success or after a caught exception, so each response notifies the
                // view once.
                view!!.onGoodsSelected(goodsList)
            }
        })
    }

    /**
     * Follows the same flow as searchItems against the supplier endpoint, scoped by supcustNo. It
     * ignores shopStewardDisplay and pubStatus, skips the serial-number pass, and takes sourceNo
     * from each item's supcustNo.
     */
    fun searchSupplierItems(filterType: String, keyword: String, sourceNo: String) {
        goodsList.clear()
        val map = ApiUrls.commonParams
        map["pageIndex"] = "1"
        map["pageSize"] = 2000.toString()
        map["supcustNo"] = sourceNo
        when(filterType){
            "1" -> map["itemClsNo"] = keyword
            "2" -> map["itemBrandnos"] = keyword
            "3" -> map["searchItemNos"] = keyword
        }
        OpickLoader.request(activity, ApiUrls.supplierItemSearchUrl, map, object : BaseObserver() {
            override fun onFailure(i: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.onGoodsSelected(goodsList)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.onGoodsSelected(goodsList)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val jsonObject =
                        JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    //商品列表
                    val itemArray = jsonObject.getJSONArray("itemData")
                    for (i in 0 until itemArray.length()) {
                        val item: Goods =
                            OpickLoader.getGson().fromJson(itemArray.getJSONObject(i).toString(), Goods::class.java)
                        if (item.status == "0" || item.specType == "2") continue
                        // 赋予商品初始类型值为1 表示供应链商品
                        item.sourceNo = item.supcustNo
                        item.sourceType = "1"
                        GoodsUtil.normalizeGoods(item)
                        goodsList.add(item)
                    }
                    PromotionApplier.applyPromotionsToList(goodsList)

                    // 有促销单号的商品排在前面，其次是有积分的商品
                    goodsList.sortWith(
                        compareBy<Goods>(
                            { StringUtil.isBlank(it.msPromotionSheetNo) },
                            { StringUtil.isBlank(it.fsPromotionSheetNo) },
                            { StringUtil.isBlank(it.sdPromotionSheetNo) },
                            { StringUtil.isBlank(it.zkPromotionSheetNo) },
                            { StringUtil.isBlank(it.szPromotionSheetNo) },
                            { StringUtil.isBlank(it.bfPromotionSheetNo) },
                            { StringUtil.isBlank(it.bgPromotionSheetNo) },
                            { StringUtil.isBlank(it.mjPromotionSheetNo) },
                            { StringUtil.isBlank(it.mqPromotionSheetNo) },
                            { StringUtil.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 }))

                    if (goodsList.size > 1) {
                        // As the final stable pass, stock shortfall outranks the promotion order,
                        // which remains only as the tie-breaker.
                        goodsList.sortWith(SupplierStockFillComparator())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                view!!.onGoodsSelected(goodsList)
            }
        })
    }
}
