/*
 * Loads supplier classes and suppliers, then pushes them to the attached SupplierCallback view.
 * loadSupplierClasses parses the reply's modularCls array and, when there is more than one class,
 * adds a leading "全部" entry coded "all". On every outcome it chains into loadSuppliers. That
 * method fetches all suppliers, sorts them by SupplierSortComparator, and hands off to
 * filterSuppliers. filterSuppliers picks which list reaches the view. The three lists are shared
 * state, and view must be attached whenever a reply arrives, since it is used with !!.
 */
package app.supplier.select

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import app.util.CollectionUtils
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Supplier
import com.bradavia.dianjia.bean.SupplierCls
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SupplierPresenter(
    private val fragment: app.mvp.base.BaseFragment
) : BasePresenter<SupplierCallback>() {

    /**
     * Parsed classes, with a leading "全部" entry added when there are more than one.
     */
    val supplierClasses: MutableList<SupplierCls> = mutableListOf()
    /**
     * The full sorted list; filterSuppliers reads it without a new request, so a different class
     * can be applied later.
     */
    val suppliers: MutableList<Supplier> = mutableListOf()
    /**
     * Result list for one class; it is the same object each time, cleared at the start of every
     * filter call.
     */
    private val filteredSuppliers: MutableList<Supplier> = mutableListOf()

    fun loadSupplierClasses() {
        with(ApiUrls.instance) {
            NetManager.request(
                fragment,
                searchItemClsUrl,
                commonParams,
                object : BaseObserver() {
                    override fun onSuccess(baseBean: BaseBean) {
                        try {
                            // Cleared only on success, so after a failed request the earlier
                            // classes remain but are not sent to the view again.
                            supplierClasses.clear()
                            // The reply data must be an object holding a modularCls array; a
                            // missing key or other shape throws JSONException and leaves the class
                            // list empty.
                            val jSONArray: JSONArray = JSONObject(NetManager.gson.toJson(baseBean.data)).getJSONArray("modularCls")
                            var i = 0
                            val length = jSONArray.length()
                            while (i < length) {
                                val supplierCls =
                                    NetManager.gson.fromJson(jSONArray.getJSONObject(i).toString(), SupplierCls::class.java)
                                supplierClasses.add(supplierCls)
                                i++
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // With zero or one class, the view gets no class list. With three classes,
                        // it gets four, with "全部" first, and its code "all" matches
                        // filterSuppliers' default.
                        if (supplierClasses.size > 1) {
                            val supplierCls = SupplierCls().apply {
                                supcustName = "全部"
                                supcustCls = "all"
                            }
                            supplierClasses.add(0, supplierCls)
                            view!!.showSupplierClasses(supplierClasses)
                        }
                        // Suppliers are requested after the class request on every outcome, so
                        // they never depend on a successful class reply.
                        loadSuppliers()
                    }

                    override fun onFailure(errorCode: Int, errorMeg: String) {
                        loadSuppliers()
                    }

                    override fun onServerError(baseBean: BaseBean) {
                        loadSuppliers()
                    }
                })
        }
    }

    /**
     * The class number only filters the fetched list afterwards; it is not among the request
     * arguments.
     */
    fun loadSuppliers(supplierClsNo: String = "all") {
        // Cleared before the request, so on failure or server error an empty list reaches the
        // view.
        suppliers.clear()
        with(ApiUrls.instance) {
            NetManager.request(
                fragment,
                searchSupcustUrl,
                commonParams,
                object : BaseObserver() {
                    override fun onSuccess(baseBean: BaseBean) {
                        try {
                            // The reply data must be a JSON array; any other shape throws
                            // JSONException and leaves the supplier list empty.
                            val jSONArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                            var i = 0
                            val length = jSONArray.length()
                            while (i < length) {
                                val supplier =
                                    NetManager.gson.fromJson(jSONArray.getJSONObject(i).toString(), Supplier::class.java)
                                suppliers.add(supplier)
                                i++
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        if (suppliers.size > 1) {
                            // sortWith is stable, so suppliers with equal sortNum keep the order
                            // the server sent.
                            suppliers.sortWith(SupplierSortComparator<Supplier>())
                        }
                        filterSuppliers(supplierClsNo)
                    }

                    override fun onFailure(errorCode: Int, errorMeg: String) {
                        // The view is refreshed with the now empty list before the error text is
                        // passed to s.b.
                        filterSuppliers(supplierClsNo)
                        s.b(errorMeg)
                    }

                    override fun onServerError(baseBean: BaseBean) {
                        filterSuppliers(supplierClsNo)
                        s.c(baseBean.msg)
                    }
                })
        }
    }

    // "all" or an empty supplier list shows every supplier
    fun filterSuppliers(supplierClsNo: String) {
        filteredSuppliers.clear()
        if (!CollectionUtils.isEmptyList(suppliers) && supplierClsNo != "all") {
            for (supplier in suppliers) {
                // This is an exact match of managementType against the class number; for example,
                // class "03" keeps only suppliers whose managementType is "03".
                if (supplier.managementType.equals(supplierClsNo)) {
                    filteredSuppliers.add(supplier)
                }
            }
            // A class with no matching supplier shows an empty list, not all suppliers.
            view!!.showSuppliers(filteredSuppliers)
        } else {
            view!!.showSuppliers(suppliers)
        }
    }
}
