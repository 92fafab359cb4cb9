/*
 * Fetches the sheets for one stock type and lets the list view narrow them by sheet number.
 * loadSheets replaces allSheets with the server result and always ends in filterSheets with the
 * given keyword, including on failure. Because allSheets is cleared before the request, a failed
 * load shows an empty list.
 */
package app.sheet.search

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Sheet

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.StringUtil

import org.json.JSONArray

class SheetSearchPresenter(var activity: RxAppCompatActivity) : BasePresenter<SheetListView>() {
    val allSheets= mutableListOf<Sheet>()
    private val filteredSheets = mutableListOf<Sheet>()

    /**
     * A blank keyword shows every sheet; otherwise matching is a case-sensitive substring test, so
     * "012" matches sheetNo "A0123".
     */
    fun filterSheets(keyWord:String){
        filteredSheets.clear()
        if(StringUtil.instance.isBlank(keyWord)){
            filteredSheets.addAll(allSheets)
        }else{
            allSheets.filterTo(filteredSheets){
                it.sheetNo.contains(keyWord)
            }
        }
        // Requires an attached view; with none, the !! throws.
        view!!.showSheets(filteredSheets)
    }

    /**
     * The keyword defaults to empty, so a plain load shows all sheets.
     */
    fun loadSheets(stockType:String ,keyWord:String=""){
        allSheets.clear()
        with(ApiUrls.instance){
            val params = commonParams
            params.put("dcBranchNo", AppState.admin.dbBranchNo)
            params.put("stockType", stockType)
            NetManager.request(activity,returnYhSheetNoUrl,params,object : BaseObserver(){
                override fun onSuccess(result: BaseBean) {
                    try{
                        val sheetsJsonArray = JSONArray(NetManager.gson().toJson(result.data))
                        (0.until(sheetsJsonArray.length())).forEach{ i ->
                            val sheet = NetManager.gson().fromJson(sheetsJsonArray.getJSONObject(i).toString(), Sheet::class.java)
                            // Sheets are kept in the order the server returned them; no sorting
                            // happens here.
                            allSheets.add(sheet)
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    filterSheets(keyWord)
                }

                override fun onFailure(code: Int, errorMeg: String) {
                    s.b(errorMeg)
                    filterSheets(keyWord)
                }
                override fun onServerError(result: BaseBean) {
                    s.c(result.msg)
                    filterSheets(keyWord)
                }
            })

        }
    }
}
