/*
 * Fetches all promotions for AppState.admin.dbBranchNo, loads them into the PromotionCache
 * instance and shows only the goods whose bdPromotionSheetNo matches the requested sheet. These
 * goods come straight from the cache's bdGoods, with no further filtering, normalizing or sorting.
 */
package app.promotion.sheet

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionCache
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import d.f.a.a.c.s
import org.json.JSONObject

class PromotionPresenter(var activity: RxAppCompatActivity) : BasePresenter<PromotionView>() {

    val goods: MutableList<Goods> = ArrayList()

    fun loadPromotionGoods(promotionSheetNo: String, showLoading: Boolean) {
        if (showLoading) view!!.showLoading()
        goods.clear()
        val urls = ApiUrls.getInstance()
        val params = urls.commonParams
        params["dbranchNo"] = AppState.admin.dbBranchNo
        NetManager.request(activity, urls.allPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val promotionCache = PromotionCache.getInstance()
                // The response data is re-serialised with Gson and parsed as a JSONObject before
                // the cache reads it.
                promotionCache.load(JSONObject(NetManager.getGson().toJson(baseBean.data)))
                // Keep only the goods belonging to the requested promotion sheet
                for (g in promotionCache.bdGoods) {
                    // This is an equality test: only goods whose sheet number equals
                    // promotionSheetNo are kept.
                    if (promotionSheetNo == g.bdPromotionSheetNo) goods.add(g)
                }
                // goods was cleared when the request started, so it holds only this response's
                // matches; if no sheet number matches, the list is empty.
                view!!.hideLoading()
                view!!.showGoods(goods)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                // Both failure paths give the view a new empty list rather than goods.
                view!!.hideLoading(); s.b(errorMeg); view!!.showGoods(ArrayList())
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading(); s.c(baseBean.msg); view!!.showGoods(ArrayList())
            }
        })
    }
}
