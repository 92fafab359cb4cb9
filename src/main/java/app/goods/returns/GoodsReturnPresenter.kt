/*
 * Drives the goods-return screen through two server queries whose results go into lists held by
 * the presenter and are then pushed to the attached view. loadReturnableGoods looks up what can
 * still be returned for one item, keeps entries with positive realQty, and attaches them as
 * children of that item before calling showReturnGoods. searchGoods runs a keyword search, keeps
 * goods flagged returnable for the requested stockType, and passes the list to showGoods on every
 * outcome. Every callback hides the loading indicator, so each showLoading is paired with a hide
 * whether the request succeeds, fails or gets a server error.
 */
package app.goods.returns

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.CollectionUtils

import org.json.JSONArray

class GoodsReturnPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsReturnView>() {
    /**
     * Results of the last searchGoods call, reused in place between searches.
     */
    val allGoods = mutableListOf<Goods>()
    /**
     * Returnable entries from the last loadReturnableGoods response, copied into the parent item's
     * childGoodsList.
     */
    val filteredGoods = mutableListOf<Goods>()

    fun loadReturnableGoods(preGoods:Goods){
        view?.showLoading("正在查询...")
        // Cleared before the request and again when each response arrives, so results from an earlier item never mix in.
        filteredGoods.clear();
        with(ApiUrls.instance){
            val params = commonParams
            // The same admin dbBranchNo is sent as both the distribution-centre and the appointed
            // branch.
            params.put("dcBranchNo", AppState.admin.dbBranchNo)
            params.put("appointBranchNo", AppState.admin.dbBranchNo)
            params.put("itemNo", preGoods.itemNo)
            NetManager.request(activity, findNeedReturnItemUrl, params, object : BaseObserver() {
                override fun onSuccess(data: BaseBean) {
                    view?.hideLoading()
                    filteredGoods.clear()
                    try {
                        // Gson re-serialises the response data so it can be parsed as a JSONArray;
                        // if the data is not an array this throws, is caught below, and the list
                        // stays empty.
                        val jsonArray = JSONArray(NetManager.gson().toJson(data.data))
                        // On an empty array the range is 0..-1, so the loop body never runs.
                        for (i in 0..(jsonArray.length() - 1)) {
                            val goods = NetManager.gson().fromJson(jsonArray.get(i).toString(), Goods::class.java)
                            // Entries with realQty of 0 or less are dropped, e.g. quantities 3, 0,
                            // -1 keep only the first.
                            if (goods.realQty > 0) {
                                // Each child shows the parent item's photograph.
                                goods.photograph = preGoods.photograph
                                filteredGoods.add(goods)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // When nothing qualifies, the item's existing children are left untouched and
                    // showReturnGoods is not called.
                    if (CollectionUtils.isEmptyList(filteredGoods)) {
                        s.c("没有查到近期可退货的要货单据")
                    }else{
                        // Clearing first replaces the children, so repeated lookups on the same
                        // item do not duplicate them.
                        preGoods.childGoodsList.clear()
                        preGoods.childGoodsList.addAll(filteredGoods)
                        view?.showReturnGoods()
                    }
                }

                override fun onServerError(data: BaseBean) {
                    view?.hideLoading()
                    s.c(data.msg)
                }

                override fun onFailure(code: Int, errorMeg: String) {
                    view?.hideLoading()
                    s.b(errorMeg)
                }
            })
        }
    }


    fun searchGoods(keyword:String ,stockType:String,sheetType:String){
        view?.showLoading("正在查询...")
        // Cleared before the request, so a failed request leaves the list empty when it is shown.
        allGoods.clear()
        with(ApiUrls.instance){
            val params = commonParams
            params.put("source","1")
            params.put("branchNo", AppState.admin.dbBranchNo)
            params.put("dBranchNo",  AppState.admin.branchNo)
            params.put("condition",keyword)
            // Page 0 with a page size of 9999 asks for every match in one response.
            params.put("pageNow","0")
            params.put("pageSize","9999")
            val baseObserver = object : BaseObserver(){

                override fun onSuccess(result: BaseBean) {
                    view?.hideLoading()
                    allGoods.clear()
                    try{
                        val itemsJsonArray = JSONArray(NetManager.gson().toJson(result.data))
                        for(i in 0..(itemsJsonArray.length()-1)){
                            val goods = NetManager.gson().fromJson(itemsJsonArray.get(i).toString(),Goods::class.java)
                            // Kept only when enReturnGoods is "1" and stockType equals the
                            // requested one; anything else is skipped.
                            if(("1" == goods.enReturnGoods) && (stockType == goods.stockType)){
                                // For sheetType "1" the supply limit is raised to 9999.0; other
                                // sheet types keep the value from the server.
                                if(sheetType == "1"){
                                    goods.maxSupplyQty = 9999.0
                                }
                                // Every result starts unselected, whatever the server sent.
                                goods.selected = false
                                allGoods.add(goods)
                            }
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    view?.showGoods(keyword,allGoods)
                }
                override fun onFailure(code: Int, errorMeg: String) {
                    view?.hideLoading()
                    // On failure the list was already cleared, so the view receives the keyword
                    // with an empty list.
                    view?.showGoods(keyword,allGoods)
                    s.b(errorMeg)
                }

                override fun onServerError(data: BaseBean) {
                    view?.hideLoading()
                    view?.showGoods(keyword,allGoods)
                    s.c(data.msg)
                }
            }
            NetManager.request(activity,salesmanReturnItemSearchUrl,params,baseObserver)
        }
    }
}
