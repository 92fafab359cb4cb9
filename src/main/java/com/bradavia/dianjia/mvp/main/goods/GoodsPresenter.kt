/*
 * Drives a goods category screen: loads the category tree, then, for a chosen second-level class,
 * optional promotions followed by that class's goods, and finally sorts or filters the goods for
 * the view. Control flows from loadBranchInfo or loadSupplierInfo into loadGoodsItems on every
 * outcome, and loadGoodsItems ends in applyFilter, which pushes results through showGoods. Goods
 * lists are cached in AppState per supplierNo plus clsNo for five minutes, and supplier promotions
 * are throttled the same way. goodsList, sortType, priceAscending and brandList are shared state
 * that applyFilter reads on each call.
 */
package com.bradavia.dianjia.mvp.main.goods

import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Brand
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.GoodsClsSecond
import com.bradavia.dianjia.goods_utils.GoodsUtil
import org.json.JSONException
import org.json.JSONObject
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BasePresenter
import app.goods.category.GoodsClsView
import app.goods.list.PromotionApplier
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.mvp.base.BaseFragment
import common.util.ToastUtil

/**
 * The fragment is passed to every NetManager.request call, and every view call uses a safe call
 * because the view may be absent when a callback arrives.
 */
class GoodsPresenter(internal val fragment: BaseFragment) : BasePresenter<GoodsClsView>() {

    // 排序类型: 0=默认, 1=价格, 2=品牌
    var sortType = 0
    /**
     * Rebuilt by loadCategories: supplier first-level classes come first, then store ones, each
     * carrying its matched second-level classes.
     */
    val firstClsList: MutableList<GoodsClsFirst> = ArrayList()
    val brandList: MutableList<Brand> = ArrayList() // 可供选择的品牌列表
    /**
     * Points either at a cached list from AppState or at the list of the most recent goods
     * request; loadGoodsItems relies on that identity to recognise stale responses.
     */
    var goodsList: MutableList<Goods> = ArrayList() // 原始商品列表
        private set
    /**
     * A reused buffer, so sorting never reorders goodsList, which may be a list shared with the
     * cache.
     */
    private val filteredGoods: MutableList<Goods> = ArrayList() // 排序后商品列表
    private val brandFilteredGoods: MutableList<Goods> = ArrayList() // 品牌过滤的商品列表
    /**
     * Read only when sortType is 1.
     */
    var priceAscending = true // 价格是否升序(true=升序,false=降序)

    /**
     * 加载所有促销活动
     */
    fun loadBranchInfo(secondCls: GoodsClsSecond, isFirst: Boolean =true) {
        // 确保加载动画显示（仅新请求开始时显示，后续取消/失败/服务器错误时自动隐藏）
        if (isFirst) {
            view?.showLoading()
        }
        val params = ApiUrls.getCommonParams()
        params["dbranchNo"] = AppState.admin.dbBranchNo
        // Every outcome continues to loadGoodsItems, so goods still load when promotions cannot be
        // fetched.
        NetManager.request(fragment, ApiUrls.allPromotionUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                loadGoodsItems(secondCls,isFirst)
            }

            override fun onServerError(baseBean: BaseBean) {
                loadGoodsItems(secondCls,isFirst)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // The response data is re-serialised to a string and parsed again as JSONObject so
                // the promotion caches can read it by key.
                val dataValue = NetManager.getApiClient().toJson(baseBean.data)
                val data = JSONObject(dataValue)
                PromotionCache.load(data)
                loadGoodsItems(secondCls,isFirst)
            }
        })

    }

    /**
     * 加载供应商的所有促销活动
     */
    fun loadSupplierInfo(secondCls: GoodsClsSecond, isFirst: Boolean =true) {

        // 确保加载动画显示（仅新请求开始时显示，后续取消/失败/服务器错误时自动隐藏）
        if (isFirst) {
            view?.showLoading()
        }
        // 无供应商时直接加载商品
        if (StringUtil.isBlank(secondCls.supplierNo)) {
            loadGoodsItems(secondCls,isFirst)
            return
        }

        // 5分钟内不再加载
        val now = System.currentTimeMillis()
        // A supplier with no recorded time gets 0L, so its first call always fetches. 5 * 60 *
        // 1000 is 300000 ms; with an update 120000 ms ago, the request is skipped and goods load
        // at once.
        val updateTime = PromotionGoodsCache.updateTimes[secondCls.supplierNo] ?: 0L
        if (now - updateTime < 5 * 60 * 1000) {
            loadGoodsItems(secondCls,isFirst)
            return
        }


        val params = ApiUrls.getCommonParams()
        params["supplierNo"] = secondCls.supplierNo
        NetManager.request(fragment, ApiUrls.supplierAllPromotionUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                loadGoodsItems(secondCls,isFirst)
            }

            override fun onServerError(baseBean: BaseBean) {
                loadGoodsItems(secondCls,isFirst)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // A malformed payload is only logged, and goods still load with whatever
                // promotions are already cached.
                try {
                    val dataValue = NetManager.getApiClient().toJson(baseBean.data)
                    val data = JSONObject(dataValue)
                    PromotionGoodsCache.loadSupplierGoods(data, secondCls.supplierNo) // 加载到缓存
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                loadGoodsItems(secondCls,isFirst)
            }
        })



    }

    /**
     * 加载分类下全部商品
     */
    fun loadGoodsItems(secondCls: GoodsClsSecond, isFirst: Boolean = true) {
        val currentTime = System.currentTimeMillis()
        // The key is supplierNo and clsNo concatenated; for example, "S1" and "0102" give
        // "S10102". The same key is written at 217–218.
        val lastUpdateTime = AppState.timestamps[secondCls.supplierNo + secondCls.clsNo] ?: 0L
        if (currentTime - lastUpdateTime < 5 * 60 * 1000) { // 5分钟内不再加载商品
            // On a fresh timestamp, the cached list object itself becomes goodsList. An empty
            // cached list falls through to a network reload.
            goodsList = AppState.cachedGroups[secondCls.supplierNo + secondCls.clsNo]!!
            if (!CollectionUtils.isEmptyList(goodsList)) {
                applyFilter() // 先按默认排序显示
                return
            }
        }
        // 确保加载动画显示（仅新请求开始时显示，后续取消/失败/服务器错误时自动隐藏）
        if (isFirst) {
            view?.showLoading()
        }

        // A new list per request. Because goodsList now points at it, any response from an
        // earlier, superseded request fails the identity check at 226 and is not shown.
        val requestList: MutableList<Goods> = ArrayList()
        goodsList = requestList
        // 加载该分类下商品
        val params = ApiUrls.getCommonParams()
        params["itemClsNo"] = secondCls.clsNo
        if (!StringUtil.isBlank(secondCls.supplierNo)) {
            params["supcustNo"] = secondCls.supplierNo
            params["condition"] = ""
            params["modifyDate"] = ""
        }
        params["pageIndex"] = "1"
        // "2000" + "" is just "2000": a single page of up to 2000 items is requested, with no
        // further pages.
        params["pageSize"] = "2000" + ""

        // Store goods (no supplier) and supplier goods come from different endpoints, and only the
        // supplier request carries supcustNo, condition and modifyDate.
        val url = if (StringUtil.isBlank(secondCls.supplierNo)) {
            ApiUrls.itemSearchUrl
        } else {
            ApiUrls.supplierItemSearchUrl
        }
        NetManager.request(fragment, url, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                // 异常：确保动画消失
                view?.hideLoading()
                ToastUtil.showError(errorMeg)
                // For the latest request, goodsList is still the empty requestList here, so the
                // view is cleared rather than left showing older goods.
                view?.showGoods(goodsList)
            }

            override fun onServerError(baseBean: BaseBean) {
                // 异常：确保动画消失
                view?.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                view?.showGoods(goodsList)
            }

            override fun onSuccess(baseBean: BaseBean) {
                var complete = true
                try {
                    val dataValue = NetManager.getApiClient().toJson(baseBean.data)
                    val data = JSONObject(dataValue)
                    val items = data.getJSONArray("itemData")
                    for (j in 0 until items.length()) {
                        val item = items.getJSONObject(j)
                        val goods = NetManager.getApiClient().fromJson(item.toString(), Goods::class.java)

                        // Store goods are kept only when shopStewardDisplay is not "0" and
                        // pubStatus is "0"; supplier goods are kept only when status is "1".
                        if (StringUtil.isBlank(secondCls.supplierNo)) { // 门店商品
                            if ("0" == goods.shopStewardDisplay) {
                                continue
                            }
                            // 上架状态
                            if (goods.pubStatus != "0") {
                                continue
                            }
                        } else { // 供应商商品
                            // 商品状态
                            if ("1" != goods.status) {
                                continue
                            }
                        }
                        // Records where each goods came from: the admin's branch number for store
                        // goods, otherwise the supplier number.
                        goods.sourceNo = if (StringUtil.isBlank(secondCls.supplierNo)) {
                            AppState.admin.dbBranchNo // 门店号
                        } else {
                            secondCls.supplierNo
                        }
                        // 来源类型: 0-门店 1-供应商
                        goods.sourceType = if (StringUtil.isBlank(secondCls.supplierNo)) {
                            "0"
                        } else {
                            "1"
                        }

                        GoodsUtil.normalizeGoods(goods)

                        requestList.add(goods)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Goods parsed before the failure stay in requestList and are still shown, but
                    // nothing is cached, so the next call requests again.
                    complete = false
                }
                // 成功, 更新缓存及当前时间戳
                if (complete) {
                    // The cache holds the same list object, so the promotions applied and the
                    // bdGoods appended below also end up in the cached entry; a later cache hit
                    // reuses them as they are.
                    AppState.cachedGroups[secondCls.supplierNo + secondCls.clsNo] = requestList
                    AppState.timestamps[secondCls.supplierNo + secondCls.clsNo] = currentTime
                }
                // 应用促销
                PromotionApplier.applyPromotionsToList(requestList)
                // 加上促销缓存中同分类的商品
                requestList.addAll(PromotionCache.bdGoods.filter {
                    // These bdGoods are appended after applyPromotionsToList has run, so that call
                    // does not process them here.
                    it.itemClsno == secondCls.clsNo
                })
                // Only the request that goodsList still points to updates the view; the loading
                // indicator is hidden inside applyFilter.
                if (goodsList === requestList) {
                    applyFilter() // 先按默认排序显示
                }
            }
        })
    }


    /**
     * 加载商品分类
     * 供应商分类：firstSupplierCls,secondSupplierCls
     * 门店分类：firstCls,secondCls
     */
    fun loadCategories() {
        // Cleared before the request, so on failure the view receives an empty tree.
        firstClsList.clear()
        val params = ApiUrls.getCommonParams()
        NetManager.request(fragment, ApiUrls.searchItemClsUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view?.showClasses(firstClsList)
                ToastUtil.showError(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                view?.showClasses(firstClsList)
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val dataValue = NetManager.getApiClient().toJson(baseBean.data)
                    val data = JSONObject(dataValue)
                    //先处理供应商分类
                    if(data.has("firstSupplierCls")){
                        // Supplier first-level classes are added before store ones, which sets the
                        // search order for the firstOrNull matches below.
                        val firstSupplierCls = data.getJSONArray("firstSupplierCls")
                        for (i in 0 until firstSupplierCls.length()) {
                            val cls = NetManager.getApiClient().fromJson(firstSupplierCls.getJSONObject(i).toString(), GoodsClsFirst::class.java)
                            // 设置初始展开状态
                            cls.expanded = false
                            firstClsList.add(cls)
                        }
                    }

                    // If firstCls or secondCls is absent, getJSONArray throws, the catch at 296
                    // logs it, and the view gets whatever was collected up to that point.
                    val firstCls = data.getJSONArray("firstCls")
                    for (i in 0 until firstCls.length()) {
                        val cls = NetManager.getApiClient().fromJson(firstCls.getJSONObject(i).toString(), GoodsClsFirst::class.java)
                        // 设置初始展开状态
                        cls.expanded = false
                        firstClsList.add(cls)
                    }

                    //先处理供应商分类
                    if(data.has("secondSupplierCls")){
                        val secondSupplierCls = data.getJSONArray("secondSupplierCls")
                        for (i in 0 until secondSupplierCls.length()) {
                            val cls = NetManager.getApiClient().fromJson(secondSupplierCls.getJSONObject(i).toString(), GoodsClsSecond::class.java)
                            // A supplier second-level class attaches to the first class whose
                            // clsNo equals its clsParent and whose supplierNo matches. Classes
                            // with no match, or whose parent has a null list, are dropped.
                            firstClsList.firstOrNull { it.clsNo == cls.clsParent && cls.supplierNo == it.supplierNo }?.run {
                                goodsClsSecondList?.add(cls)
                            }
                        }
                    }

                    val secondCls = data.getJSONArray("secondCls")
                    for (i in 0 until secondCls.length()) {
                        val cls = NetManager.getApiClient().fromJson(secondCls.getJSONObject(i).toString(), GoodsClsSecond::class.java)
                        // 二级分类编号以一级分类编号开头
                        firstClsList.firstOrNull { cls.clsNo.startsWith(it.clsNo) && cls.supplierNo == it.supplierNo }?.run {
                            goodsClsSecondList?.add(cls)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Reached after a parse failure as well, so the view always receives the list.
                view?.showClasses(firstClsList)
            }
        })
    }

    /**
     * 应用商品排序/过滤(价格/品牌)
     */
    fun applyFilter(brandNos: String = "") {
        // 加载结束
        view?.hideLoading()
        // 提取商品中涉及到的品牌
        brandList.clear()
        // Duplicates are removed by brand name before blank names are filtered out, so each Brand
        // takes its itemBrandno from the first goods with that name.
        goodsList.distinctBy { it.itemBrandname }.filter {
            !StringUtil.isBlank(it.itemBrandname)
        }.forEach {
            brandList.add(Brand(it.itemBrandno, it.itemBrandname, checked = false))
        }
        // An "其它" entry is always appended; its number matches the "其它" check in branch 2, which
        // selects goods with a blank brand number.
        brandList.add(Brand("其它", "其它", checked = false))

        // 按排序类型排序或过滤
        filteredGoods.clear()
        filteredGoods.addAll(goodsList)
        // Any sortType other than 0, 1 or 2 only hides the loading indicator and shows nothing
        // new.
        when (sortType) {
            0 -> { //默认排序
                if (filteredGoods.size > 1) {
                    // The sorts that follow are stable, so each one becomes the stronger key. The
                    // final order is by stock alert, then promotion flags, then serialNo.
                    filteredGoods.sortWith(SerialNoComparator())
                }

                // false sorts before true, so goods with an ms sheet come first. Example: a goods
                // with only a zk sheet has the key (true, true, true, false, …), which puts it
                // after any goods with an ms, fs or sd sheet. Goods with rewardPoint above 0 win
                // the last tie.
                filteredGoods.sortWith(compareBy({
                    StringUtil.isBlank(it.msPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.fsPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.sdPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.zkPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.szPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.bfPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.bgPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.mjPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.mqPromotionSheetNo)
                }, {
                    StringUtil.isBlank(it.bdPromotionSheetNo)
                }, {
                    it.rewardPoint <= 0
                }))

                if (filteredGoods.size > 1) {
                    // Goods not in alert (false) sort before those in alert (true), so low-stock
                    // or fill-state goods move to the end and keep their earlier order within each
                    // group.
                    filteredGoods.sortWith(StockAlertComparator())
                }
                view?.showGoods(filteredGoods)
            }

            1 -> { //按价格升序/降序
                if (priceAscending) {
                    if (filteredGoods.size > 1) {
                        filteredGoods.sortWith(PriceComparator())
                    }
                } else {
                    if (filteredGoods.size > 1) {
                        filteredGoods.sortWith(PriceDescComparator())
                    }
                }
                // This stable pass keeps price order within two groups: goods not in alert first,
                // alert goods after them.
                if (filteredGoods.size > 1) {
                    filteredGoods.sortWith(StockAlertFirstComparator())
                }
                view?.showGoods(filteredGoods)
            }

            2 -> { //根据选择的品牌过滤
                // A blank selection shows every goods in its goodsList order, unsorted.
                if (StringUtil.isBlank(brandNos)) {
                    view?.showGoods(filteredGoods)
                } else {
                    brandFilteredGoods.clear()
                    filteredGoods.forEach { goods ->
                        if (brandNos.split(",").contains(goods.itemBrandno)) {
                            brandFilteredGoods.add(goods)
                        }
                    }
                    // This is a substring check on the raw selection string, not on the split
                    // parts.
                    if (brandNos.contains("其它")) {
                        brandFilteredGoods += filteredGoods.filter {
                            StringUtil.isBlank(it.itemBrandno)
                        }
                    }
                    view?.showGoods(brandFilteredGoods)
                }
            }
        }
    }

    class PriceComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // compareValues orders null before any non-null value.
            return compareValues(o1.price, o2.price)
        }
    }

    class PriceDescComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            return compareValues(o2.price, o1.price)
        }
    }

    /**
     * 按serialNo数值大小排序，serialNo为空的排在最后
     */
    class SerialNoComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // A blank serialNo becomes Double.MAX_VALUE, so such goods sort after every numbered
            // one.
            val valueO1 = if (StringUtil.isBlank(o1.serialNo)) {
                Double.MAX_VALUE
            } else {
                NumberUtils.parseScaledDouble(o1.serialNo)
            }
            val valueO2 = if (StringUtil.isBlank(o2.serialNo)) {
                Double.MAX_VALUE
            } else {
                NumberUtils.parseScaledDouble(o2.serialNo)
            }
            return compareValues(valueO1, valueO2)
        }
    }

    class StockAlertComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // A goods counts as in alert when its stock is below minSupplyQty or its fillState is
            // "1".
            val valueO1 = o1.stockQty < o1.minSupplyQty || "1" == o1.fillState
            val valueO2 = o2.stockQty < o2.minSupplyQty || "1" == o2.fillState
            return compareValues(valueO1, valueO2)
        }
    }

    class StockAlertFirstComparator : Comparator<Goods> {
        override fun compare(o1: Goods, o2: Goods): Int {
            // Same comparison as StockAlertComparator: false sorts first, so goods in alert end up
            // after the rest.
            val valueO1 = o1.stockQty < o1.minSupplyQty || "1" == o1.fillState
            val valueO2 = o2.stockQty < o2.minSupplyQty || "1" == o2.fillState
            return compareValues(valueO1, valueO2)
        }
    }

}
