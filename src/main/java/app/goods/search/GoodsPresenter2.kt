/*
 * Loads one supplier's goods, limited to the given item numbers, and first refreshes that
 * supplier's promotion cache unless it was updated in the last five minutes. loadGoods always ends
 * in fetchGoodsItems, whether the promotion request is skipped, succeeds or fails. fetchGoodsItems
 * rebuilds goodsList from the item search and keeps only items with status "1". It then applies
 * promotions and sorts the list before passing it to the view. The view must be attached in every
 * callback, because each one dereferences it with !!.
 */
package app.goods.search

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.goods.list.PromotionApplier
import app.goods.list.PromotionGoodsCache
import app.mvp.base.BasePresenter
import app.util.StringUtil

import java.util.Comparator

import org.json.JSONException
import org.json.JSONObject

class GoodsPresenter2(private var activity: RxAppCompatActivity): BasePresenter<GoodsPageView>() {

    /**
     * Reused across requests: it is cleared at the start of each fetchGoodsItems call and handed
     * to the view as the same instance.
     */
    val goodsList: MutableList<Goods> = arrayListOf()

    fun loadGoods(itemNos: String, supplierNo: String, load: Boolean) {
        if (load) {
            view!!.showLoading()
        }
        val curTime = System.currentTimeMillis()
        val lastTime = PromotionGoodsCache.updateTimes.get(supplierNo)?.toLong() ?: 0L
        // Five-minute window of 300000 ms. A supplier with no recorded time gets 0, so its cache
        // is always refreshed. One updated 120000 ms ago skips the promotion request.
        if ((curTime - lastTime) < 1000L * 60 * 5) {
            fetchGoodsItems(itemNos, supplierNo, load)
            return
        }

        val params = ApiUrls.getCommonParams()
        params["supplierNo"] = supplierNo

        NetManager.postRequest(activity, ApiUrls.supplierAllPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    PromotionGoodsCache.loadSupplierGoods(data, supplierNo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Goods are fetched on every outcome, so a failed refresh only leaves the cached
                // promotions as they were.
                fetchGoodsItems(itemNos, supplierNo, load)
            }
            override fun onFailure(code: Int, errorMeg: String) {
                fetchGoodsItems(itemNos, supplierNo, load)
            }
            override fun onServerError(baseBean: BaseBean) {
                fetchGoodsItems(itemNos, supplierNo, load)
            }
        })
    }

    fun fetchGoodsItems(itemNos: String, supplierNo: String, load: Boolean) {
        goodsList.clear()
        val params = ApiUrls.getCommonParams()
        params["supcustNo"] = supplierNo
        params["itemClsNo"] = ""

        params["condition"] = ""
        params["modifyDate"] = ""

        // The search is limited to itemNos, and a single page of up to 2000 items is requested; no
        // further pages are fetched.
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        params["pageSize"] = 2000.toString() + ""

        NetManager.postRequest(activity, ApiUrls.supplierItemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    val array = data.getJSONArray("itemData")
                    for (i in 0 until array.length()) {
                        val json = array.getJSONObject(i).toString()
                        val goods = NetManager.getGson().fromJson(json, Goods::class.java)
                        if ("1" == goods.status) {
                            goods.sourceNo = supplierNo
                            goods.sourceType = "1"

                            GoodsUtil.normalizeGoods(goods)
                            goodsList.add(goods)
                        }
                    }
                    PromotionApplier.applyPromotionsToList(goodsList)

                    // The list is sorted by promotion, then by fill state. Because sortWith is
                    // stable, the final order puts available items first and, within each group,
                    // promoted items first.
                    if (goodsList.size > 1) {
                        goodsList.sortWith(GoodsPromotionComparator())
                    }

                    if (goodsList.size > 1) {
                        goodsList.sortWith(GoodsFillStateComparator())
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                view!!.hideLoading()
                view!!.showGoods(goodsList)
            }
            // Failures show a message and still push the list, which was cleared when this request
            // started.
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.hideLoading()
                s.b(errorMeg)
                view!!.showGoods(goodsList)
            }
            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                s.c(baseBean.msg)
                view!!.showGoods(goodsList)
            }
        })
    }

    /**
     * The operands are swapped so that a non-blank promotionNos sorts first. For example, a
     * promoted o1 and a plain o2 give compareValues(false, true) = -1.
     */
    class GoodsPromotionComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val s1 = !StringUtil.isBlank((o2 as Goods).promotionNos)
            val s2 = !StringUtil.isBlank((o1 as Goods).promotionNos)
            return compareValues(s1, s2)
        }
    }

    /**
     * Goods whose stockQty is below minSupplyQty, or whose fillState is "1", compare as true and
     * move after available ones.
     */
    class GoodsFillStateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val f1 = ((o1 as Goods).stockQty < o1.minSupplyQty) || "1" == o1.fillState
            val f2 = ((o2 as Goods).stockQty < o2.minSupplyQty) || "1" == o2.fillState
            return compareValues(f1, f2)
        }
    }
}
