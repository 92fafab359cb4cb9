/*
 * Drives a settlement and payment screen through a chain of network calls. The chain starts with
 * checkStockThen or checkSupplierStockThen, which fill a promotion cache and then call
 * loadSettlementGoods. That call builds cartGoods and prices it with applyPromotionPrices. For
 * stockType "2" it stops there and calls the view's onRetry; otherwise it goes on through
 * loadCouponGoods, which matches coupon gifts to cart lines, and then loadCoupons. The presenter's
 * mutable lists are filled by these callbacks and handed to the view by the getters. The
 * fetch*Promotions methods and parsePromotions add their results to promotionGoods, giftGoods and
 * szbfGroups. loadPayAmount stores recommendNos, so it must run before loadSettlementGoods for
 * that list to take effect.
 */
package com.bradavia.dianjia.mvp.settlement.pay

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Coupon
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.bean.SettlementSZBF
import com.bradavia.dianjia.bean.UpdataGoods

import common.util.ToastUtil

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppEnvironment
import app.config.AppState
import app.goods.list.PromotionCache as Promotion
import app.goods.list.PromotionApplier
import app.goods.list.PromotionGoodsCache
import app.goods.list.PromotionHelper
import app.mvp.base.BasePresenter
import app.payment.view.PaymentView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * The activity given here is passed to every OpickLoader.request call this presenter makes.
 */
class PayPresenter(activity: RxAppCompatActivity) :
    BasePresenter<PaymentView>() {

    /**
     * Activity context
     */
    var activity: RxAppCompatActivity = activity

    /**
     * Comma-separated item numbers set by loadPayAmount; loadSettlementGoods splits them to choose
     * which goods get an expireDate stamp.
     */
    var recommendNos = ""

    /** 支付金额 */
    @JvmField var payAmount = 0.0

    /** 购物车商品列表（结算商品） */
    @JvmField val cartGoods = mutableListOf<Goods>()

    /** 赠品/兑换商品列表 */
    @JvmField val couponGoods = mutableListOf<Goods>()
    /**
     * Copies of cart lines that took quantity from a coupon gift; loadCouponGoods rebuilds this
     * list and matchExchangeGoods prunes it.
     */
    @JvmField val exchangeGoods = mutableListOf<Goods>()

    /** 优惠券列表 */
    @JvmField val coupons = mutableListOf<Coupon>()

    /** 优惠促销商品列表 */
    @JvmField val promotionGoods = mutableListOf<PromotionGoods>()

    /** 买赠商品 */
    @JvmField val giftGoods = mutableListOf<Goods>()

    /** 放在各个源头的满返/赠品活动 */
    @JvmField val szbfGroups = mutableListOf<MutableList<SettlementSZBF>>()

    /**
     * 加载结算商品数据
     *
     * @param items 商品数量
     * @param itemNos 商品ID
     */
    fun loadSettlementGoods(items: String, itemNos: String, stockType: String) {
        // Cleared first, so a repeated call rebuilds the cart instead of appending a second copy
        // of every line.
        cartGoods.clear()
        val urls = ApiUrls.instance
        val params: HashMap<String, String> = urls.getCommonParams()
        params["items"] = items
        params["itemNos"] = itemNos
        // The flag defaults to whether the environment is production; applyPromotionPrices reads
        // the same flag to pick its pricing branch.
        if (PreferenceStore.instance.getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())) {
            params["promotionType"] = "1"
        }

        // "A,B" gives ["A","B"] and "A" gives ["A"]; an empty recommendNos gives a one-element
        // list holding an empty string.
        val recommendNoList = if (recommendNos.contains(",")) {
            recommendNos.split(",")
        } else {
            listOf(recommendNos)
        }
        // Both failure callbacks pass the error text to showBackCartDialog, and the rest of the
        // chain does not run.
        OpickLoader.request(activity, urls.settlementPageInfoUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.showBackCartDialog(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.showBackCartDialog(baseBean.msg)
            }

            override fun onSuccess(baseBean: BaseBean) {
                // A non-blank server message is toasted even when the call succeeds.
                if (!StringUtil.isBlank(baseBean.msg)) {
                    ToastUtil.show(baseBean.msg)
                }
                try {
                    // The response data goes back through Gson to JSON text, so that org.json
                    // getters can read it.
                    val dataJo = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    //页面金额
                    onSheetAmount(dataJo.getDouble("sheetAmt"))
                    //商品列表
                    val items = dataJo.getJSONArray("items")
                    // Each entry is one source group; its sourceNo, branchNo, name, type,
                    // startPrice and temperature values are copied onto every goods in its datas
                    // array.
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val sourceNo = item.getString("sourceNo")
                        val branchNo = item.getString("branchNo")
                        val sourceName = item.getString("sourceName")
                        val sourceType = item.getString("sourceType")
                        val startPrice = item.getDouble("startPrice")
                        val normalTemperature = item.getDouble("normalTemperature")
                        val refrigeration = item.getDouble("refrigeration")
                        val jsonArray = item.getJSONArray("datas")
                        for (j in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(j).toString()
                            //转化成GoodsBean
                            val goods: Goods = OpickLoader.getGson().fromJson(jsonObject, Goods::class.java)
                            goods.setSourceNo(sourceNo)
                            goods.setBranchNo(branchNo)
                            goods.setSourceName(sourceName)
                            goods.setSourceType(sourceType)
                            goods.startPrice = startPrice
                            goods.normalTemperature = normalTemperature
                            goods.refrigeration = refrigeration

                            // The current time is formatted for each goods, but it is stored only
                            // when stockType is "0" or "1" and the itemNo is listed in
                            // recommendNoList.
                            val expireDate: String = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.millisPattern)
                            if (("0" == stockType || "1" == stockType) && recommendNoList.contains(goods.itemNo)) {
                                goods.expireDate = expireDate
                            }
                            cartGoods.add(goods)
                        }
                    }

                } catch (e: JSONException) {
                    // A JSONException ends parsing at that point; goods already added stay in the
                    // cart, and sorting and pricing still run.
                    e.printStackTrace()
                }
                // The sort runs before pricing, so every later loop over cartGoods sees lines in
                // the order they were added to the cart.
                cartGoods.sortBy { d -> d.getCreateDate() }//按加入购物车时间先后顺序升序排序

                applyPromotionPrices()
                // For stockType "2" the view is told to refresh right away, without BD promotions,
                // coupon gifts or coupons.
                if ("2" == stockType) {
                    view!!.onRetry()
                } else {
                    // BD promotions are applied after applyPromotionPrices, so they act on prices
                    // already set there.
                    PromotionApplier.applyBdPromotions(cartGoods)
                    loadCouponGoods()//买赠赠品
                }
            }
        })
    }

    /** 应用促销价格 */
    fun applyPromotionPrices() {
        // The list-level promotions run first. Each line's count is then set to realQty minus
        // exchangeCount; for example, realQty 5 with exchangeCount 2 gives count 3, and the limit
        // checks below use that count.
        PromotionApplier.applyPromotionsToList(cartGoods)
        for (goods in cartGoods) {
            goods.count = goods.realQty - goods.exchangeCount
            // A line with no current promotion number gets one refreshed before the price is
            // chosen.
            if (StringUtil.isBlank(goods.currentPromotionNo)) {
                PromotionHelper.refreshPromotion(goods)
            }
            // New-cart branch: the first case whose code is contained in currentPromotionNo, and
            // whose promotion object is present, sets the price. When count exceeds the limit,
            // only currentPromotionNo is cleared and the price is left as it was; for example,
            // count 4 with msLimitedQty 3 clears the number.
            if (PreferenceStore.instance.getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())) {
                when {
                    goods.msPromotionGoods != null && goods.currentPromotionNo.contains("MS") -> {
                        if (goods.count <= goods.msLimitedQty) {
                            goods.price = goods.msPromotionPrice
                        } else {
                            goods.currentPromotionNo = ""
                        }
                    }
                    goods.fsPromotionGoods != null && goods.currentPromotionNo.contains("FS") -> {
                        if (goods.count <= goods.limitedQty) {
                            goods.price = goods.promotionPrice
                        } else {
                            goods.currentPromotionNo = ""
                        }
                    }
                    goods.sdPromotionGoods != null && goods.currentPromotionNo.contains("SD") -> {
                        if (goods.count <= goods.limitedQty) {
                            goods.price = goods.promotionPrice
                        } else {
                            goods.currentPromotionNo = ""
                        }
                    }
                    // ZK promotions have no quantity limit check.
                    goods.zkPromotionGoods != null && goods.currentPromotionNo.contains("ZK") -> {
                        goods.price = goods.promotionPrice
                    }
                    goods.currentPromotionNo.contains("BD") -> {
                        goods.price = goods.price
                    }
                    else -> {
                        goods.price = goods.orgiPrice
                    }
                }
            } else {
                // Old branch: the FS, SD and ZK sheet numbers are checked in that order. The first
                // non-blank one sets the price and becomes currentPromotionNo, or it clears the
                // number when the limit is exceeded.
                if (!StringUtil.isBlank(goods.fsPromotionSheetNo)) {
                    if (goods.count <= goods.limitedQty) {
                        goods.price = goods.promotionPrice
                        goods.currentPromotionNo = goods.fsPromotionSheetNo
                    } else {
                        goods.currentPromotionNo = ""
                    }
                } else if (!StringUtil.isBlank(goods.sdPromotionSheetNo)) {
                    if (goods.count <= goods.limitedQty) {
                        goods.price = goods.promotionPrice
                        goods.currentPromotionNo = goods.sdPromotionSheetNo
                    } else {
                        goods.currentPromotionNo = ""
                    }
                } else if (!StringUtil.isBlank(goods.zkPromotionSheetNo)) {
                    goods.price = goods.promotionPrice
                    goods.currentPromotionNo = goods.zkPromotionSheetNo
                } else {
                    goods.currentPromotionNo = ""
                }
                // The MS check runs after the others and overrides them. Within msLimitedQty it
                // replaces both price and promotion number. Above it, currentPromotionNo is
                // cleared even if FS, SD or ZK had just set it, and the price set earlier stays.
                if (!StringUtil.isBlank(goods.msPromotionSheetNo)) {//秒杀优惠是否有效
                    if (goods.count <= goods.msLimitedQty) {
                        goods.price = goods.msPromotionPrice
                        goods.currentPromotionNo = goods.msPromotionSheetNo
                    } else {
                        goods.currentPromotionNo = ""
                    }
                }
            }
        }
    }

    /** 移除已更新的商品 */
    fun removeUpdatedGoods() {
        // An empty cart leaves everything untouched.
        if (CollectionUtils.isEmptyList(cartGoods)) {
            return
        }

        // Only the first cart line's sourceNo is used to pick the shared group that all lines are
        // matched against.
        val sourceNo = cartGoods[0].sourceNo
        // A missing group casts to null, and a null or empty group returns here.
        val updateGoods = AppState.goodsGroups[sourceNo] as List<Goods>?
        if (CollectionUtils.isEmptyList(updateGoods)) {
            return
        }
        // Every shared goods whose itemNo matches a cart line is zeroed and flagged as changed,
        // and its UpdataGoods rows for that itemNo and sourceNo are deleted through LitePal.
        for (good in cartGoods) {
            for (goods in updateGoods!!) {
                if (goods.itemNo == good.itemNo) {
                    goods.count = 0.0
                    goods.realQty = 0.0
                    goods.setChange(true)
                    LitePal.deleteAll(
                        UpdataGoods::class.java,
                        "itemNo = ? and sourceNo = ?",
                        good.itemNo,
                        good.sourceNo
                    )
                }
            }
        }
    }

    /** 页面金额 */
    fun onSheetAmount(sheetAmt: Double) {

    }

    /** 设置支付金额 */
    fun setPayAmount(amount: Double) {
        payAmount = amount
    }

    /** 获取支付金额 */
    fun getPayAmount(): Double {
        return payAmount
    }

    /**
     * 获取账户金额
     */
    fun loadPayAmount(recommendNos: String) {
        // The value is stored here for loadSettlementGoods to use later, so this call must come
        // first.
        this.recommendNos = recommendNos
        val urls = ApiUrls.instance
        val params: HashMap<String, String> = urls.getCommonParams()
        OpickLoader.request(activity, urls.accBranchInfoAmtUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val dataJo = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    // When the parsed erpVersion is at or above AppEnvironment.versionNumber,
                    // accAmt is used; otherwise czAmt. For example, an erpVersion equal to
                    // versionNumber selects accAmt.
                    val version = NumberUtils.parseDouble(AppState.getCommonSetting().erpVersion)
                    setPayAmount(
                        if (version >= AppEnvironment.versionNumber) {
                            dataJo.getDouble("accAmt")
                        } else {
                            dataJo.getDouble("czAmt")
                        }
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // On failure payAmount keeps its previous value.
            override fun onFailure(code: Int, errorMeg: String) {

            }

            override fun onServerError(baseBean: BaseBean) {

            }
        })
    }

    /**
     * 获取公司所有商品促销
     * @param items 结算商品数量
     * @param itemNos 结算商品编号
     */
    fun checkStockThen(items: String, itemNos: String, stockType: String) {
        // Settlement goods are loaded whether the promotion call succeeds, fails or returns a
        // server error, so the cart loads either way.
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo

        OpickLoader.request(activity, urls.allPromotionUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                loadSettlementGoods(items, itemNos, stockType)
            }

            override fun onServerError(baseBean: BaseBean) {
                loadSettlementGoods(items, itemNos, stockType)
            }

            override fun onSuccess(baseBean: BaseBean) {
                val data = OpickLoader.getGson().toJson(baseBean.data)
                // On success the cache is filled before loadSettlementGoods starts pricing.
                Promotion.load(JSONObject(data))
                loadSettlementGoods(items, itemNos, stockType)
            }
        })
    }

    /**
     * 获取源头所有商品促销
     * @param supplierNo 源头编号
     * @param items 结算商品数量
     * @param itemNos 结算商品编号
     */
    fun checkSupplierStockThen(supplierNo: String, items: String, itemNos: String, stockType: String) {
        // Same pattern as checkStockThen, but it fills the supplier cache for supplierNo before
        // loading the goods.
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        params["supplierNo"] = supplierNo

        OpickLoader.request(activity, urls.supplierAllPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val data = OpickLoader.getGson().toJson(baseBean.data)
                PromotionGoodsCache.loadSupplierGoods(JSONObject(data), supplierNo)
                loadSettlementGoods(items, itemNos, stockType)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                loadSettlementGoods(items, itemNos, stockType)
            }

            override fun onServerError(baseBean: BaseBean) {
                loadSettlementGoods(items, itemNos, stockType)
            }
        })
    }

    /** 获取购物车商品列表 */
    fun getCartGoods(): List<Goods> {
        return cartGoods
    }

    /** 通过返回商品编号和数量获取赠品 */
    fun loadCouponGoods() {
        // Both lists are cleared, so gift matching starts fresh on each call.
        couponGoods.clear()
        exchangeGoods.clear()
        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo
        OpickLoader.request(activity, urls.orderMeetingCouponsUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                loadCoupons()
            }

            override fun onServerError(baseBean: BaseBean) {
                loadCoupons()
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val jsonObject1 = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                    val couponJson = jsonObject1.getJSONArray("coupons")
                    // One timestamp is taken and used to check every coupon's validity window.
                    val currentTimeMillis = System.currentTimeMillis()
                    for (i in 0 until couponJson.length()) {
                        val goodsBean = OpickLoader.getGson().fromJson(couponJson.getJSONObject(i).toString(), Goods::class.java)//转化成GoodsBean
                        // Type "3" is set on these gifts, and the same code is set on the exchange
                        // copies made below.
                        goodsBean.type = "3"
                        //只显示在有效兑换日期内的赠品
                        val validStartDate = DateUtils.parseMillis(goodsBean.validStartDate, DateUtils.millisPattern).toLong()
                        val validEndDate = DateUtils.parseMillis(goodsBean.validEndDate, DateUtils.millisPattern).toLong()
                        if (validStartDate <= currentTimeMillis && validEndDate >= currentTimeMillis && goodsBean.couponsQnty > 0) {
                            couponGoods.add(goodsBean)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception stops parsing; gifts already kept are still matched below.
                    e.printStackTrace()
                }

                // With no valid gifts, the chain goes straight to loading coupons.
                if (CollectionUtils.isEmptyList(couponGoods)) {
                    loadCoupons()
                    return
                }
                // Kotlin's sortBy is stable, so after both sorts the gifts are ordered by
                // validEndDate and ties keep their specType order.
                couponGoods.sortBy { d -> d.specType }//升序排序
                couponGoods.sortBy { d -> d.validEndDate }//升序排序

                val iterator = cartGoods.iterator()
                while (iterator.hasNext()) {
                    val data = iterator.next()
                    val iterator1 = couponGoods.iterator()
                    while (iterator1.hasNext()) {
                        val bean = iterator1.next()
                        // A gift applies to a cart line when its itemNo equals either the line's
                        // itemNo or its parentItemNo.
                        if (data.itemNo != bean.itemNo && data.parentItemNo != bean.itemNo) {//优惠券goodsbean相关联才处理
                            continue
                        }
                        // A gift with nothing left is skipped, so a later gift for the same item
                        // can still be used.
                        if ((bean.couponsQnty - bean.exchangeCount) <= 0) {
                            continue
                        }

                        // The amount taken is the smaller of the gift's remaining quantity and the
                        // line's realQty. For example, couponsQnty 5 with exchangeCount 2 leaves
                        // 3; with realQty 4 the line takes 3, and the gift's exchangeCount becomes
                        // 5.
                        val realQty = if ((bean.couponsQnty - bean.exchangeCount) > data.realQty) {
                            data.realQty
                        } else {
                            (bean.couponsQnty - bean.exchangeCount)
                        }
                        bean.exchangeCount += realQty
                        bean.unit = data.unit
                        // The line's exchangeCount is assigned rather than added to, which matches
                        // the break below that limits each line to one gift.
                        data.exchangeCount = realQty
                        data.batchNo = bean.getBatchNo()
                        data.flowNo = bean.getFlowNo()
                        // The copy is taken after batchNo and flowNo are set, so the exchange line
                        // carries that gift's numbers.
                        val parcelBean = data.copy()
                        parcelBean.type = "3"
                        exchangeGoods.add(parcelBean)
                        // Each cart line takes from at most one gift, the first match with
                        // quantity left in sorted order, which is the one that expires earliest.
                        break
                    }
                }
                // Coupons load after matching so that their request sees the updated exchange
                // counts.
                loadCoupons()
            }
        })
    }

    /** 解析结算页促销 */
    fun parsePromotions(bean: BaseBean, stockType: String) {
        try {
            // The data is expected as a JSON array; each entry is handled by its promotionType.
            val array = JSONArray(OpickLoader.getGson().toJson(bean.data))
            for (i in 0 until array.length()) {
                val promotionType = array.getJSONObject(i).getString("promotionType")
                val promotionSheetNo = array.getJSONObject(i).getString("promotionSheetNo")
                // A missing message or memo becomes an empty string, which is then copied onto
                // each tier.
                val promotionName = if (array.getJSONObject(i).has("message")) {
                    array.getJSONObject(i).getString("message")
                } else {
                    ""
                }
                val rulePromotionName = if (array.getJSONObject(i).has("memo")) {
                    array.getJSONObject(i).getString("memo")
                } else {
                    ""
                }
                when (promotionType) {
                    "MJ", "RMJ", "MQ" -> promotionGoods.add(OpickLoader.getGson().fromJson(array.getJSONObject(i).toString(), PromotionGoods::class.java))
                    "BF", "RBF", "SZ" -> {//满返、赠品
                        // Each entry becomes one group. Each of its items becomes a tier, and each
                        // tier's nested items become gift Goods with type "4" for SZ and "5" for
                        // BF or RBF.
                        val group = mutableListOf<SettlementSZBF>()
                        val items = array.getJSONObject(i).getJSONArray("items")
                        for (j in 0 until items.length()) {
                            val entity = items.getJSONObject(j)
                            val szbf = OpickLoader.getGson().fromJson(entity.toString(), SettlementSZBF::class.java)
                            szbf.promotionSheetNo = promotionSheetNo
                            szbf.promotionType = promotionType
                            szbf.message = promotionName
                            szbf.memo = rulePromotionName
                            val gifts = entity.getJSONArray("items")
                            for (index in 0 until gifts.length()) {
                                val gift = gifts.getJSONObject(index)
                                val bean = Goods()
                                bean.id = gift.getString("id")
                                bean.itemNo = gift.getString("itemNo")
                                bean.promotionSheetNo = promotionSheetNo
                                bean.itemName = gift.getString("itemName")
                                bean.groupNo = szbf.groupNo
                                bean.reachVal = szbf.reachVal
                                bean.realQty = gift.getDouble("qty")
                                bean.type = if ("SZ" == promotionType) {
                                    "4"
                                } else {
                                    "5"
                                }
                                if (gift.has("unitNo")) {
                                    bean.unit = gift.getString("unitNo")
                                }
                                if (gift.has("imgName")) {
                                    bean.picUrl = gift.getString("imgName")
                                }
                                if (gift.has("giftType")) {
                                    bean.giftType = gift.getString("giftType")
                                }
                                szbf.getGiftList().add(bean)
                            }

                            // When the environment is set, the first tier of each group is
                            // preselected.
                            if (AppEnvironment.isEnvSet() && j == 0) {
                                szbf.isChoose = true
                            }

                            group.add(szbf)
                        }
                        szbfGroups.add(group)
                    }
                    "BG" -> {//买赠
                        val items = array.getJSONObject(i).getJSONArray("items")
                        for (j in 0 until items.length()) {
                            val entity = items.getJSONObject(j)
                            val gifts = entity.getJSONArray("items")
                            for (index in 0 until gifts.length()) {
                                val gift = gifts.getJSONObject(index)
                                //根据赠品id获取到满赠信息项
                                val promotionGoods = Promotion.bgById[gift.getString("id")] ?: continue

                                val bean = Goods()
                                bean.id = promotionGoods.id
                                bean.itemName = promotionGoods.giftName
                                bean.itemNo = gift.getString("itemNo")
                                bean.realQty = gift.getDouble("qty")
                                if (gift.has("unitNo")) {
                                    bean.unit = gift.getString("unitNo")
                                }
                                bean.promotionSheetNo = promotionGoods.sheetNo
                                bean.type = "1"
                                bean.price = promotionGoods.price
                                // parentItemQty is stored as giftQty and orderedQty joined by a
                                // colon.
                                bean.parentItemQty = promotionGoods.giftQty.toString() + ":" + promotionGoods.orderedQty
                                bean.picUrl = promotionGoods.giftImgName
                                bean.itemSize = promotionGoods.itemSize
                                // The parent item numbers are joined with commas, so ["A","B"]
                                // gives "A,B" and an empty array gives an empty string.
                                val parentItemNoSet = StringBuffer()
                                val parentItemNo = gift.getJSONArray("parentItemNoSet")
                                if (parentItemNo.length() > 0) {
                                    for (k in 0 until parentItemNo.length()) {
                                        parentItemNoSet.append(parentItemNo.getString(k))
                                        if (k < parentItemNo.length() - 1) {
                                            parentItemNoSet.append(",")
                                        }
                                    }
                                }
                                bean.parentItemNo = parentItemNoSet.toString()
                                giftGoods.add(bean)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception stops the remaining entries; items appended before it stay in the
            // lists.
            e.printStackTrace()
        }
    }

    /** 获取优惠促销（按促销类型） */
    fun fetchPromotionsByType(stockType: String, supplierNo: String, showProgress: Boolean = false) {
        if (showProgress) {
            // When showProgress is set, the progress text is shown through showError.
            view!!.showError("正在获取促销...")
        }
        val promotionJson = JSONObject()
        for (goods in cartGoods) {
            // Lines whose whole quantity is exchanged are left out of the request.
            if (goods.realQty <= goods.exchangeCount) {
                continue
            }
            // Only lines whose promotion number contains one of these codes are sent. They are
            // grouped under that number as the key, so two lines with number P give
            // {"P":[line1,line2]}.
            if (goods.currentPromotionNo.contains("MJ")
                || goods.currentPromotionNo.contains("BF")
                || goods.currentPromotionNo.contains("SZ")
                || goods.currentPromotionNo.contains("BG")
                || goods.currentPromotionNo.contains("MQ")
            ) {
                val obj = JSONObject()
                obj.put("itemNo", goods.itemNo)
                // The quantity sent is the part not covered by exchanges; for example, realQty 5
                // with exchangeCount 2 sends 3.
                obj.put("qty", NumberUtils.formatQty(goods.realQty - goods.exchangeCount))
                obj.put("price", goods.price.toString())
                obj.put("clsNo", goods.itemClsno)
                if (promotionJson.has(goods.currentPromotionNo)) {
                    promotionJson.getJSONArray(goods.currentPromotionNo).put(obj)
                } else {
                    val jsonArray = JSONArray()
                    jsonArray.put(obj)
                    promotionJson.put(goods.currentPromotionNo, jsonArray)
                }
            }
        }

        val urls = ApiUrls.instance
        val params = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo
        params["stockType"] = stockType

        // supplierNo is added only for stockType "2".
        if ("2" == stockType) {
            params["supplierNo"] = supplierNo
        }
        params["data"] = promotionJson.toString()
        OpickLoader.request(activity, urls.settlementPromotionNewUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // The view's loading state is closed in all three outcomes, and only success
                // parses promotions.
                parsePromotions(baseBean, stockType)
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onFailure(code: Int, errorMeg: String) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onServerError(baseBean: BaseBean) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }
        })
    }

    /** 获取优惠促销 */
    fun fetchPromotions(stockType: String, showProgress: Boolean = false) {
        if (showProgress) {
            view!!.showError("正在获取促销...")
        }
        // Unlike fetchPromotionsByType, every line with quantity left is sent in one flat array to
        // the older endpoint, with no grouping.
        val array = JSONArray()
        for (goods in cartGoods) {
            if (goods.realQty <= goods.exchangeCount) {
                continue
            }
            val obj = JSONObject()
            obj.put("itemNo", goods.itemNo)
            obj.put("qty", NumberUtils.formatQty(goods.realQty - goods.exchangeCount))
            obj.put("price", goods.price.toString())
            obj.put("clsNo", goods.itemClsno)
            array.put(obj)
        }

        val urls = ApiUrls.instance
        val params: HashMap<String, String> = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo
        params["stockType"] = stockType
        params["data"] = array.toString()

        OpickLoader.request(activity, urls.settlementPromotionUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                parsePromotions(baseBean, stockType)
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onFailure(code: Int, errorMeg: String) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onServerError(baseBean: BaseBean) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }
        })
    }

    /**
     * 获取源头促销
     * @param sourceNo 源头编号
     */
    fun fetchSourcePromotions(sourceNo: String, showProgress: Boolean = false) {
        if (showProgress) {
            view!!.showError("正在获取促销...")
        }
        // Built the same way as in fetchPromotions; the supplier number is sent in place of
        // stockType.
        val jsonArrayData = JSONArray()
        for (goods in cartGoods) {
            if (goods.realQty <= goods.exchangeCount) {
                continue
            }
            val jsonObject = JSONObject()
            jsonObject.put("itemNo", goods.itemNo)
            jsonObject.put("qty", NumberUtils.formatQty(goods.realQty - goods.exchangeCount))
            jsonObject.put("price", goods.price.toString())
            jsonObject.put("clsNo", goods.itemClsno)
            jsonArrayData.put(jsonObject)
        }

        val urls = ApiUrls.instance
        val params: HashMap<String, String> = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo
        params["supplierNo"] = sourceNo
        params["data"] = jsonArrayData.toString()

        OpickLoader.request(activity, urls.supplierSettlementPromotionUrl, params, object : BaseObserver() {

            override fun onFailure(code: Int, errorMeg: String) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onServerError(baseBean: BaseBean) {
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }

            override fun onSuccess(baseBean: BaseBean) {
                // The parse is passed stockType "2" no matter which source is fetched.
                parsePromotions(baseBean, "2")
                if (showProgress) {
                    view!!.showLoading()
                }
                view!!.hideLoading()
            }
        })
    }

    /** 优惠券列表 */
    fun loadCoupons() {
        // coupons is cleared before the request, so a failed call leaves it empty.
        coupons.clear()
        val jsonArrayCar = JSONArray()
        try {
            // add items
            for (goods in cartGoods) {
                val jsonObject = JSONObject()
                jsonObject.put("itemNo", goods.itemNo)
                jsonObject.put("qty", NumberUtils.formatQty(goods.realQty - goods.exchangeCount))
                jsonObject.put("price", goods.price.toString())
                // Category and brand numbers are sent only for lines whose isBind is "2".
                if ("2" == goods.isBind) {
                    jsonObject.put("clsNo", goods.itemClsno)
                    jsonObject.put("brandNo", goods.itemBrandno)
                }
                jsonArrayCar.put(jsonObject)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val urls = ApiUrls.instance
        val params: HashMap<String, String> = urls.getCommonParams()
        params["dbranchNo"] = AppState.getAdmin().dbBranchNo
        params["data"] = jsonArrayCar.toString()
        OpickLoader.request(activity, urls.searchSupplyCouponsUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.onRetry()
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.onRetry()
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val jsonArrayRoot = JSONArray(OpickLoader.getGson().toJson(baseBean.data))
                    val date = System.currentTimeMillis()
                    for (i in 0 until jsonArrayRoot.length()) {
                        val data = OpickLoader.getGson().fromJson(jsonArrayRoot.getJSONObject(i).toString(), Coupon::class.java)
                        // Coupon dates are parsed with dateTimePattern, unlike the millisPattern
                        // used for gift dates.
                        val validStartDate = DateUtils.parseMillis(data.startDate, DateUtils.dateTimePattern).toLong()
                        val validEndDate = DateUtils.parseMillis(data.endDate, DateUtils.dateTimePattern).toLong()
                        // The filterData array is kept as its JSON text on the coupon.
                        val itemNos = jsonArrayRoot.getJSONObject(i).getJSONArray("filterData")
                        data.filterDatas = itemNos.toString()
                        // A coupon is kept only when its status is "2" and the current time falls
                        // within its start and end, both ends included.
                        if ("2" == data.status && date >= validStartDate && date <= validEndDate) {
                            coupons.add(data)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!CollectionUtils.isEmptyList(coupons)) {
                    // Both sorts are stable, so the final order is highest subAmt first, and ties
                    // are ordered by earliest endDate.
                    coupons.sortBy { d -> d.endDate }//升序排序
                    coupons.sortByDescending { d -> d.subAmt }//降序排序
                }
                // onRetry ends the chain in every outcome, so the view refreshes even when coupons
                // failed to load.
                view!!.onRetry()
            }
        })
    }

    fun getGiftGoods(): List<Goods> {
        return giftGoods
    }

    /** 获取促销商品 */
    fun getPromotionGoods(): List<PromotionGoods> {
        return promotionGoods
    }

    /** 获取优惠券列表 */
    fun getCoupons(): List<Coupon> {
        return coupons
    }

    /** 获取兑换商品列表 */
    fun getExchangeGoods(): List<Goods> {
        return exchangeGoods
    }

    /** 获取赠品商品列表 */
    fun getCouponGoods(): List<Goods> {
        return couponGoods
    }

    /** 获取放在各个源头的满返/赠品活动 */
    fun getSzbfGroups(): MutableList<MutableList<SettlementSZBF>> {
        return szbfGroups
    }

    /** 提交支付 */
    fun submitPay(params: HashMap<String, String>, payMoney: Double) {
        // The view gets result code 1 with the response data on success, 2 with the server
        // message, and 3 with the failure message.
        OpickLoader.request(activity, ApiUrls.instance.saveOrderUrl, params, object : BaseObserver() {
            override fun onFailure(code: Int, errorMeg: String) {
                view!!.onPayResult(3, payMoney, errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.onPayResult(2, payMoney, baseBean.msg)
            }

            override fun onSuccess(baseBean: BaseBean) {
                view!!.onPayResult(1, payMoney, baseBean.data.toString())
            }
        })
    }

    fun matchExchangeGoods() {
        // Copies with nothing exchanged are removed. Each cart line's exchangeCount is then
        // recomputed as the sum over copies with the same itemNo, or 0 if none. For example,
        // copies of item A holding 1 and 2 give 3.
        exchangeGoods.removeAll { it.exchangeCount <= 0 }
        //循环购物列表匹配暂存并赋值携带兑换的数量
        for (data in cartGoods) {
            var exchangeCount = 0.0
            for (temp in exchangeGoods) {
                if (data.itemNo == temp.itemNo) {
                    exchangeCount += temp.exchangeCount
                }
            }
            data.exchangeCount = exchangeCount
        }
        // Coupons are reloaded so that their quantities reflect the recomputed exchange counts.
        loadCoupons()
    }
}
