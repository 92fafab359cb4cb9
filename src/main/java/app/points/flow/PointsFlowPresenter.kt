/*
 * Fetches the points flow list and the branch point total for a PointsFlowView. loadFlows builds a
 * fresh list on each call and drops entries whose accNum is 0.0. It sorts the rest by operDate
 * from earliest to latest and shows them. A failed request shows the list as collected so far,
 * which is empty. loadTotalAmount shows the total as an Int and does nothing on failure.
 */
package app.points.flow

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.IntergralFlow
import d.f.a.a.c.s
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import app.util.NumberUtils
import org.json.JSONArray
import org.json.JSONException

class PointsFlowPresenter(private val activity: RxAppCompatActivity) : BasePresenter<PointsFlowView>(){
    fun loadFlows(){
        val flows = mutableListOf<IntergralFlow>()
        //获取积分流水列表
        val params = ApiUrls.commonParams
        NetManager.request(activity, ApiUrls.findSupplyAccListUrl, params, object: BaseObserver(){
            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.showFlows(flows)
            }

            override fun onServerError(data: BaseBean) {
                s.c(data.msg)
                view!!.showFlows(flows)
            }

            override fun onSuccess(data: BaseBean) {
                try {
                    val gson = NetManager.getGson()
                    val jsonArray = JSONArray(gson.toJson(data.data))
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val flow = gson.fromJson(jsonObject.toString(), IntergralFlow::class.java)
                        // This is an exact 0.0 comparison, so only entries with no point change
                        // are dropped and tiny nonzero amounts stay.
                        if(flow.accNum!=0.0) {//积分流水筛出积分为0的数据
                            flows.add(flow)
                        }
                    }
                } catch (e: JSONException) {
                    // Entries parsed before a JSONException stay in the list and are still sorted
                    // and shown.
                    e.printStackTrace()
                }
                if(flows.size > 1) {
                    flows.sortWith(FlowOperDateComparator())
                }
                view!!.showFlows(flows)
            }

        })
    }

    fun loadTotalAmount() {
        val params = ApiUrls.commonParams
        NetManager.request(activity, ApiUrls.branchPointUrl, params, object : BaseObserver() {
            // Failures are ignored, so the view keeps whatever total it showed before.
            override fun onFailure(code: Int, errorMeg: String) {
            }

            override fun onServerError(data: BaseBean) {
            }

            override fun onSuccess(data: BaseBean) {
                try {
                    // toInt truncates toward zero, so a total of 12.9 shows as 12 and -3.7 shows
                    // as -3.
                    val sc = NumberUtils.parseDouble(data.data.toString())
                    view!!.showTotalAmount(sc.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
