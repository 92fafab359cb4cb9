/*
 * Loads flash-sale sessions and goods for the attached SeckillView. getMsData fills seckillList
 * from one response, nesting each session's "item" goods inside its Seckill, then sorts the
 * sessions by start date and drops the ones that have ended. itemSearch fills goodsList for a set
 * of item numbers, filters and normalizes each item, applies promotions, and then orders the list
 * in two stable passes. Both lists are cleared when their call starts and are handed to the view
 * once the response arrives.
 */
package com.bradavia.dianjia.mvp.home.seckill

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Seckill
import com.bradavia.dianjia.goods_utils.GoodsUtil
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.seckill.SeckillView
import app.util.DateUtils
import app.util.StringUtil
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject

/**
 * 秒杀商品列表
 */
class SeckillPresenter(private var activity: RxAppCompatActivity) : BasePresenter<SeckillView>() {

    /**
     * Reused across calls, and the view is given this same instance, so a later getMsData call
     * changes the list the view already holds.
     */
    val seckillList = mutableListOf<Seckill>()
    val goodsList = mutableListOf<Goods>()

    fun getMsData(){

        seckillList.clear()

        val params = ApiUrls.getCommonParams()
        NetManager.request(activity,ApiUrls.msDataUrl,params, object : BaseObserver(){
            override fun onFailure(code: Int, errorMeg: String) {
                view?.hideLoading()
                s.b(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                view?.hideLoading()
                s.c(baseBean.msg)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The data is re-serialized with Gson and parsed with org.json so that each
                    // element's nested "item" array can be read next to the Seckill that Gson maps
                    // from it.
                    val jsonArray = JSONArray(NetManager.getGson().toJson(baseBean.data))
                    for ( i in 0 until jsonArray.length() ){
                        val jsonObject = jsonArray.getJSONObject(i)
                        val seckill = NetManager.getGson().fromJson(
                            jsonObject.toString(),
                            Seckill::class.java
                        )

                        val arrayItem = jsonObject.getJSONArray("item")

                        for (j in 0 until arrayItem.length()){
                            val goods = NetManager.getGson().fromJson(arrayItem.getJSONObject(j).toString(), Goods::class.java)
                            seckill.goodsList.add(goods)
                        }

                        seckillList.add(seckill)
                    }

                }catch (e : Exception){
                    // A parse failure stops the loop but keeps the sessions already added, and
                    // sorting and display still run.
                    e.printStackTrace()
                }

                if ( seckillList.size > 1 ){
                    seckillList.sortWith(StartDateComparator())
                }

                // Runs after sorting. A session whose endDate, parsed with millisPattern, lies
                // before the current time is dropped, such as one that ended an hour ago.
                seckillList.removeAll {
                    DateUtils.parseMillis(it.endDate,DateUtils.millisPattern) < System.currentTimeMillis()
                }

                view?.showSeckills(seckillList)
                view?.hideLoading()
            }
        })

    }

    /**
     * Counts itemSearch calls so that only the newest request's success result is applied.
     */
    private var requestSeq = 0

    fun itemSearch(itemNos: String){

        goodsList.clear()
        val seq = ++requestSeq

        val params = ApiUrls.getCommonParams()
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // Asks for a single page of up to 2000 items, so matches beyond that are not fetched.
        params["pageSize"] = 2000.toString()

        NetManager.request(activity,ApiUrls.itemSearchUrl,params, object : BaseObserver(){
            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                // Shows whatever goodsList holds, and it was cleared when this search began.
                view!!.showGoods(goodsList)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.showGoods(goodsList)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // A success that arrives after a newer search has started is ignored, which leaves
                // goodsList to that newer request.
                if (seq != requestSeq) return
                try {

                    val jsonObject = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    val jsonArray = jsonObject.getJSONArray("itemData")
                    for ( i in 0 until jsonArray.length() ){
                        val goods = NetManager.getGson().fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java)

                        // Only items that pass both checks are kept. Each is stamped with the
                        // admin's branch as its source before GoodsUtil normalizes it.
                        if ("0" != goods.shopStewardDisplay)//营业员提货商品：0不展示
                            if ( "0" == goods.pubStatus ){//商品发布状态0发布
                                goods.sourceNo = AppState.admin.dbBranchNo//来源门店
                                goods.sourceType= "0"//来源渠道0门店
                                GoodsUtil.normalizeGoods(goods)
                                goodsList.add(goods)
                            }

                    }

                    PromotionApplier.applyPromotionsToList(goodsList)

                    // Stable sort on booleans with false first. Goods with a non-blank ms sheet
                    // lead, ties fall through the other sheet types in this order, and last a
                    // positive rewardPoint ranks ahead of zero or less.
                    goodsList.sortWith(compareBy<Goods> {
                        StringUtil.isBlank(it.msPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.fsPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.sdPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.zkPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.szPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.bfPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.bgPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.mjPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.mqPromotionSheetNo)
                    }.thenBy {
                        StringUtil.isBlank(it.bdPromotionSheetNo)
                    }.thenBy {
                        it.rewardPoint <= 0
                    })

                    // This second stable pass moves short-stock or fillState "1" goods to the end
                    // and keeps the promotion order within each group. For example, a promoted
                    // item with stockQty 0 and minSupplyQty 1 lands after an unpromoted item that
                    // is in stock.
                    if ( goodsList.size > 1 ){
                        goodsList.sortWith(GoodsSortComparator())
                    }

                }catch (e : Exception){
                    e.printStackTrace()
                }

                view!!.showGoods(goodsList)
            }
        })

    }

}
