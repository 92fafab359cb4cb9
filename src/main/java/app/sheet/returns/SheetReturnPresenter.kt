/*
 * Loads return sheets from the server, builds each Sheet from its master record plus its detail
 * goods, and shows them filtered by operation type. loadSheets refills allSheets, sorts it, then
 * calls filterByType, which rebuilds filteredSheets and passes it to showSheets. The failure paths
 * also call filterByType, and because allSheets is cleared before the request, the view then gets
 * an empty list.
 */
package app.sheet.returns

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter

import org.json.JSONArray

class SheetReturnPresenter(var activity: RxAppCompatActivity) : BasePresenter<SheetReturnView>() {

    val allSheets= mutableListOf<Sheet>()
    private val filteredSheets= mutableListOf<Sheet>()

    /**
     * Type 0 keeps sheets whose operType is neither "8" nor "9", type 1 only "8", type 2 only "9";
     * any other type shows an empty list. With operTypes "1", "8", "9", type 0 yields only the "1"
     * sheet.
     */
    fun filterByType(type:Int){
        filteredSheets.clear();
        when(type){
            0 -> {
                allSheets.filterTo(filteredSheets) {
                    it.operType != "8" && it.operType != "9"
                }
            }
            1 -> {
                allSheets.filterTo(filteredSheets) {
                    it.operType == "8"
                }
            }
            2 -> {
                allSheets.filterTo(filteredSheets) {
                    it.operType == "9"
                }
            }
        }
        view?.showSheets(filteredSheets)
    }

    fun loadSheets(type: Int){
        allSheets.clear()
        with(ApiUrls.instance){
            val params = commonParams
            params.put("source", "1")
            NetManager.request(activity, searchReturnOrderUrl, params, object : BaseObserver() {
                override fun onSuccess(baseBean: BaseBean) {
                    try {
                        val jsonArray = JSONArray(NetManager.gson().toJson(baseBean.data))
                        (0.until(jsonArray.length())).forEach {
                            val sheetItem = jsonArray.getJSONObject(it)
                            val masterItemJa = sheetItem.getJSONObject("master")
                            val masterItem = NetManager.gson().fromJson(masterItemJa.toString(), Sheet::class.java)
                            val goodsJa = sheetItem.getJSONArray("details")
                            for (i in 0 until goodsJa.length()) {
                                val goodsItem = NetManager.gson().fromJson(goodsJa.get(i).toString(), Goods::class.java)
                                // Detail goods are appended to the Sheet parsed from the master
                                // record.
                                masterItem.details.add(goodsItem)
                            }
                            allSheets.add(masterItem)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // newest sheets first
                    allSheets.sortByDescending { it.createDate }
                    // The sort runs before filtering, so each filtered list keeps the newest-first
                    // order.
                    filterByType(type)
                }

                override fun onFailure(code: Int, errorMeg: String) {
                    filterByType(type)
                    s.b(errorMeg)
                }


                override fun onServerError(baseBean: BaseBean) {
                    filterByType(type)
                    s.c(baseBean.msg)
                }
            })
        }
    }

}
