/*
 * Loads reconciliation bills for a date range and a payment and receipt status, then shows them in
 * a BillListView. loadBills may call getView first, then clears bills and sends the filters with
 * the common parameters. Every callback calls hideLoading before showBills with the presenter's
 * own list, so hideLoading runs even when showLoading was false.
 */
package app.bill.list

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Bill
import common.util.ToastUtil
import org.json.JSONArray
import org.json.JSONException

class BillListPresenter(var activity: RxAppCompatActivity) : BasePresenter<BillListView>() {

    val bills = mutableListOf<Bill>()

    fun loadBills(startDate: String, endDate: String, payStatus: Int, receiptStatus: Int, showLoading: Boolean = false) {
        if (showLoading)
            view!!.getView()


        bills.clear()
        val map = ApiUrls.commonParams
        map["startDate"] = startDate
        map["endDate"] = endDate
        // The status filters are sent as decimal strings, so payStatus 1 becomes "1".
        map["payStatus"] = payStatus.toString()
        map["receiptStatus"] = receiptStatus.toString()

        NetManager.request(activity, ApiUrls.storesReconciliationUrl, map, object : BaseObserver() {
            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.hideLoading()
                ToastUtil.showError(errorMeg)
                view!!.showBills(bills)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // Each element of the data array becomes one Bill. On a JSONException, the
                    // bills parsed before the bad element are still shown.
                    val jsonArray = JSONArray(NetManager.getGson().toJson(baseBean.data))
                    val size = jsonArray.length()
                    for (index in 0 until size) {
                        val itemObj = NetManager.getGson().fromJson(jsonArray.getJSONObject(index).toString(), Bill::class.java)
                        bills.add(itemObj)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                view!!.hideLoading()
                view!!.showBills(bills)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                view!!.showBills(bills)
            }

        })
    }

}
