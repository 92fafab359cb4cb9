/*
 * Fetches the line items of one reconciliation bill and hands them to a BillDetailView.
 * loadDetails empties the details list and sends the bill's transNo and sheetNo with the common
 * request parameters. Each of the three callbacks ends by passing that same list to showDetails,
 * so the view is updated on success, failure and server error alike.
 */
package app.bill.detail

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Bill
import com.bradavia.dianjia.bean.BillDetail
import common.util.ToastUtil
import org.json.JSONArray
import org.json.JSONException

class BillDetailPresenter(var activity: RxAppCompatActivity) : BasePresenter<BillDetailView>() {

    /**
     * The presenter owns this list and passes it to the view directly, not as a copy, so the view
     * sees later changes to it.
     */
    val details = mutableListOf<BillDetail>()

    /**
     * Details are cleared at the start of each call, so each call replaces the items from earlier calls.
     */
    fun loadDetails(bill: Bill) {
        details.clear()
        val map = ApiUrls.commonParams
        map["transNo"] = bill.transNo
        map["sheetNo"] = bill.sheetNo

        NetManager.request(activity, ApiUrls.storesReconciliationDetailUrl, map, object : BaseObserver() {
            override fun onFailure(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                view!!.showDetails(details)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The response data is serialized again with Gson and parsed as a JSON array,
                    // and each element becomes one BillDetail. A JSONException stops the loop, but
                    // items added before it are still shown.
                    val jsonArray = JSONArray(NetManager.getGson().toJson(baseBean.data))
                    val size = jsonArray.length()
                    for (index in 0 until size) {
                        val itemObj = NetManager.getGson().fromJson(jsonArray.getJSONObject(index).toString(), BillDetail::class.java)
                        details.add(itemObj)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                view!!.showDetails(details)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                view!!.showDetails(details)
            }

        })
    }

}
