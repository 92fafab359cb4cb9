/*
 * Lists, adds, edits and deletes invoice headers (taxpayer name and tax number) through the
 * server. loadReceipts maps the response into Receipt objects and always hands the view a list,
 * which is empty when the request fails. The three edits share submit, which shows a loading view
 * and hides it on every outcome. submit reloads the list only on success, so a rejected change
 * leaves the shown list as it was.
 */
package app.mvp.mine.receipt

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Receipt
import d.f.a.a.c.s
import org.json.JSONArray

/**
 * 发票抬头: list, add, update and delete; every change reloads the list.
 */
class ReceiptPresenter(private val activity: RxAppCompatActivity) : BasePresenter<ReceiptView>() {

    /** 查询发票抬头 */
    fun loadReceipts() {
        val urls = ApiUrls.instance
        OpickLoader.request(activity, urls.selectInvoiceHeadUrl, urls.getCommonParams(), object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val receipts = ArrayList<Receipt>()
                try {
                    // The response data is a Gson-mapped object, so it is written back to JSON,
                    // read as an array, and each element is mapped to Receipt.
                    val array = JSONArray(OpickLoader.getGson().toJson(baseBean.data))
                    for (i in 0 until array.length()) {
                        receipts.add(OpickLoader.getGson().fromJson(array.getJSONObject(i).toString(), Receipt::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                view?.showReceipts(receipts)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                // Both error paths still pass an empty list, so the view is always told what to
                // show.
                view?.showReceipts(ArrayList())
            }

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                view?.showReceipts(ArrayList())
            }
        })
    }

    /** 新增发票抬头 */
    fun addReceipt(taxpayer: String, taxNumber: String) {
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        params["taxpayer"] = taxpayer
        params["taxNumber"] = taxNumber
        submit(urls.addInvoiceHeadUrl, params)
    }

    /** 修改发票抬头 */
    fun updateReceipt(item: Receipt, taxpayer: String, taxNumber: String) {
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        // The id of the existing header selects which row the server changes; taxpayer and
        // taxNumber replace its values.
        params["id"] = item.id
        params["taxpayer"] = taxpayer
        params["taxNumber"] = taxNumber
        submit(urls.updateInvoiceHeadUrl, params)
    }

    /** 删除发票抬头 */
    fun deleteReceipt(item: Receipt) {
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        // Deleting needs only the id on top of the common fields.
        params["id"] = item.id
        submit(urls.deleteInvoiceHeadUrl, params)
    }

    /**
     * Shared by add, update and delete. The caller's params already hold the common fields from
     * getCommonParams.
     */
    private fun submit(url: String, params: HashMap<String, String>) {
        view?.showLoadingView("正在提交...")
        OpickLoader.request(activity, url, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                view?.hideLoadingView()
                // Reloads after hiding the loading view, so the list shows the server's state
                // after the change; loadReceipts shows no loading view of its own.
                loadReceipts()
            }

            override fun onServerError(baseBean: BaseBean) {
                view?.hideLoadingView()
                s.c(baseBean.msg)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                view?.hideLoadingView()
                s.b(errorMeg)
            }
        })
    }
}
