/*
 * Loads the goods collected for the current branch and shows them in a GoodsSearchView.
 * loadItemNos fetches the collected item numbers into the shared AppState.selectedIds, joins them
 * with commas and passes them to loadGoods. loadGoods fetches those goods and filters them on
 * shopStewardDisplay and pubStatus. It then tags and normalizes the rest, applies promotions and
 * sorts them. Both methods use the same goods list, which every callback hands to showGoods.
 */
package app.goods.search3

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.util.CollectionUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import common.util.ToastUtil
import org.json.JSONArray
import org.json.JSONObject

class GoodsSearchPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsSearchView>() {

    val goods = mutableListOf<Goods>()

    fun loadGoods(itemNos: String) {
        val map = ApiUrls.commonParams
        map["searchItemNos"] = itemNos
        map["pageIndex"] = "1"
        // The request asks for a single page of up to 2000 items, so one call returns at most 2000
        // matches.
        map["pageSize"] = 2000.toString()
        NetManager.request(activity, ApiUrls.itemSearchUrl, map, object : BaseObserver() {
            override fun onFailure(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                view!!.showGoods(goods)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // goods is cleared only when a successful response arrives, so a failure shows
                    // whatever the list already held.
                    goods.clear()
                    val jsonObject = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    val jsonArray = jsonObject.getJSONArray("itemData")
                    val size = jsonArray.length()
                    for (index in 0 until size) {
                        val itemObj = NetManager.getGson().fromJson(jsonArray.getJSONObject(index).toString(), Goods::class.java)
                        // An item is skipped if its shopStewardDisplay is "0" or its pubStatus is
                        // anything other than "0".
                        if ("0" == itemObj.shopStewardDisplay || "0" != itemObj.pubStatus)
                            continue
                        itemObj.sourceNo = AppState.admin.dbBranchNo//sourceNo门店编号
                        itemObj.sourceType = "0"
                        GoodsUtil.normalizeGoods(itemObj)
                        //如果要该商品，则执行这句
                        goods.add(itemObj)
                    }
                    PromotionApplier.applyPromotionsToList(goods)
                    // sortWith on a MutableList is stable, so the second sort sets the main order
                    // and the first order survives within ties. For example, A (promotion, low
                    // stock), B (no promotion, in stock) and C (promotion, in stock) become A, C,
                    // B after the first sort and C, B, A after the second.
                    if (goods.size > 1)
                        goods.sortWith(PromotionComparator())
                    if (goods.size > 1)
                        goods.sortWith(StockComparator())
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showError(e.message ?: e.toString())
                }

                view!!.showGoods(goods)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                view!!.showGoods(goods)
            }

        })
    }

    fun loadItemNos() {
        AppState.selectedIds.clear()
        goods.clear()

        //列表的逻辑支持只搜索采集过来的商品

        //获取采集的商品编号
        val map = ApiUrls.commonParams
        NetManager.request(activity, ApiUrls.searchCollectByBranchUrl, map, object : BaseObserver() {
            override fun onFailure(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                view!!.showGoods(goods)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // The list is cleared again here, so only this response defines its contents when
                // loadGoods runs.
                AppState.selectedIds.clear()
                // Parsing here has no try block, so a malformed response throws out of onSuccess
                // and shows no toast.
                val jsonArray = JSONArray(NetManager.getGson().toJson(baseBean.data))
                val size = jsonArray.length()
                for (index in 0 until size) {
                    var id = jsonArray.getJSONObject(index).getString("itemNo")
                    AppState.selectedIds.add(id)
                }

                if (CollectionUtils.isEmptyList(AppState.selectedIds)) {
                    view!!.showGoods(goods)
                } else {
                    // The numbers are joined with commas and no trailing separator, so A1, B2 and
                    // C3 become "A1,B2,C3".
                    val buffer = StringBuffer()
                    AppState.selectedIds.forEachIndexed { index, itemNo ->
                        buffer.append(itemNo + if (index != AppState.selectedIds.size - 1) "," else "")
                    }

                    loadGoods(buffer.toString())
                }
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                view!!.showGoods(goods)
            }

        })
    }

}
