/*
 * Loads the recharge packages from the server, maps each element of the response to a Recharge and
 * passes the list to the view.
 */
package com.app.core.mvp.mine.recharge

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Recharge
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import d.f.a.a.c.s
import org.json.JSONArray

/**
 * 充值套餐 Presenter
 */
class RechargePresenter(private val activity: RxAppCompatActivity) : BasePresenter<RechargeView>() {

    // The view gets a list on every outcome, so the free-amount entry is always shown.
    fun loadRechargeList() {
        // Created before the request, so both error paths hand the view this list while it is
        // still empty.
        val rechargeList = mutableListOf<Recharge>()
        NetManager.request(activity, ApiUrls.rechargeSettingUrl, ApiUrls.commonParams, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                view?.showRechargeList(rechargeList)
            }

            override fun onServerError(data: BaseBean) {
                s.c(data.msg)
                view?.showRechargeList(rechargeList)
            }

            override fun onSuccess(data: BaseBean) {
                try {
                    val gson = NetManager.getGson()
                    // The response data is written back to JSON and read as an array before each
                    // element is mapped.
                    val jsonArray = JSONArray(gson.toJson(data.data))
                    for (i in 0 until jsonArray.length()) {
                        rechargeList.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), Recharge::class.java))
                    }
                } catch (e: Exception) {
                    // A bad element stops the parsing, but the packages read before it are still
                    // shown.
                    e.printStackTrace()
                }
                view?.showRechargeList(rechargeList)
            }
        })
    }
}
