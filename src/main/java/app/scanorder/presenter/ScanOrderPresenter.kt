/*
 * Loads scanned goods for a chosen date from LitePal into a list held by the presenter, hands that
 * list to the view, and can upload the same list to the server as a JSON array. uploadScanGoods
 * serializes whatever loadByDate last stored, so loading must come first for the upload to carry
 * any rows. The view shows a loading state during the request and is told of success or shown the
 * failure message.
 */
package app.scanorder.presenter

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.DateInfo
import com.bradavia.dianjia.bean.ScanGoods
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

class ScanOrderPresenter(var activity: RxAppCompatActivity) : BasePresenter<ScanOrderView>() {
    /**
     * Cleared and refilled on each load; the list object itself is passed to the view.
     */
    val scanGoods: MutableList<ScanGoods> = mutableListOf()

    //查询已扫描的自采商品
    fun loadByDate(selectDate: DateInfo) {
        scanGoods.clear()
        val list = LitePal.where("date = ? and itemId = ?", selectDate.dateTime, "")
            .find(ScanGoods::class.java)
        scanGoods.addAll(list)
        view!!.showScanGoods(scanGoods)
    }

    //导出已扫描的商品
    fun uploadScanGoods() {
        view?.showLoading("正在导出...")
        val params = ApiUrls.commonParams
        val jsonArray = JSONArray()
        // Each record becomes one JSON object, with salePrice and realQty sent as strings, e.g.
        // realQty 1.0 becomes "1.0".
        for (s in scanGoods) {
            val json = JSONObject().apply {
                put("itemName", s.itemName)
                put("itemSubno", s.itemSubno)
                put("operDate", s.date)
                put("salePrice", s.salePrice.toString())
                put("realQty", s.realQty.toString())
            }
            jsonArray.put(json)
        }
        // The whole array is sent as a single string under the data key alongside
        // ApiUrls.commonParams.
        params["data"] = jsonArray.toString()
        NetManager.request(
            activity,
            ApiUrls.saveBranchScanCodeUrl,
            params,
            object : BaseObserver() {
                // The failure and server-error callbacks each pass the message to s and then call
                // hideLoading.
                override fun onFailure(errorCode: Int, errorMeg: String) {
                    s.b(errorMeg)
                    view?.hideLoading()
                }

                override fun onServerError(baseBean: BaseBean) {
                    s.c(baseBean.msg)
                    view?.hideLoading()
                }

                override fun onSuccess(baseBean: BaseBean) {
                    view?.showUploadSuccess()
                }
            })
    }
}
