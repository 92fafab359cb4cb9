/*
 * Runs two server queries for a goods screen and hands the results to the attached
 * GoodsSearchView: a keyword search that fills goodsList and a batch lookup by item number that
 * fills goodsBatchList. Both parse the reply by turning its data into JSON with Gson, reading it
 * with org.json and mapping each element back into a bean. Every callback path, whether success or
 * error, ends by giving the view the current list, which is empty after a failure. Keyword
 * searches are numbered so that only the newest one reaches the view.
 */
package app.goods.search2

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.mvp.base.BasePresenter
import app.util.CollectionUtils
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsBatch
import com.bradavia.dianjia.bean.SearchHistory
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

class GoodsSearchPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsSearchView>() {
    val goodsList: MutableList<Goods> = ArrayList()
    val goodsBatchList: MutableList<GoodsBatch> = ArrayList()
    /**
     * Counts issued searches, and each callback compares it with the number captured when its
     * request was sent. For example, a second search raises it to 2, so a late reply to search 1
     * returns early and leaves the list and the loading state to search 2.
     */
    private var searchSeq = 0

    fun searchGoods(keyword: String) {
        // A blank keyword returns before the loading indicator or the list is touched.
        if (StringUtil.instance.isBlank(keyword)) {
            s.h("请输入查询内容")
            return
        }
        view!!.showLoading()
        goodsList.clear()
        val seq = ++searchSeq

        val params = ApiUrls.instance.commonParams
        params["condition"] = keyword
        params["pageIndex"] = "1"
        // Asks for a single page of up to 2000 items; no further pages are requested.
        params["pageSize"] = 2000.toString()
        OpickLoader.request(activity, ApiUrls.instance.itemSearchUrl,params, object : BaseObserver() {

            override fun onSuccess(baseBean: BaseBean) {
                if (seq != searchSeq) return
                try {
                    val json = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val itemData = json.getJSONArray("itemData")
                    for (i in 0 until itemData.length()) {
                        val goods = OpickLoader.getGson().fromJson(itemData.getJSONObject(i).toString(), Goods::class.java)
                        // Goods whose specType is "2" are skipped. If parsing fails partway, the
                        // items already added stay in the list.
                        if(goods.specType!="2" ) goodsList.add(goods)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.hideLoading()
                if (!CollectionUtils.isEmptyList(goodsList)) {
                    // Deleting any earlier row for the same keyword and search type before saving
                    // keeps one history row per keyword. History is written only when the search
                    // found goods.
                    LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", keyword, "2")
                    val searchHistory = SearchHistory()
                    searchHistory.keyword =  keyword
                    searchHistory.searchType = "2"
                    searchHistory.save()
                } else {
                    s.c("未找到商品信息")
                }

                view!!.showGoods(goodsList)
            }

            override fun onServerError(baseBean: BaseBean) {
                if (seq != searchSeq) return
                view!!.hideLoading()
                s.c(baseBean.msg)

                // The list was cleared when the search began, so an error shows an empty result.
                view!!.showGoods(goodsList)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                if (seq != searchSeq) return
                view!!.hideLoading()
                s.b(errorMeg)

                view!!.showGoods(goodsList)
            }
        })
    }

    fun loadGoodsBatches(itemNo: String) {
        // No sequence number is captured here, so every reply reaches the view in whatever order
        // the replies arrive.
        goodsBatchList.clear()
        val params = ApiUrls.instance.commonParams
        params["itemNo"] = itemNo
        OpickLoader.request(activity, ApiUrls.instance.queryItemBatchUrl,params, object : BaseObserver() {

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // Here the data is a top-level array, not an object that wraps one.
                    val data = JSONArray(OpickLoader.getGson().toJson(baseBean.data))
                    for (i in 0 until data.length()) {
                        val goodsBatch = OpickLoader.getGson().fromJson(data.getJSONObject(i).toString(), GoodsBatch::class.java)
                        goodsBatchList.add(goodsBatch)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.showGoodsBatches(goodsBatchList)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)

                view!!.showGoodsBatches(goodsBatchList)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)

                view!!.showGoodsBatches(goodsBatchList)
            }
        })
    }
}
