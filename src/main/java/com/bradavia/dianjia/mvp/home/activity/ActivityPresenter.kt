/*
 * Searches goods by item numbers and hands the result to the view. Each call clears the shared
 * goodsList, sends one request and, on success, keeps only the goods that pass the display checks
 * and adds them to the list. It then applies promotions, sorts the list and shows it. requestSeq
 * lets only the latest call's success fill the list.
 */
package com.bradavia.dianjia.mvp.home.activity

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionApplier
import app.goods.list2.GoodsListView
import app.mvp.base.BasePresenter
import app.util.StringUtil
import d.f.a.a.c.s
import org.json.JSONObject

class ActivityPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsListView>() {

    val goodsList: MutableList<Goods> = ArrayList()

    /**
     * Incremented on every search; each callback captures its own value, so a success whose
     * captured seq is no longer current is dropped.
     */
    private var requestSeq = 0

    fun itemSearch(itemNos: String, showProgress: Boolean) {
        if(showProgress) view?.showLoading()
        // Cleared before the request, so the failure paths below show an empty list unless another
        // response has filled it since.
        goodsList.clear();
        val seq = ++requestSeq
        val map = ApiUrls.instance.commonParams
        map["searchItemNos"] = itemNos
        map["pageIndex"] = "1"
        // Asks for a single page of up to 2000 items; no further pages are requested.
        map["pageSize"] = 2000.toString()

        NetManager.request(activity, ApiUrls.instance.itemSearchUrl, map, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view?.hideLoading()
                s.b(errorMeg)
                view?.showGoods(goodsList)
            }
            override fun onServerError(baseBean: BaseBean) {
                view?.hideLoading()
                s.c(baseBean.msg)
                view?.showGoods(goodsList)
            }
            override fun onSuccess(baseBean: BaseBean) {
                // Example: search A gets seq 1, search B makes requestSeq 2, then A's reply
                // arrives and returns here without touching the list or hiding loading.
                if (seq != requestSeq) return
                try{
                    val dataJson = JSONObject(NetManager.gson.toJson(baseBean.data))

                    val array = dataJson.getJSONArray("itemData")
                    for(i in 0 until array.length()){
                        val  goods = NetManager.gson.fromJson(array.getJSONObject(i).toString(), Goods::class.java)
                        // Keeps a goods only if shopStewardDisplay is anything other than "0"
                        // (including null) and pubStatus equals "0".
                        if("0" != goods.shopStewardDisplay && goods.pubStatus == "0" ){
                            goods.sourceNo = AppState.admin.dbBranchNo
                            goods.sourceType = "0"
                            GoodsUtil.instance.normalizeGoods(goods)
                            goodsList.add(goods)
                        }
                    }
                    // Must run before the sort, because the sort keys read the promotion sheet
                    // numbers this step can set.
                    PromotionApplier.applyPromotionsToList(goodsList)
                    // 按促销单号依次排序：有对应促销的商品靠前，最后按是否有积分奖励排序
                    goodsList.sortWith(compareBy(
                        { StringUtil.instance.isBlank(it.msPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.fsPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.sdPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.zkPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.szPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.bfPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.bgPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.mjPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.mqPromotionSheetNo)},
                        { StringUtil.instance.isBlank(it.bdPromotionSheetNo)},
                        { it.rewardPoint<=0 }
                    ))
                    // sortWith is stable, so this pass makes the replenishment state the primary
                    // key and keeps the promotion order within each group.
                    if(goodsList.size>1){
                        // 补货排序：需补货的商品排在后面
                        goodsList.sortWith(FillPriorityComparator())
                    }

                }catch (e: Exception){
                    // A parse failure keeps the goods added before the error and still reaches the
                    // hide and show calls below.
                    e.printStackTrace()
                }

                view?.hideLoading()
                view?.showGoods(goodsList)

            }
        })
    }

}
