/*
 * Fetches the branch's wallet balance and pays an unpaid order again. submitRecharge stores the
 * balance in balance, which getAmount returns, and leaves it unchanged when the request or the
 * parsing fails. payAgain posts the caller's params to the order-pay endpoint. It reports through
 * onPayResult with code 1 on success, 2 on a server error and 3 on a request failure, and passes
 * amount back unchanged.
 */
package app.recharge

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppEnvironment
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.NumberUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import org.json.JSONObject

/**
 * 订单再支付: the wallet balance, and paying an unpaid order again.
 */
class RechargePresenter(private val activity: RxAppCompatActivity) : BasePresenter<PayResultCallback>() {

    /** 钱包余额 */
    var balance = 0.0

    fun getAmount(): Double = balance

    /** 获取账户余额 */
    fun submitRecharge() {
        val urls = ApiUrls.instance
        OpickLoader.request(activity, urls.accBranchInfoAmtUrl, urls.getCommonParams(), object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The response data is written back to JSON so its amount keys can be read by
                    // name.
                    val dataJo = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    // The same rule as the settlement page: accAmt from this ERP version on, else czAmt.
                    val version = NumberUtils.parseDouble(AppState.getCommonSetting().erpVersion)
                    // With erpVersion "9.1" or "10" the balance is accAmt; with "9.0" it is czAmt.
                    // A missing key throws, is caught, and leaves balance as before.
                    balance = if (version >= AppEnvironment.versionNumber) dataJo.getDouble("accAmt") else dataJo.getDouble("czAmt")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Neither error path touches balance or the view, so getAmount keeps returning the
            // last value read.
            override fun onFailure(code: Int, errorMeg: String) {
            }

            override fun onServerError(baseBean: BaseBean) {
            }
        })
    }

    /** 订单再支付 */
    fun payAgain(params: HashMap<String, String>, amount: Double) {
        OpickLoader.request(activity, ApiUrls.instance.orderPayUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // On success, data is the response data as text.
                view?.onPayResult(1, amount, baseBean.data.toString())
            }

            override fun onServerError(baseBean: BaseBean) {
                view?.onPayResult(2, amount, baseBean.msg)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                view?.onPayResult(3, amount, errorMeg)
            }
        })
    }
}
