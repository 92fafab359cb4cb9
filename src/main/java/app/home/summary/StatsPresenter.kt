/*
 * Fetches six home-screen figures from the server, each through its own load method that callers
 * can run independently and in any order. Each method starts from ApiUrls.instance.commonParams,
 * adds its own fields and sends the request through NetManager with the host fragment. A
 * successful payload is turned back into JSON text with Gson and read with org.json. Results reach
 * the view through a null-safe call, so nothing is shown when no view is attached at that moment.
 */
package app.home.summary

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.NumberUtils
import com.bradavia.dianjia.api.BaseBean
import app.mvp.base.BaseFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the summary figures shown on the home screen and passes them to [StatsView].
 */
class StatsPresenter(@JvmField var fragment: BaseFragment) : BasePresenter<StatsView>() {

    /**
     * Reads name and phone from the returned object; if either key is missing, the JSONException
     * is only logged and showContact is not called.
     */
    fun loadContact() {
        val params = ApiUrls.instance.commonParams
        val url = ApiUrls.instance.findSalesManInfoUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(bean.data))
                    val name = data.getString("name")
                    val phone = data.getString("phone")
                    view?.showContact(name, phone)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Failures and server errors leave the contact display unchanged, unlike the two count
            // loaders, which fall back to zero.
            override fun onFailure(errorCode: Int, errorMeg: String) {
            }

            override fun onServerError(bean: BaseBean) {
            }
        })
    }

    /**
     * Reports how many entries the returned array holds for the session's dbBranchNo, and each of
     * the three callbacks ends in a showDcBranchCount call, with 0 on any failure.
     */
    fun loadDcBranchCount() {
        val params = ApiUrls.instance.commonParams
        // The session's dbBranchNo value is sent under the key dcBranchNo.
        params.put("dcBranchNo", AppState.UserSession.admin.dbBranchNo)
        val url = ApiUrls.instance.branchOrderActivityUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                // A response that is not a JSON array counts as empty
                val count = try {
                    // For example, a three-element array gives a count of 3.
                    JSONArray(NetManager.getGson().toJson(bean.data)).length()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0
                }
                view?.showDcBranchCount(count)
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view?.showDcBranchCount(0)
            }

            override fun onServerError(bean: BaseBean) {
                view?.showDcBranchCount(0)
            }
        })
    }

    /**
     * Counts items for the session's branchNo with sendType fixed to "1"; like the branch count,
     * every callback path reports a number and falls back to 0.
     */
    fun loadReceiveCount() {
        val params = ApiUrls.instance.commonParams
        params.put("receiveNo", AppState.UserSession.admin.branchNo)
        params.put("sendType", "1")
        val url = ApiUrls.instance.countUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                try {
                    // The parsed double is truncated by toInt, so a parsed 3.7 becomes 3; any
                    // exception thrown here, not only a JSON error, reports 0 through the catch
                    // below.
                    val count = NumberUtils.parseDouble(bean.data.toString())
                    view?.showReceiveCount(count.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                    view?.showReceiveCount(0)
                }
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                view?.showReceiveCount(0)
            }

            override fun onServerError(bean: BaseBean) {
                view?.showReceiveCount(0)
            }
        })
    }

    /**
     * Reads couponsCount and vouchersCount for the session's dbBranchNo; if either field is
     * missing or not an integer, showCoupons is skipped entirely.
     */
    fun loadCoupons() {
        val params = ApiUrls.instance.commonParams
        params.put("dbranchNo", AppState.UserSession.admin.dbBranchNo)
        val url = ApiUrls.instance.unusedCouponsSumUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(bean.data))
                    val couponsCount = data.getInt("couponsCount")
                    val vouchersCount = data.getInt("vouchersCount")
                    view?.showCoupons(couponsCount, vouchersCount)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // No view call happens on failure, so the view keeps whatever coupon figures it last
            // showed.
            override fun onFailure(errorCode: Int, errorMeg: String) {
            }

            override fun onServerError(bean: BaseBean) {
            }
        })
    }

    /**
     * Sends only the common parameters and expects four integer fields; all four must parse before
     * showOrderCounts runs, so one bad field drops the whole update.
     */
    fun loadOrderCounts() {
        val params = ApiUrls.instance.commonParams
        val url = ApiUrls.instance.searchOrderCountUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(bean.data))
                    val unpay = data.getInt("unpay")
                    val unreceive = data.getInt("unreceive")
                    val finished = data.getInt("finished")
                    val canceled = data.getInt("canceled")
                    view?.showOrderCounts(unpay, unreceive, finished, canceled)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
            }

            override fun onServerError(bean: BaseBean) {
            }
        })
    }

    /**
     * startDate and endDate go to the server unchanged, with no format check in this method.
     */
    fun loadAmounts(startDate: String, endDate: String) {
        val params = ApiUrls.instance.commonParams
        params.put("dbranchNo", AppState.UserSession.admin.dbBranchNo)
        params.put("startDate", startDate)
        params.put("endDate", endDate)
        val url = ApiUrls.instance.sheetAmtSearchUrl

        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onSuccess(bean: BaseBean) {
                try {
                    // diAmt, doAmt and drAmt are read as doubles and memo5 as a string; any
                    // missing key aborts before showAmounts is called.
                    val data = JSONObject(NetManager.getGson().toJson(bean.data))
                    val diAmt = data.getDouble("diAmt")
                    val doAmt = data.getDouble("doAmt")
                    val drAmt = data.getDouble("drAmt")
                    val memo = data.getString("memo5")
                    view?.showAmounts(diAmt, doAmt, drAmt, memo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // As with the other loaders that have no count fallback, failures produce no view
            // call.
            override fun onFailure(errorCode: Int, errorMeg: String) {
            }

            override fun onServerError(bean: BaseBean) {
            }
        })
    }
}
