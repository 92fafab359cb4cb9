/*
 * Loads the list of return reasons and submits return orders for the logged-in branch. loadData
 * fills returnTypes, and returnTypeName searches that list, so names resolve only after a
 * successful load. submitReturnOrder builds one JSON line per goods or delivery line and posts
 * them with the branch and operator taken from the stored admin row. The loading view is hidden on
 * every outcome, but the view hears of success only when the server accepts the order.
 */
package app.mine.returns.adapter

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.DrReturnType
import com.bradavia.dianjia.bean.Goods
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject

/**
 * 退货录入 Presenter: return types, and the return order of goods or of delivery lines
 */
class ReturnAddPresenter(private val activity: RxAppCompatActivity) : BasePresenter<ReturnAddView>() {

    /**
     * Replaced on each successful load; a failed or rejected load keeps the previous contents.
     */
    val returnTypes: MutableList<DrReturnType> = ArrayList()

    fun loadData() {
        NetManager.request(activity, ApiUrls.drReturnTypeUrl, ApiUrls.commonParams, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) { s.b(errorMeg) }
            override fun onServerError(data: BaseBean) { s.c(data.msg) }
            override fun onSuccess(data: BaseBean) {
                // Clearing before parsing means an error partway through leaves only the reasons
                // read so far, for example two of five.
                returnTypes.clear()
                try {
                    // The response data arrives as a Gson-mapped object, so it is written back to
                    // JSON and read as an array before each element is mapped to DrReturnType.
                    val array = JSONArray(NetManager.getGson().toJson(data.data))
                    for (i in 0 until array.length()) {
                        returnTypes.add(NetManager.getGson().fromJson(array.get(i).toString(), DrReturnType::class.java))
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        })
    }

    /**
     * The last match wins: with reasons ("1","Damaged") and ("1","Expired"), key "1" gives
     * "Expired"; an unknown key or a list not yet loaded gives an empty string.
     */
    fun returnTypeName(keyId: String): String =
        returnTypes.lastOrNull { keyId == it.keyId }?.keyCnValue ?: ""

    fun getReturnTypeName(keyId: String) = returnTypeName(keyId)

    /**
     * sheetType "0": the delivery lines (childGoodsList) of each goods; else the goods themselves.
     * Only lines with a positive count are sent.
     */
    fun submitReturnOrder(sheetType: String, stockType: String, goodsList: MutableList<Goods>, memo: String) {
        view?.showLoading("正在提交...")
        val params = ApiUrls.commonParams
        params.put("stockType", stockType)
        params.put("dbranchNo", AppState.admin.dbBranchNo)
        params.put("operName", AppState.admin.username)
        params.put("memo", memo)
        params.put("refundWay", "-1")
        params.put("sheetType", sheetType)
        params.put("sheetSource", "shanghu")
        params.put("source", "1")

        // For sheetType "0" the lines are the children of every goods item. Goods A with children
        // of count 2 and 0, plus goods B with one child of count 1, give three lines, and the
        // check below keeps two of them.
        val lines = if (sheetType == "0") goodsList.flatMap { it.childGoodsList } else goodsList
        val dataArr = JSONArray()
        for (g in lines) {
            if (g.count > 0) {
                val obj = JSONObject()
                obj.put("itemNo", g.itemNo)
                obj.put("voucherId", g.voucherId)
                obj.put("voucherNo", g.sheetNo)
                obj.put("memo", "")
                // count is a Double, so a count of 2 is sent as the text "2.0".
                obj.put("realQty", "${g.count}")
                obj.put("returnType", g.returnType)
                obj.put("productionDate", g.productionDate)
                // Delivery lines carry their average cost, while plain goods lines send their
                // price under the same key.
                obj.put("avgPrice", "${if (sheetType == "0") g.avgPrice else g.price}")
                obj.put("imgName", g.returnPicName)
                dataArr.put(obj)
            }
        }
        // The lines travel as one JSON string under "data", not as separate form fields.
        params.put("data", dataArr.toString())

        NetManager.request(activity, ApiUrls.submitReturnOrderUrl, params, object : BaseObserver() {
            // Every outcome hides the loading view; only onSuccess tells the view the order went
            // through.
            override fun onFailure(code: Int, errorMeg: String) { view?.hideLoading(); s.c(errorMeg) }
            override fun onServerError(data: BaseBean) { view?.hideLoading(); s.c(data.msg) }
            override fun onSuccess(data: BaseBean) {
                view?.hideLoading()
                view?.onSubmitSuccess()
            }
        })
    }
}
