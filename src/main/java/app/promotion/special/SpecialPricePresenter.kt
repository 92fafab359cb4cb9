/*
 * Loads all promotions for AppState.admin.dbBranchNo into PromotionCache and uses the keys of its
 * fsPromotions map as item numbers. It then searches for those items, filters and normalizes them,
 * applies promotions, sorts them and shows them in a SpecialPriceView. loadSpecialGoods must run
 * first to build the item-number list. It hands off to loadGoodsByItemNos, whose callbacks hide
 * the loading state shown at the start.
 */
package app.promotion.special

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionApplier
import app.goods.list.PromotionCache
import app.mvp.base.BasePresenter
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import org.json.JSONObject

class SpecialPricePresenter(var activity: RxAppCompatActivity) : BasePresenter<SpecialPriceView>() {

    val goods: MutableList<Goods> = ArrayList()

    fun loadSpecialGoods(showLoading: Boolean) {
        if (showLoading) view!!.showLoading()
        goods.clear()
        val urls = ApiUrls.getInstance()
        val params = urls.commonParams
        params["dbranchNo"] = AppState.admin.dbBranchNo
        NetManager.request(activity, urls.allPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val promotionCache = PromotionCache.getInstance()
                promotionCache.load(JSONObject(NetManager.getGson().toJson(baseBean.data)))
                val itemNos = StringBuffer()
                for (item in promotionCache.fsPromotions.entries) {
                    // Each key gets a trailing comma, so keys A and B give "A,B,"; the substring
                    // below trims the last character to leave "A,B".
                    itemNos.append(item.key + ",")
                }
                // When there are no keys the buffer stays empty, and the view gets the
                // just-cleared, empty list along with a message.
                if (StringUtil.getInstance().isBlank(itemNos.toString())) {
                    view!!.hideLoading(); s.c("未找到首单特价商品"); view!!.showGoods(goods)
                } else {
                    // Drop the trailing comma
                    loadGoodsByItemNos(itemNos.toString().substring(0, itemNos.toString().length - 1))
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

    /**
     * Does not show loading. Each response replaces goods, so an earlier pending load does not
     * add to it.
     */
    fun loadGoodsByItemNos(itemNos: String) {
        val urls = ApiUrls.getInstance()
        val params = urls.commonParams
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // Only the first page, of up to 2000 matches, is requested.
        params["pageSize"] = "2000"
        NetManager.request(activity, urls.itemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    goods.clear()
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
                    // Promotions are applied before sorting, so both comparators see the goods as
                    // PromotionApplier leaves them.
                    PromotionApplier.applyPromotionsToList(goods)
                    if (goods.size > 1) goods.sortWith(SheetNoComparator())
                    // This is a stable sort, so out-of-stock goods move last while each stock
                    // group keeps the descending sheet-number order from the pass above.
                    if (goods.size > 1) goods.sortWith(SpecialStockComparator())
                } catch (e: Exception) { e.printStackTrace() }
                view!!.hideLoading(); view!!.showGoods(goods)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                // goods is not cleared on this path, so the view is shown whatever the list last
                // held, which is empty when called from loadSpecialGoods.
                view!!.hideLoading(); s.b(errorMeg); view!!.showGoods(goods)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading(); s.c(baseBean.msg); view!!.showGoods(goods)
            }
        })
    }

    // Descending by first-order promotion sheet number
    class SheetNoComparator : Comparator<Goods> {
        /**
         * compareValues with swapped arguments inverts the natural order of fsPromotionSheetNo, so
         * the largest value comes first.
         */
        override fun compare(o1: Goods, o2: Goods) = compareValues(o2.fsPromotionSheetNo, o1.fsPromotionSheetNo)
    }

    // Out-of-stock goods go last
    class SpecialStockComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // An item counts as out of stock when stockQty is below minSupplyQty or fillState is
            // "1"; for example, stock 0 against a minimum of 1 is out of stock and sorts after any
            // in-stock item.
            val a1 = o1.stockQty < o1.minSupplyQty || "1" == o1.fillState
            val a2 = o2.stockQty < o2.minSupplyQty || "1" == o2.fillState
            return a1.compareTo(a2)
        }
    }
}
