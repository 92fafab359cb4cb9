/*
 * Looks up a scanned barcode in up to three sources and gives the view a grouped list of matches.
 * searchItem queries store stock, and every outcome of that request continues into
 * searchDirectSupply. When neither finds anything, searchSelfPurchased reuses a record saved today
 * or asks a signed remote barcode service. searchResults and directGoods are shared state filled
 * by the first two requests and read by groupGoods, so groupGoods only gives complete groups once
 * both requests have returned.
 */
package com.bradavia.dianjia.mvp.goods.scan_order

import android.annotation.SuppressLint
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.goods.list.PromotionApplier
import app.mvp.base.BasePresenter
import app.scanorder.adapter.ScanOrderAdapterView
import app.config.AppState
import app.util.AesUtils
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import d.f.a.a.c.s
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Keeps the activity used for every request, plus the result lists that carry data from one
 * chained callback to the next.
 */
class ScanOrderPresenter(private var activity: RxAppCompatActivity) : BasePresenter<ScanOrderAdapterView> (){

    // 商品搜索结果
    val searchResults  : MutableList<Goods> = ArrayList()
    // 直配商品列表
    val directGoods  : MutableList<Goods> = ArrayList()
    // 分组后的商品列表
    val goodsGroups  : MutableList<GoodsGroup> = ArrayList()


    /**
     * 对商品排序并分组
     *
     *      (1) 常温组：    门店在库商品
     *      (2) 冷链组：    门店在库商品
     *      (3) 直配组：    直配商品（按供应商分组）
     *
     */
    fun groupGoods(barcode: String){

        // Groups are rebuilt from scratch, so calling this twice for the same barcode never
        // duplicates groups.
        goodsGroups.clear()

        if(!CollectionUtils.isEmptyList(searchResults)){

            // 添加常温商品分组
            val normalList = searchResults.filter { it.stockType == "0" } as MutableList<Goods>
            // stockType "0" goes to the first group and every other value to the second, so each
            // search result lands in exactly one group, and an empty partition adds no group.
            if(!CollectionUtils.isEmptyList(normalList)){
                val goodsGroup = GoodsGroup()
                goodsGroup.sourceName = AppState.admin.dbBranchName
                goodsGroup.sourceNo = AppState.admin.dbBranchNo
                goodsGroup.goodsType = "0"
                // Store groups take their minimum amount from a common setting, while
                // direct-supply groups take it from their first item's supcustLimit.
                goodsGroup.startMoney = NumberUtils.instance.parseScaledDouble(AppState.commonSetting.normal)
                goodsGroup.goodsList = normalList

                goodsGroups.add(goodsGroup)
            }

            // 添加冷链商品分组
            val coldList = searchResults.filter { it.stockType != "0" } as MutableList<Goods>
            if(!CollectionUtils.isEmptyList(coldList)){
                val goodsGroup = GoodsGroup()
                goodsGroup.sourceName = AppState.admin.dbBranchName
                goodsGroup.sourceNo = AppState.admin.dbBranchNo
                goodsGroup.goodsType = "1"
                goodsGroup.startMoney = NumberUtils.instance.parseScaledDouble(AppState.commonSetting.refrigeration)
                goodsGroup.goodsList = coldList

                goodsGroups.add(goodsGroup)
            }
        }

        if(!CollectionUtils.isEmptyList(directGoods)){
            // Two stable sorts run in a row, so the later one sets the main order and the earlier
            // one breaks ties. Example: A (promotion, short stock), B (no promotion, in stock), C
            // (promotion, in stock) becomes A, C, B after the first sort and C, B, A after the
            // second.
            PromotionApplier.applyPromotionsToList(directGoods)
            // 有促销的商品排在前面
            directGoods.sortByDescending { !StringUtil.isBlank(it.promotionNos) }
            // 库存不足的商品排在后面
            directGoods.sortBy { it.stockQty < it.minSupplyQty || it.fillState == "1" }

            // groupBy keeps each sourceNo in the order its first item appears in the sorted list,
            // and keeps the sorted order inside each supplier's list.
            directGoods.groupBy { it.sourceNo }.forEach { (key, v) ->
                val goodsGroup = GoodsGroup()
                goodsGroup.sourceName = v.first().sourceName
                goodsGroup.sourceNo = key
                goodsGroup.startMoney = v.first().supcustLimit
                goodsGroup.goodsType = "2"
                goodsGroup.goodsList = v as MutableList<Goods>

                goodsGroups.add(goodsGroup)
            }
        }

        // 刷新商品分组信息
        view!!.showGroups(barcode, goodsGroups)

        // Progress is dismissed here, and the callers in searchDirectSupply hide it again right
        // after.
        view!!.hideProgress()
    }

    /**
     * 查询商品 （分页查询 2000）
     */
    fun searchItem(barcode: String){

        view!!.showProgress("正在查询统配商品...")
        // Only searchResults is cleared here; directGoods is cleared when searchDirectSupply
        // starts.
        searchResults.clear()
        val apiUrls = ApiUrls.instance
        // Only page 1 of size 2000 is requested, so matches beyond the first 2000 are never
        // fetched.
        val params = apiUrls.commonParams
        params. put("itemSubno", barcode)
        params. put("pageIndex", "1")   // 分页
        params. put("pageSize", 2000.toString())  // 每页个数

        OpickLoader.post(activity, apiUrls.itemSearchUrl, params, object :
            BaseObserver() {
            // All three callbacks continue into searchDirectSupply, so direct supply is searched
            // even when this request fails and searchResults stays empty.
            override fun onFailure(errorCode: Int, errorMeg: String) {
                searchDirectSupply(barcode)
            }

            override fun onServerError(baseBean: BaseBean) {
                searchDirectSupply(barcode)
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The response data is turned back into JSON by Gson and read with org.json to
                    // reach the itemData array, and each element is then mapped to Goods.
                    val root = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val jsonArray = root.getJSONArray("itemData")
                    for (i in 0 until jsonArray.length()){
                        val item = OpickLoader.getGson().fromJson(jsonArray.getJSONObject(i).toString(),Goods::class.java)
                        // Only items that pass all four field checks are kept. Each kept item is
                        // stamped with the store branch as its source and sourceType "0".
                        if(item.status != "0" && item.shopStewardDisplay != "0" && item.pubStatus == "0" && item.specType != "2"){
                            item.sourceNo = AppState.admin.dbBranchNo
                            item.sourceType = "0"
                            GoodsUtil.instance.normalizeGoods(item)

                            searchResults.add(item)
                        }
                    }

                    if(!CollectionUtils.isEmptyList(searchResults)){
                        PromotionApplier.applyPromotionsToList(searchResults)
                        // 按序号排序，无序号的排在最后
                        searchResults.sortBy { if(StringUtil.isBlank(it.serialNo)) Double.MAX_VALUE else NumberUtils.instance.parseScaledDouble(it.serialNo) }
                        // Three stable sorts run here. The final order puts enough stock before
                        // short stock, then sorts by each promotion sheet in the listed order
                        // (having one comes first), then rewardPoint above 0, then serialNo
                        // ascending. Items with a blank serialNo sort as Double.MAX_VALUE, so they
                        // come last.
                        searchResults.sortWith(compareBy<Goods>(
                            { StringUtil.isBlank(it.msPromotionSheetNo) },
                            { StringUtil.isBlank(it.fsPromotionSheetNo) },
                            { StringUtil.isBlank(it.sdPromotionSheetNo) },
                            { StringUtil.isBlank(it.zkPromotionSheetNo) },
                            { StringUtil.isBlank(it.szPromotionSheetNo) },
                            { StringUtil.isBlank(it.bfPromotionSheetNo) },
                            { StringUtil.isBlank(it.bgPromotionSheetNo) },
                            { StringUtil.isBlank(it.mjPromotionSheetNo) },
                            { StringUtil.isBlank(it.mqPromotionSheetNo) },
                            { StringUtil.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 }
                        ))
                        // 库存不足的商品排在后面
                        searchResults.sortBy { it.stockQty < it.minSupplyQty || it.fillState == "1" }
                    }
                } catch(e: Exception) {
                    // A parse error ends the loop, but items already added stay in the list and
                    // the chain still continues.
                    e.printStackTrace()
                }

                searchDirectSupply(barcode)
            }
        })
    }

    /**
     * 查询自采商品  (必须先查询系統商品)
     */
    @SuppressLint("DefaultLocale")
    fun searchSelfPurchased(barcode: String){
        // Called only from searchDirectSupply, after both store and direct-supply searches come
        // back empty.
        view!!.showProgress("正在查询自采商品...")

        // 校验今日自采商品是否提交
        val scanGoods = LitePal.where("itemSubno = ? and date = ? and itemId = ?", barcode, DateUtils.instance.getCurrentDate(), "")
            .findFirst(ScanGoods::class.java)

        // 已提交，直接本地查询
        if(scanGoods != null){
            // A record for this barcode saved today with an empty itemId is shown again, and no
            // network call is made.
            view!!. addScanGoods(scanGoods)
            view!!.hideProgress()
            return
        }

        // The service checks a signature: the same parameter values, joined in key-alphabetical
        // order with the key appended, are MD5-hashed.
        val params: MutableMap<String, String> = HashMap()
        val nonceStr = StringUtil.generateUid()
        params["appid"] = "YOUR_APP_ID"
        params["method"] = "item.product.get"
        params["nonce_str"] = nonceStr
        params["product_id"] = barcode
        params["sign_type"] = "MD5"
        params["version"] = "1.0.0"
        // 签名：参数拼接后追加 key，MD5 后转大写
        val signSource = "appid=YOUR_APP_ID&method=item.product.get&nonce_str=" + nonceStr + "&product_id=" + barcode +
                "&sign_type=MD5&version=1.0.0&key=YOUR_APP_KEY"
        // toUpperCase without a locale is what the DefaultLocale suppression on this method
        // covers.
        params["sign"] = AesUtils.md5(signSource).toUpperCase()

        // Whatever the outcome, each callback ends with hideProgress so the progress shown at the
        // start is dismissed.
        // the barcode service (item.product.get), on the server the "baseurl" setting names
        OpickLoader. post(activity, ApiUrls.baseUrl + "rest", params, object : BaseObserver() {

            // Nothing from the response body is added on success; the view only refreshes its
            // list.
            override fun onSuccess(baseBean: BaseBean) {
                view!!.refreshList()
                view!!.hideProgress()
            }

            // The product details come back through this path. When a title is present, a
            // ScanGoods with quantity 1.0, today's date and the parsed price is passed to the
            // view.
            override fun onServerError(baseBean: BaseBean) {
                if(!StringUtil.isBlank(baseBean.title)){
                    val newGoods = ScanGoods()
                    newGoods.itemSubno = barcode
                    newGoods.itemName = baseBean.title
                    newGoods.salePrice = NumberUtils.instance.parseScaledDouble(baseBean.price)
                    newGoods.realQty = 1.0
                    newGoods.date = DateUtils.instance.getCurrentDate()

                    view!!.addScanGoods(newGoods)
                }else{
                    s.c("未找到商品信息$barcode")
                    view!!.refreshList()
                }

                view!!.hideProgress()
            }

            // On a failure nothing is added, and the list is simply refreshed.
            override fun onFailure(errorCode: Int, errorMeg: String) {
                view!!.refreshList()
                view!!.hideProgress()
            }
        })
    }

    /**
     * 查找直配商品 （分页 2000 ）
     */
    fun searchDirectSupply(barcode: String){
        view!!.showProgress("正在查询直配商品...")
        // directGoods is cleared, but searchResults from searchItem is kept, because groupGoods
        // combines both lists.
        directGoods.clear()
        val apiUrls = ApiUrls.instance
        val params = apiUrls.commonParams       // 基础属性
        params.put("itemSubno", barcode)        // 商品码
        params.put("pageIndex", "1")            // 分页
        params.put("pageSize", 2000.toString()) // 每页个数

        OpickLoader.post(activity, apiUrls.supplierItemSearchUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val root = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val jsonArray = root.getJSONArray("itemData")
                    for (i in 0 until jsonArray.length()){
                        val item = OpickLoader.getGson().fromJson(jsonArray.getJSONObject(i).toString(),Goods::class.java)
                        // This filter is looser than the store search. Each item's source becomes
                        // its supplier, which is how groupGoods splits direct goods into supplier
                        // groups.
                        if(item.status != "0" && item.specType != "2"){
                            item.sourceNo = item.supcustNo
                            item.sourceName = item.supplierName
                            item.sourceType = "1"
                            GoodsUtil.instance.normalizeGoods(item)

                            directGoods.add(item)
                        }
                    }
                } catch(e: Exception) {
                    e.printStackTrace()
                }

                // The self-purchase lookup runs only when both lists are empty. For example, 0
                // store items and 3 direct items go to groupGoods instead.
                if(CollectionUtils.isEmptyList(searchResults) && CollectionUtils.isEmptyList(directGoods)){
                    searchSelfPurchased(barcode)
                }else {
                    groupGoods(barcode)
                    view!!.hideProgress()
                }
            }

            // directGoods was cleared before this request, so only searchResults decides between
            // grouping and the self-purchase lookup.
            override fun onFailure(errorCode: Int, errorMeg: String) {
                if(CollectionUtils.isEmptyList(searchResults)){
                    searchSelfPurchased(barcode)
                } else {
                    groupGoods(barcode)
                    view!!.hideProgress()
                }
            }

            // The same rule as for a failure applies: any store results are grouped; otherwise the
            // self-purchase lookup runs.
            override fun onServerError(baseBean: BaseBean) {
                if(CollectionUtils.isEmptyList(searchResults)){
                    searchSelfPurchased(barcode)
                } else {
                    groupGoods(barcode)
                    view!!.hideProgress()
                }
            }
        })
    }
}
