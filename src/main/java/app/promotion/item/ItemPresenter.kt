/*
 * Fetches a list of hot item numbers, looks those items up by number, filters and normalizes them,
 * applies promotions, sorts them and hands them to an ItemView. loadItemNos is the entry point and
 * calls loadGoodsByItemNos once it has at least one number. Both reuse the one goods list,
 * clearing it at the start of each request and passing that same list instance, not a copy, to the
 * view from every callback. A view must stay attached until the callbacks fire, since each
 * callback dereferences it with !!.
 */
package app.promotion.item

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import org.json.JSONObject

class ItemPresenter(var activity: RxAppCompatActivity) : BasePresenter<ItemView>() {

    val goods: MutableList<Goods> = ArrayList()

    fun loadItemNos(showLoading: Boolean) {
        if (showLoading) view!!.showLoading()
        goods.clear()
        val urls = ApiUrls.getInstance()
        val params = urls.commonParams
        NetManager.request(activity, urls.hotItemUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // Collect the item numbers as a comma-separated list
                val itemNos = StringBuffer()
                try {
                    val array = org.json.JSONArray(NetManager.getGson().toJson(baseBean.data))
                    for (i in 0 until array.length()) {
                        itemNos.append(array.getJSONObject(i).getString("itemNo"))
                        // The separator is skipped after the last entry, so
                        // [{itemNo:"A1"},{itemNo:"B2"}] yields "A1,B2".
                        if (i != array.length() - 1) itemNos.append(",")
                    }
                } catch (e: Exception) { e.printStackTrace() }
                // An empty response, or a parse failure before the first append, leaves the buffer
                // blank, and the view then gets the just-cleared, empty goods list.
                if (StringUtil.getInstance().isBlank(itemNos.toString())) {
                    view!!.hideLoading(); view!!.showGoods(goods)
                } else {
                    // showLoading is passed on, so the second request may show loading again; on
                    // this path only that request's callbacks hide the loading state.
                    loadGoodsByItemNos(itemNos.toString(), showLoading)
                }
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.hideLoading(); s.b(errorMeg); view!!.showGoods(goods)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading(); s.c(baseBean.msg); view!!.showGoods(goods)
            }
        })
    }

    fun loadGoodsByItemNos(itemNos: String, showLoading: Boolean) {
        if (showLoading) view!!.showLoading()
        goods.clear()
        val urls = ApiUrls.getInstance()
        val params = urls.commonParams
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // Only the first page, of up to 2000 results, is requested.
        params["pageSize"] = "2000"
        NetManager.request(activity, urls.itemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val array = JSONObject(NetManager.getGson().toJson(baseBean.data)).getJSONArray("itemData")
                    for (i in 0 until array.length()) {
                        val item = NetManager.getGson().fromJson(array.getJSONObject(i).toString(), Goods::class.java)
                        // An item is kept only when pubStatus is "0" and shopStewardDisplay is
                        // anything but "0".
                        if ("0" == item.shopStewardDisplay || item.pubStatus != "0") continue
                        item.sourceNo = AppState.admin.dbBranchNo
                        item.sourceType = "0"
                        GoodsUtil.getInstance().normalizeGoods(item)
                        goods.add(item)
                    }
                    // This runs before sorting, so the comparators see the goods as
                    // PromotionApplier leaves them.
                    PromotionApplier.applyPromotionsToList(goods)
                    if (goods.size > 1) goods.sortWith(PromotionPresenceComparator())
                    // sortWith is stable, so this second pass keeps the promotion order within
                    // each stock group: in-stock promoted, in-stock plain, out-of-stock promoted,
                    // then out-of-stock plain.
                    if (goods.size > 1) goods.sortWith(StockStatusComparator())
                } catch (e: Exception) { e.printStackTrace() }
                // This line is also reached after a parse error, and the view then gets whatever
                // goods were added before the error.
                view!!.hideLoading(); view!!.showGoods(goods)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.hideLoading(); s.b(errorMeg); view!!.showGoods(goods)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading(); s.c(baseBean.msg); view!!.showGoods(goods)
            }
        })
    }

    // Goods with promotions come first
    class PromotionPresenceComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            val a1 = !StringUtil.getInstance().isBlank(o1.promotionNos)
            val a2 = !StringUtil.getInstance().isBlank(o2.promotionNos)
            // The swapped arguments put true first: a promoted o1 against a plain o2 gives
            // false.compareTo(true) = -1.
            return a2.compareTo(a1)
        }
    }

    // Out-of-stock goods go last
    class StockStatusComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // An item counts as out of stock when stockQty is below minSupplyQty or fillState is
            // "1"; for example, stockQty 2 with minSupplyQty 5 is out of stock.
            val a1 = o1.stockQty < o1.minSupplyQty || "1" == o1.fillState
            val a2 = o2.stockQty < o2.minSupplyQty || "1" == o2.fillState
            return a1.compareTo(a2)
        }
    }
}
