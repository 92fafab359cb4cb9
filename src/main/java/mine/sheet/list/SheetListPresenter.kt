/*
 * Loads sheet lists from one of three endpoints and filters them locally by sheet number. Each
 * loader clears allSheets, takes a new loadSeq, posts its own parameters and parses its own
 * response shape. It then calls filterSheets with the caller's keyword, which rebuilds
 * filteredSheets and pushes it to the attached view. Only the success path compares its sequence
 * with loadSeq; the failure paths pass their message to s.b or s.c and refilter regardless.
 */
package mine.sheet.list

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import app.config.AppState
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed to requestByActivity with every request.
 */
class SheetListPresenter(private var activity: RxAppCompatActivity) : BasePresenter<SheetListView>() {

    /**
     * Emptied when a load starts, so filterSheets called before the response arrives shows
     * nothing.
     */
    val allSheets: MutableList<Sheet> = ArrayList()
    /**
     * The same list instance is handed to showSheets each time, so its contents change under the
     * view on every later filter.
     */
    val filteredSheets: MutableList<Sheet> = ArrayList()
    // Id of the latest load. Results from older loads are dropped.
    private var loadSeq = 0

    /**
     * A blank keyword, as judged by StringUtil.isBlank, copies every sheet; otherwise the match is
     * a case-sensitive substring of sheetNo, so "12" keeps "XS1203" and drops "XS1023".
     */
    fun filterSheets(keyWord: String) {

        filteredSheets.clear()
        if (StringUtil.isBlank(keyWord)) {
            filteredSheets.addAll(allSheets)
        } else {
            allSheets.forEach { sheet: Sheet ->
                if (sheet.sheetNo.contains(keyWord)) {
                    filteredSheets.add(sheet)
                }
            }
        }
        // A view must be attached. view!! throws NullPointerException otherwise.
        view!!.showSheets(filteredSheets)
    }

    fun loadSheetsByFlag(flag: Int, keyWord: String = "") {
        allSheets.clear()
        // If load A takes seq 1 and load B takes seq 2, A's success arriving later sees 1 != 2 and
        // is dropped.
        val seq = ++loadSeq
        val params = ApiUrls.instance.commonParams
        params.put("supplyFlag", flag.toString())
        // Always sent empty; keyword matching happens only in filterSheets.
        params.put("condition","")
        NetManager.requestByActivity(activity, ApiUrls.instance.orderListUrl, params, object : BaseObserver() {
            override fun onFailure(failureCode: Int, errorMeg: String) {
                // allSheets was cleared when this load began, so this usually pushes an empty
                // list.
                s.b(errorMeg)
                filterSheets(keyWord)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                filterSheets(keyWord)
            }

            override fun onSuccess(baseBean: BaseBean) {
                if (seq != loadSeq) return
                try {
                    val dataArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                    val count = dataArray.length()
                    for (i in 0 until count) {
                        // getJSONObject throws for any element that is not an object, ending the
                        // loop and keeping only the sheets added before it.
                        val sheet = NetManager.gson.fromJson(dataArray.getJSONObject(i).toString(), Sheet::class.java)
                        allSheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }

    fun loadSheetsByRange(flag: Int, startDate: String, endDate: String, keyWord: String = "") {
        allSheets.clear()
        val seq = ++loadSeq
        val params = ApiUrls.instance.commonParams
        params.put("dbranchNo", AppState.getAdmin().dbBranchNo)
        // Only flag 8 restricts the query to a date range
        if (8 == flag) {
            params.put("startDate", startDate)
            params.put("endDate", endDate)
        }
        NetManager.requestByActivity(activity, ApiUrls.instance.searchReturnOrderUrl, params, object : BaseObserver() {
            override fun onFailure(failureCode: Int, errorMeg: String) {
                s.b(errorMeg)
                filterSheets(keyWord)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                filterSheets(keyWord)
            }

            override fun onSuccess(baseBean: BaseBean) {
                if (seq != loadSeq) return
                try {
                    val dataArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                    val count = dataArray.length()
                    for (i in 0 until count) {
                        val sheetJson = dataArray.getJSONObject(i)
                        // Each element needs a "master" object and a "details" array; a missing
                        // key throws before allSheets.add, so that sheet and all later ones are
                        // dropped.
                        val sheet = NetManager.gson.fromJson(sheetJson.getJSONObject("master").toString(), Sheet::class.java)
                        val detailArray = sheetJson.getJSONArray("details")
                        val detailSize = detailArray.length()
                        for (j in 0 until detailSize) {
                            val detail = NetManager.gson.fromJson(detailArray.getJSONObject(j).toString(), Goods::class.java)
                            sheet.details.add(detail)
                        }
                        allSheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }

    fun loadSheetsByType(flag: Int, startDate: String, endDate: String, keyWord: String = "") {
        allSheets.clear()
        val seq = ++loadSeq
        val params = ApiUrls.instance.commonParams
        // The endpoint gets the flag shifted down by 5, so flag 7 is sent as type "2".
        params.put("type", (flag - 5).toString())
        params.put("startDate", startDate)
        params.put("endDate", endDate)
        NetManager.requestByActivity(activity, ApiUrls.instance.sheetSearchUrl, params, object : BaseObserver() {
            override fun onFailure(failureCode: Int, errorMeg: String) {
                s.b(errorMeg)
                filterSheets(keyWord)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                filterSheets(keyWord)
            }

            override fun onSuccess(baseBean: BaseBean) {
                if (seq != loadSeq) return

                try {
                    // Here the data must be an object whose "sheet" key holds the array.
                    val dataArray = JSONObject(NetManager.gson.toJson(baseBean.data)).getJSONArray("sheet")
                    val count = dataArray.length()
                    for (i in 0 until count) {
                        val sheet = NetManager.gson.fromJson(dataArray.getJSONObject(i).toString(), Sheet::class.java)
                        allSheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }
}
