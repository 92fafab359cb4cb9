/*
 * Drives a supplier goods screen through a chain of requests: supplier details, then its display
 * categories, then a promotion cache refresh, then the supplier's goods. loadMaintainClasses,
 * syncSupplierInfo and loadGoods each start the next step on success, failure or server error. A
 * failing step therefore leaves its own data empty instead of stopping the chain. clsFirstList and
 * goodsList are cleared when their requests start and are passed to the view as the same
 * instances. Goods are ordered by three stable sorts, so availability decides the order first,
 * then promotion, then serial number.
 */
package app.supplier.goods

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.Supplier
import com.bradavia.dianjia.goods_utils.GoodsUtil

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.goods.list.PromotionApplier
import app.goods.list.PromotionGoodsCache
import app.mvp.base.BasePresenter
import app.util.NumberUtils
import app.util.StringUtil

import java.util.Comparator

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SupplierPresenter(private var activity: RxAppCompatActivity): BasePresenter<SupplierView>() {

    val clsFirstList: MutableList<GoodsClsFirst> = arrayListOf()
    val goodsList: MutableList<Goods> = arrayListOf()

    fun loadSupplier(supplierNo: String) {
        // The indicator is hidden only in the failure callbacks below or at the end of loadGoods;
        // a successful lookup leaves it showing.
        view!!.showLoading()
        val params = ApiUrls.getCommonParams()
        params["supplierNo"] = supplierNo

        NetManager.postRequest(activity, ApiUrls.searchSupcustUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                var supplier: Supplier? = null
                try {
                    val data = JSONArray(NetManager.getGson().toJson(baseBean.data))
                    // Only the first element is used. An empty array throws JSONException, which
                    // is caught, so the view receives null.
                    val json = data.getJSONObject(0).toString()
                    supplier = NetManager.getGson().fromJson(json, Supplier::class.java)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                view!!.showSupplier(supplier)
            }
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.hideLoading()
                s.b(errorMeg)
            }
            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                s.c(baseBean.msg)
            }
        })
    }

    fun loadMaintainClasses(supplier: Supplier) {
        // Cleared first so that repeated calls do not pile up categories.
        clsFirstList.clear()
        val params = ApiUrls.getCommonParams()
        params["supcustNo"] = supplier.supplierNo

        NetManager.postRequest(activity, ApiUrls.searchItemClsUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    val clsArray = data.getJSONArray("maintainCls")
                    var i = 0
                    val len = clsArray.length()
                    while (i < len) {
                        val json = clsArray.getJSONObject(i).toString()
                        val bean = NetManager.getGson().fromJson(json, GoodsClsFirst::class.java)
                        // Categories whose isDisPlay is not "1" are dropped, so the view may
                        // receive an empty list.
                        if ("1" == bean.isDisPlay) {
                            clsFirstList.add(bean)
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if (clsFirstList.size > 1) {
                    clsFirstList.sortWith(ClsFirstSortComparator())
                }
                view!!.showClsFirst(clsFirstList)

                // The chain continues even if category parsing failed, using whatever categories
                // were parsed.
                syncSupplierInfo(supplier)
            }
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.showClsFirst(clsFirstList)

                syncSupplierInfo(supplier)
            }
            override fun onServerError(baseBean: BaseBean) {
                view!!.showClsFirst(clsFirstList)

                syncSupplierInfo(supplier)
            }
        })
    }

    fun syncSupplierInfo(supplier: Supplier) {
        val params = ApiUrls.getCommonParams()
        params["supplierNo"] = supplier.supplierNo

        // Unlike GoodsPresenter2, no freshness check is made here: the promotion cache is
        // refreshed on every call.
        NetManager.postRequest(activity, ApiUrls.supplierAllPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    PromotionGoodsCache.loadSupplierGoods(data, supplier.supplierNo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The first goods load always sends an empty category number, whatever the
                // promotion request returned.
                val clsNo = ""
                loadGoods(supplier, clsNo)
            }
            override fun onFailure(code: Int, errorMeg: String) {
                val clsNo = ""
                loadGoods(supplier, clsNo)
            }
            override fun onServerError(baseBean: BaseBean) {
                val clsNo = ""
                loadGoods(supplier, clsNo)
            }
        })
    }

    fun loadGoods(supplier: Supplier, clsNo: String) {
        // Cleared at the start so that the list holds only this response's items; loadGoods can
        // also be called again with another clsNo.
        goodsList.clear()
        val params = ApiUrls.getCommonParams()
        params["supcustNo"] = supplier.supplierNo
        params["itemClsNo"] = clsNo

        params["condition"] = ""
        params["modifyDate"] = ""

        // A single page of up to 2000 items is requested, and no further pages are fetched.
        params["pageIndex"] = "1"
        params["pageSize"] = 2000.toString() + ""

        NetManager.postRequest(activity, ApiUrls.supplierItemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONObject(NetManager.getGson().toJson(baseBean.data))
                    val array = data.getJSONArray("itemData")
                    for (i in 0 until array.length()) {
                        val json = array.getJSONObject(i).toString()
                        val goods = NetManager.getGson().fromJson(json, Goods::class.java)
                        if ("1" == goods.status) {
                            goods.sourceNo = supplier.supplierNo
                            goods.sourceType = "1"
                            // Each kept item also takes the supplier's validateStock setting.
                            goods.validateStock = supplier.validateStock

                            GoodsUtil.normalizeGoods(goods)
                            goodsList.add(goods)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.hideLoading()
                PromotionApplier.applyPromotionsToList(goodsList)

                // Three stable sorts, applied least significant first. For example, take A (serial
                // 2, promoted, in stock), B (serial 1, plain, in stock) and C (serial 0, promoted,
                // short of stock). The serial sort gives C, B, A. The promotion sort gives C, A,
                // B. The fill sort then gives A, B, C.
                if (goodsList.size > 1) {
                    goodsList.sortWith(GoodsSerialNoComparator())
                }

                if (goodsList.size > 1) {
                    goodsList.sortWith(SupplierGoodsPromotionComparator())
                }

                if (goodsList.size > 1) {
                    goodsList.sortWith(SupplierGoodsFillStateComparator())
                }
                view!!.showGoods(goodsList)
            }
            // The list is pushed even on failure; it was cleared when this request started.
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.hideLoading()
                s.b(errorMeg)
                view!!.showGoods(goodsList)
            }
            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                s.c(baseBean.msg)
                view!!.showGoods(goodsList)
            }
        })
    }

    // 排序相关Logic
    class GoodsSerialNoComparator<T> : Comparator<T> {
        /**
         * Blank serial numbers count as Double.MAX_VALUE, so they sort after non-blank ones; the
         * others compare ascending by their parsed value.
         */
        override fun compare(o1: T, o2: T): Int {
            val n1 = if (StringUtil.isBlank((o1 as Goods).serialNo)) Double.MAX_VALUE
            else NumberUtils.parseScaledDouble((o1 as Goods).serialNo)
            val n2 = if (StringUtil.isBlank((o2 as Goods).serialNo)) Double.MAX_VALUE
            else NumberUtils.parseScaledDouble((o2 as Goods).serialNo)
            return compareValues(n1, n2)
        }
    }

    /**
     * As in GoodsPresenter2, the operands are swapped so that goods with a non-blank promotionNos
     * sort first.
     */
    class SupplierGoodsPromotionComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val s1 = !StringUtil.isBlank((o2 as Goods).promotionNos)
            val s2 = !StringUtil.isBlank((o1 as Goods).promotionNos)
            return compareValues(s1, s2)
        }
    }

    /**
     * Items short of stock, or with fillState "1", compare as true and move after available ones.
     */
    class SupplierGoodsFillStateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val f1 = ((o1 as Goods).stockQty < o1.minSupplyQty) || "1" == o1.fillState
            val f2 = ((o2 as Goods).stockQty < o2.minSupplyQty) || "1" == o2.fillState
            return compareValues(f1, f2)
        }
    }

    /**
     * Categories are ordered ascending by the natural order of sortNo.
     */
    class ClsFirstSortComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as GoodsClsFirst).sortNo, (o2 as GoodsClsFirst).sortNo)
        }
    }
}
