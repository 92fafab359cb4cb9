/*
 * Runs two independent requests for a cart screen and keeps their results in public lists that the
 * view reads once it is told to refresh. loadGoods clears goodsList, searches items by number,
 * keeps the displayable ones and orders them. When any remain, it offers them in a selection popup
 * whose action asks the view to show the cart dialog. loadData clears the three coupon lists and
 * fills them from one response holding "coupons" and "logs" arrays. Both call showGoods and
 * hideLoading on success, but loadData's failure paths only hide the loading state.
 */
package app.goods.cart

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.GoodsAdapterHelper
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.popup.ActionCallback
import app.util.CollectionUtils
import app.util.DateUtils
import org.json.JSONObject

class GoodsCartPresenter(activity: RxAppCompatActivity) : BasePresenter<GoodsCartView>() {

    var activity = activity

    // 搜索到的商品
    val goodsList = mutableListOf<Goods>()
    // 有效期内且有剩余数量的优惠券
    val couponGoods = mutableListOf<Goods>()
    // logs 记录
    val logGoods = mutableListOf<Goods>()
    // 已过期的优惠券
    val expiredGoods = mutableListOf<Goods>()

    /**
     * When speceType is "2", itemNo is sent as parentItemNo; any other value sends it as
     * searchItemNos. For example, ("A1", "2") asks for the items under parent A1.
     */
    fun loadGoods(itemNo: String, speceType: String) {

        view!!.showLoading()

        goodsList.clear()

        val apiUrls = ApiUrls

        val map = apiUrls.getCommonParams()
        if ("2" == speceType) {
            map["parentItemNo"] = itemNo
        } else {
            map["searchItemNos"] = itemNo
        }
        // Page 1 with size 2000 fetches the results in one request, and no further pages are
        // requested.
        map["pageIndex"] = "1"
        map["pageSize"] = "2000"

        NetManager.request(activity, apiUrls.itemSearchUrl, map, object : BaseObserver() {

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val jsonData: String = NetManager.helper.toJson(baseBean.data)
                    val data = JSONObject(jsonData)
                    val itemDataArray = data.getJSONArray("itemData")
                    for (i in 0 until itemDataArray.length()) {
                        val item = itemDataArray.getJSONObject(i)
                        val goods = NetManager.helper.fromJson(
                            item.toString(),
                            Goods::class.java
                        )!!
                        // Only items whose shopStewardDisplay is not "0" and whose pubStatus is
                        // "0" are kept, and each is tagged with the admin's branch and sourceType
                        // "0" before it is normalised.
                        if ("0" != goods.shopStewardDisplay && goods.pubStatus == "0") {
                            goods.sourceNo = AppState.admin.dbBranchNo
                            goods.sourceType = "0"
                            GoodsUtil.normalizeGoods(goods)
                            goodsList.add(goods)
                        }
                    }
                    PromotionApplier.applyPromotionsToList(goodsList)

                    // sortWith is stable, so the stock sort that follows keeps the promotion order
                    // inside each stock group: in-stock promoted items come first, then other
                    // in-stock items, then the flagged ones in the same pattern.
                    if (goodsList.size > 1) {
                        goodsList.sortWith(PromotionComparator())
                    }
                    if (goodsList.size > 1)
                        goodsList.sortWith(StockPriorityComparator())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                view!!.showGoods()
                view!!.hideLoading()
                if (CollectionUtils.isEmptyList(goodsList)) {
                    s.c("未找商品")
                } else {
                    // This sort runs after the view was told to show the list and reorders it by
                    // serial number, so the earlier promotion and stock order survives only among
                    // equal serial numbers.
                    if (goodsList.size > 1)
                        goodsList.sortWith(SerialNoComparator())
                    PromotionApplier.applyPromotionsToList(goodsList)
                    val pInfoFsmdAdapter1 =
                        GoodsAdapterHelper.createAdapter(activity, 1)
                    pInfoFsmdAdapter1.v0(goodsList)
                    val selectInfoPopup = SelectPopup<Goods>(activity, object : ActionCallback {
                        override fun onTriggered() {
                            view!!.showCartDialog()
                        }
                    })

                    selectInfoPopup.show2("加入购物车", pInfoFsmdAdapter1, true)
                }
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.showGoods()
                view!!.hideLoading()
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.showGoods()
                view!!.hideLoading()
            }
        })
    }

    fun loadData() {
        couponGoods.clear()
        logGoods.clear()
        expiredGoods.clear()

        val apiUrls = ApiUrls

        val map = apiUrls.getCommonParams()

        NetManager.request(activity, apiUrls.orderMeetingCouponsUrl, map, object : BaseObserver() {

            override fun onSuccess(baseBean: BaseBean) {
                val jsonData: String = NetManager.helper.toJson(baseBean.data)
                // Unparseable data falls back to an empty object. getJSONArray below then throws
                // and is caught, so all three lists stay empty while the view is still refreshed.
                val data = try {
                    JSONObject(jsonData)
                } catch (e: Exception) {
                    e.printStackTrace()
                    JSONObject()
                }
                try {
                    val couponsArray = data.getJSONArray("coupons")
                    val currentTime = System.currentTimeMillis()

                    for (i in 0 until couponsArray.length()) {
                        val couponData = couponsArray.getJSONObject(i)
                        val coupon = NetManager.helper.fromJson(
                            couponData.toString(), Goods::class.java
                        )!!
                        val startTime = DateUtils.parseMillis(coupon.validStartDate, DateUtils.millisPattern)
                        val endTime = DateUtils.parseMillis(coupon.validEndDate, DateUtils.millisPattern)
                        // A coupon outside its validity window goes to expiredGoods only when it
                        // has already ended, and one that has not started yet is dropped. Inside
                        // the window, only a positive couponsQnty keeps the coupon, with its count
                        // set to 1.0. For example, a window that ended yesterday lands in
                        // expiredGoods, and one starting tomorrow is discarded.
                        if (startTime > currentTime || endTime < currentTime) {
                            if (currentTime > endTime) {
                                expiredGoods.add(coupon)
                            }
                        } else if (coupon.couponsQnty > 0) {
                            coupon.sourceNo = AppState.admin.dbBranchNo
                            coupon.sourceType = "0"
                            coupon.count = 1.0
                            couponGoods.add(coupon)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Logs are parsed in their own try block, so an error in the coupons array does
                // not skip them.
                try {
                    val logArray = data.getJSONArray("logs")
                    for (i in 0 until logArray.length()) {
                        val item = logArray.getJSONObject(i)
                        val logGoode = NetManager.helper.fromJson(
                            item.toString(), Goods::class.java
                        )
                        logGoods.add(logGoode!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.showGoods()
                view!!.hideLoading()
            }

            override fun onFailure(errorCode: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.hideLoading()
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)
                view!!.hideLoading()
            }
        })
    }
}
