/*
 * Holds the data for the return request screen and talks to the server in a fixed chain.
 * loadReturnTypes fills returnTypes and then always calls loadGoods, whether it succeeds or fails.
 * loadGoods applies a default return type to each parsed Goods and always ends with
 * view.showGoods. The adapter reads returnTypes and getReturnTypeName through the activity.
 * submitReturn sends every goodsList entry whose count is above zero.
 */
package app.mine.returns.presenter

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.DrReturnType
import com.bradavia.dianjia.bean.Goods
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONObject

/**
 * 申请退货 Presenter
 */
class ReturnAddPresenter(private val activity: RxAppCompatActivity) : BasePresenter<ReturnAddView>() {

    /**
     * Filled by loadReturnTypes in server order and not cleared there; the adapter's type popup
     * indexes this list by position.
     */
    val returnTypes: MutableList<DrReturnType> = ArrayList()
    /**
     * Cleared at the start of each loadGoods, so a failed load shows an empty list.
     */
    val goodsList: MutableList<Goods> = ArrayList()

    fun loadReturnTypes(sheetNo: String) {
        val urls = ApiUrls.instance
        val params = urls.commonParams
        NetManager.post(activity, urls.drReturnTypeUrl, params, object : BaseObserver() {
            // Both error paths still load goods, but without types loaded no default type can be
            // found.
            override fun onFailure(i: Int, errorMeg: String) { loadGoods(sheetNo) }
            override fun onServerError(baseBean: BaseBean) { loadGoods(sheetNo) }

            override fun onSuccess(baseBean: BaseBean) {
                // A parse error stops adding further types, keeps the ones already added, and
                // still reaches loadGoods.
                try {
                    val dataJson = NetManager.json().toJson(baseBean.data)
                    val array = JSONArray(dataJson)
                    for (i in 0 until array.length()) {
                        val item = NetManager.json().fromJson(array.get(i).toString(), DrReturnType::class.java)
                        returnTypes.add(item)
                    }
                } catch (e: Exception) { e.printStackTrace() }
                loadGoods(sheetNo)
            }
        })
    }

    fun loadGoods(sheetNo: String) {
        goodsList.clear()
        // 查询收货商品
        val params = ApiUrls.instance.commonParams
        params.put("dcBranchNo", AppState.admin.dbBranchNo)
        params.put("sheetNo", sheetNo)

        // Computed from returnTypes when the call starts, which is why loading the types is
        // chained before this request.
        val defaultReturnType = returnTypes.firstOrNull { kt -> kt.keyCnValue.equals("差异退货") }?.keyId

        NetManager.post(activity, ApiUrls.instance.needByYhSheetNoUrl, params, object : BaseObserver() {
            // Even on failure the view receives the list, which is empty at this point because it
            // was cleared above.
            override fun onFailure(i: Int, errorMeg: String) { s.b(errorMeg); view?.showGoods(goodsList) }
            override fun onServerError(baseBean: BaseBean) { s.c(baseBean.msg); view?.showGoods(goodsList) }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val dataJson = NetManager.json().toJson(baseBean.data)
                    val arr = JSONArray(dataJson)
                    for (i in 0 until arr.length()) {
                        val goodsData = arr.getJSONObject(i).toString()
                        val goods = NetManager.json().fromJson(goodsData, Goods::class.java)
                        // When no type has that literal name, each Goods keeps the returnType it
                        // was parsed with.
                        if (!StringUtil.instance.isBlank(defaultReturnType)) {
                            goods.returnType = defaultReturnType!!
                        }
                        goodsList.add(goods)
                    }
                } catch (e: Exception) { e.printStackTrace() }
                // If parsing fails partway, the view gets the goods parsed before the failing
                // item.
                view?.showGoods(goodsList)
            }
        })
    }

    /**
     * If several types share a keyId the last one wins; an unknown keyId gives "".
     */
    fun getReturnTypeName(keyId: String): String =
        returnTypes.lastOrNull { keyId == it.keyId }?.keyCnValue ?: ""

    fun submitReturn(stockType: String, memo: String) {
        view?.showLoading("正在提交...")
        val params = ApiUrls.instance.commonParams
        params.put("stockType", stockType)
        params.put("dbranchNo", AppState.admin.dbBranchNo)
        params.put("operName", AppState.admin.username)
        params.put("memo", memo)
        params.put("refundWay", "-1")
        params.put("sheetType", "0")
        params.put("sheetSource", "shanghu")
        params.put("source", "1")

        val dataArr = JSONArray()
        for (g in goodsList) {
            // Lines with count 0 are left out of the request entirely; numbers are sent as
            // strings, so a count of 2.0 is sent as "2.0".
            if (g.count > 0) {
                val obj = JSONObject()
                obj.put("itemNo", g.itemNo)
                obj.put("voucherId", g.voucherId)
                // The line's sheetNo is sent under the voucherNo key.
                obj.put("voucherNo", g.sheetNo)
                obj.put("memo", "")
                obj.put("realQty", "${g.count}")
                obj.put("returnType", g.returnType)
                obj.put("productionDate", g.productionDate)
                obj.put("avgPrice", "${g.avgPrice}")
                obj.put("imgName", g.returnPicName)
                dataArr.put(obj)
            }
        }
        params.put("data", dataArr.toString())

        NetManager.post(activity, ApiUrls.instance.submitReturnOrderUrl, params, object : BaseObserver() {
            // On either error the loading indicator is hidden and onSubmitted is not called.
            override fun onFailure(i: Int, errorMeg: String) { view?.hideLoading(); s.c(errorMeg) }
            override fun onServerError(baseBean: BaseBean) { view?.hideLoading(); s.c(baseBean.msg) }
            override fun onSuccess(baseBean: BaseBean) {
                view?.hideLoading()
                view?.onSubmitted()
            }
        })
    }
}
