/*
 * Loads the coupons for one status code through the network loader, rebuilds the matching
 * in-memory list, sorts it and hands it to the attached view. Status "1", "2" and "3" each own one
 * of the three nullable lists. searchCouponList resets that list, then sends the request, and each
 * callback ends in publishCoupons with the same status. A view must be attached by the time a
 * response arrives, since publishing dereferences it with !!.
 */
package com.bradavia.dianjia.mvp.mine.coupon

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppState
import app.mvp.base.BasePresenter
import app.coupon.callback.CouponCallback
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Coupon
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONException

class CouponPresenter(private val activity: RxAppCompatActivity) : BasePresenter<CouponCallback>() {
    var availableCoupons: MutableList<Coupon>? = null
    var usedCoupons: MutableList<Coupon>? = null
    var expiredCoupons: MutableList<Coupon>? = null
    /**
     * 查询优惠券列表
     */
    fun searchCouponList(status: String, startDate: String, endDate: String) {
        // Resetting before the request means the error callbacks publish an empty list instead of
        // null. Any other status leaves every list untouched, and publishCoupons then does
        // nothing.
        if ("1" == status) {
            availableCoupons = ArrayList()
        } else if ("2" == status) {
            usedCoupons = ArrayList()
        } else if ("3" == status) {
            expiredCoupons = ArrayList()
        }
        val urls = ApiUrls.getInstance()
        val param = urls.commonParams
        param["status"] = status
        param["dbranchNo"] = AppState.getAdmin().dbBranchNo
        // Status "2" is sent without a date range.
        if ("2" != status) {
            param["startDate"] = startDate
            param["endDate"] = endDate
        }
        OpickLoader.request(activity, urls.searchCouponListUrl, param, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // Each response replaces the list for its status rather than adding to it.
                if ("1" == status) {
                    availableCoupons = ArrayList()
                } else if ("2" == status) {
                    usedCoupons = ArrayList()
                } else if ("3" == status) {
                    expiredCoupons = ArrayList()
                }
                try {
                    // The data is serialized back to JSON text and parsed as an array. Each
                    // element is then mapped to a Coupon. If data is not an array, the caught
                    // exception leaves the list with whatever was added so far, and it is still
                    // published.
                    val jsonArray = JSONArray(OpickLoader.getGson().toJson(baseBean.data))
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val js = jsonArray.getJSONObject(i)
                        val coupon: Coupon = OpickLoader.getGson().fromJson(js.toString(), Coupon::class.java)
                        if ("1" == status) {
                            availableCoupons!!.add(coupon)
                        } else if ("2" == status) {
                            usedCoupons!!.add(coupon)
                        } else if ("3" == status) {
                            expiredCoupons!!.add(coupon)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                //排序
                availableCoupons?.sortWith(compareBy({-it.limitAmt},{-it.subAmt},{it.endDate}))
                usedCoupons?.sortWith(compareBy({-it.limitAmt},{-it.subAmt},{it.endDate}))
                expiredCoupons?.sortWith(compareBy({-it.limitAmt},{-it.subAmt},{it.endDate}))
                publishCoupons(status)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                publishCoupons(status)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                publishCoupons(status)
            }
        })
    }


    /**
     * 发布不同类型优惠券
     * @param status
     */
    fun publishCoupons(status:String) {
        if ("1" == status) {
            // Throws if no view is attached, or if this status's list was never created.
            view!!.onCouponsLoaded(availableCoupons!!)
        } else if ("2" == status) {
            view!!.onCouponsLoaded(usedCoupons!!)
        } else if ("3" == status) {
            view!!.onCouponsLoaded(expiredCoupons!!)
        }
    }
}
