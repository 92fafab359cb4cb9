/*
 * Fetches the branch's exhibits in two chained requests to the same endpoint: first with
 * approveFlag "0" into pendingExhibits, then with approveFlag "1" into approvedExhibits.
 * loadPendingExhibits starts loadApprovedExhibits from each of its three outcomes, so the second
 * request runs whether the first succeeded, failed or got a server error. The view is called only
 * from the second request's callbacks, once per outcome, so it is reached even when nothing was
 * parsed.
 */
package app.exhibit

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Exhibit
import d.f.a.a.c.s
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import org.json.JSONArray
import org.json.JSONException

class ExhibitPresenter(activity: RxAppCompatActivity) : BasePresenter<ExhibitView>() {

    private var activity = activity

    /**
     * Both lists are appended to by the response handlers and are not cleared by these methods, so
     * each call adds to what earlier calls stored.
     */
    val pendingExhibits = mutableListOf<Exhibit>()

    val approvedExhibits = mutableListOf<Exhibit>()

    /**
     * 加载 approveFlag 为 "0" 的陈列，结束后接着加载 approveFlag 为 "1" 的
     */
    fun loadPendingExhibits() {
        val apiUrls = ApiUrls
        val map = apiUrls.getCommonParams()
        map["approveFlag"] = "0"

        NetManager.request(activity, apiUrls.branchExhibitUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The response data is turned back into JSON text and read as an array. A
                    // JSONException stops the loop but keeps the exhibits already added, and the
                    // chain still moves on below.
                    val jsonData: String = NetManager.helper.toJson(baseBean.data)
                    val data = JSONArray(jsonData)
                    for (i in 0 until data.length()) {
                        val exhibit =
                            NetManager.helper.fromJson(data.getJSONObject(i).toString(), Exhibit::class.java)
                        pendingExhibits.add(exhibit)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                loadApprovedExhibits()
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                loadApprovedExhibits()
            }

            override fun onServerError(baseBean: BaseBean) {
                loadApprovedExhibits()
            }
        })
    }

    fun loadApprovedExhibits() {
        val apiUrls = ApiUrls
        val map = apiUrls.getCommonParams()
        map["approveFlag"] = "1"

        NetManager.request(activity, apiUrls.branchExhibitUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val jsonData: String = NetManager.helper.toJson(baseBean.data)
                    val data = JSONArray(jsonData)
                    for (i in 0 until data.length()) {
                        val exhibit =
                            NetManager.helper.fromJson(data.getJSONObject(i).toString(), Exhibit::class.java)
                        approvedExhibits.add(exhibit)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Success, failure and server error each end by handing pendingExhibits to the
                // view.
                view!!.onExhibitsLoaded(pendingExhibits)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.onExhibitsLoaded(pendingExhibits)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.onExhibitsLoaded(pendingExhibits)
            }
        })
    }
}
