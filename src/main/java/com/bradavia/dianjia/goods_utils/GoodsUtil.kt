/*
 * Turns a server response into per-source lists of cart goods kept in AppState.goodsGroups, and
 * keeps item quantities within pack size, minimum order, stock and purchase limits. loadGoods
 * rebuilds those groups and the separate list of expiry-dated goods, normalizing each item and
 * adding bundle and promotion data. setCountWithLimits, increaseCount and decreaseCount write
 * counts back through saveGoodsToCache. saveGoodsToCache updates or adds the shared group entry,
 * then calls saveChangedGoods to replace that item's UpdataGoods row in LitePal. countGoods
 * supplies the entry total used for the 300-entry cart cap.
 */
package com.bradavia.dianjia.goods_utils

import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.UpdataGoods

import d.f.a.a.c.s
import app.api.NetManager as OpickLoader
import app.goods.list.PromotionApplier
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import app.goods.list.PromotionHelper
import app.config.AppEnvironment as AppConfig
import app.config.AppState
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.StringUtil

import java.util.ArrayList
import java.util.Comparator

import org.json.JSONArray
import org.litepal.LitePal

object GoodsUtil {
    /**
     * Both accessors return the object itself, so Java callers can use an instance-style entry
     * point.
     */
    @get:JvmName("instanceRef")
    val instance get() = this
    fun getInstance() = this

    /**
     * 创建时间比较器
     */
    private class CreateDateComparator : Comparator<Goods> {
        /**
         * compareValues puts a null createDate before any non-null one.
         */
        override fun compare(o1: Goods, o2: Goods): Int {
            return compareValues(o1.createDate, o2.createDate)
        }
    }

    /**
     * 加载商品并按货源编号分组放入对象
     */
    fun loadGoods(respStr: Any?) {

        // Both shared collections are emptied first. If parsing throws partway, the groups stored
        // so far remain, and the early return skips the UpdataGoods cleanup.
        AppState.goodsGroups.clear()
        //带有效期的商品
        AppState.cartGoods.clear()

        try {
            // The response is re-serialized with Gson so org.json can walk it. Each element is one
            // source with header fields and a "datas" goods array. A missing key throws, which
            // ends the whole load in the catch.
            val ja = JSONArray(OpickLoader.getGson().toJson(respStr))
            for (i in 0 until ja.length()) {
                val item = ja.getJSONObject(i)
                val sourceNo = item.getString("sourceNo")
                val branchNo = item.getString("branchNo")
                val sourceName = item.getString("sourceName")
                val sourceType = item.getString("sourceType")
                val startPrice = item.getDouble("startPrice")
                val normalTemperature = item.getDouble("normalTemperature")
                val refrigeration = item.getDouble("refrigeration")
                val datas = item.getJSONArray("datas")

                val goods = ArrayList<Goods>()
                for (j in 0 until datas.length()) {
                    val goodsItem = datas.getJSONObject(j)
                    val itemGoods = OpickLoader.getGson().fromJson(goodsItem.toString(), Goods::class.java)
                    // specType "1" items are bundle children, which syncCountFromSource sums into
                    // their specType "2" parent.
                    if (itemGoods.specType == "1") itemGoods.combineSta = "5"

                    if (sourceType == "1") itemGoods.unit = itemGoods.deliveryUnit

                    //设置变量
                    itemGoods.sourceNo = sourceNo
                    itemGoods.branchNo = branchNo
                    itemGoods.sourceName = sourceName
                    itemGoods.sourceType = sourceType
                    // The price starts from orgiPrice, and the count is restored from realQty,
                    // which saveGoodsToCache keeps equal to the count.
                    itemGoods.price = itemGoods.orgiPrice
                    itemGoods.count = itemGoods.realQty
                    itemGoods.startPrice = startPrice
                    itemGoods.normalTemperature = normalTemperature
                    itemGoods.refrigeration = refrigeration

                    // Normalizing runs before the CartSelect check because it resets selected to
                    // true, which that check may then clear.
                    normalizeGoods(itemGoods)
                    //无有效期的商品放入分组，未过期的有效期商品单独存放
                    if (StringUtil.isBlank(itemGoods.expireDate)) {
                        // A stored CartSelect row for the same itemNo, sourceNo and sourceType
                        // leaves the item unselected.
                        if (LitePal.where("itemNo = ? and sourceNo = ? and sourceType = ?", itemGoods.itemNo, sourceNo, sourceType).findFirst(CartSelect::class.java) != null) {
                            itemGoods.selected = false
                        }
                        goods.add(itemGoods)
                    } else {
                        // Expiry-dated goods never enter the group. They are kept in cartGoods
                        // only with a positive count and an expiry not yet passed; otherwise they
                        // are dropped.
                        val expireDate = DateUtils.parseMillis(itemGoods.expireDate, DateUtils.millisPattern)
                        if (itemGoods.count > 0 && expireDate >= System.currentTimeMillis()) {
                            AppState.cartGoods.add(itemGoods)
                        }
                    }
                }

                // 处理绑定商品
                val bundleList = if (sourceType != "1") PromotionCache.bdGoods else PromotionGoodsCache.bundleGoods[sourceNo].orEmpty()

                // Bundle items are specType "2" or have a "Z" in itemNo. If several bundle entries
                // share the itemNo, the last match's values win.
                val bindList = goods.filter { it.specType == "2" || it.itemNo.contains("Z") }
                for (g in bindList) {
                    for (bundle in bundleList) {
                        if (g.itemNo == bundle.itemNo) {
                            g.bind = "1"
                            g.unit = "组"
                            g.price = bundle.price
                            g.bdPromotionSheetNo = bundle.promotionSheetNo
                            g.childGoodsList = bundle.childGoodsList
                            g.bdPsPrice = bundle.bdPsPrice
                            g.itemQty = bundle.itemQty
                            g.parentNo = bundle.parentNo
                        }
                    }
                }

                // 非组合商品应用促销
                val nonGroup = goods.filter { it.specType != "2" && !it.itemNo.contains("Z") }
                // The filtered list is new but holds the same Goods objects, so promotion changes
                // show through in goods.
                PromotionApplier.applyPromotionsToList(nonGroup as MutableList<Goods>)

                //当前促销单号
                for (g in goods) {
                    // This runs after promotions are applied, so bundles and single items both get
                    // their current promotion number.
                    g.currentPromotionNo = PromotionHelper.refreshPromotion(g)
                }

                if (goods.size > 1) {
                    // Items added locally get a creation stamp in saveGoodsToCache, so they sort
                    // by it here on the next load.
                    goods.sortWith(CreateDateComparator())
                }
                // A later element with the same sourceNo replaces the earlier group.
                AppState.goodsGroups[sourceNo] = goods
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        //清空上次数据
        LitePal.deleteAll(UpdataGoods::class.java)
    }

    /**
     * 购物车中所有商品份数
     */
    fun countGoods(): Int {
        // This counts entries, not quantities. Entries updated to count 0 stay in their group and
        // are still counted.
        var total = 0
        for (list in AppState.goodsGroups.values) {
            total+=list.size
        }
        return total
    }

    /**
     * 变化配置数值
     */
    fun setCountWithLimits(goods: Goods, value: Double, cache: Boolean = true) : Double {

        // Example with supplySpec 6, minSupplyQty 6, stockQty 20: a value of 15 rounds down to 12;
        // a value of 25 rounds to 24, which exceeds stock, so it becomes 20 - 20 % 6 = 18.
        val maxQty = goods.maxSupplyQty
        if (value <= 0) {
            goods.count = 0.0
            if (cache) {
                saveGoodsToCache(goods)
            }
            return 0.0
        }
        // When the purchase limit is below one pack, no valid quantity exists, so the count is
        // cleared.
        if (maxQty < goods.supplySpec) {
            goods.count = 0.0
            if (cache) {
                saveGoodsToCache(goods)
            }
            s.h("限购小于起订")
            return 0.0
        }
        if (goods.stockQty < goods.minSupplyQty) {
            goods.count = 0.0
            if (cache) {
                saveGoodsToCache(goods)
            }
            s.h("库存小于起订")
            return 0.0
        }

        // Rounding down to a pack multiple happens first. Raising to minSupplyQty comes after, so
        // the result may not be a multiple if the minimum isn't one.
        var count = value - value % goods.supplySpec
        if (count < goods.minSupplyQty) count = goods.minSupplyQty
        if (count > goods.stockQty ) {
            count = goods.stockQty - goods.stockQty % goods.supplySpec
            s.h("超过库存数量")
        }
        if (count > goods.maxSupplyQty) {
            count = goods.maxSupplyQty - goods.maxSupplyQty % goods.supplySpec
            s.h("超过限购数量")
        }
        // The promotion limit is the larger of msLimitedQty and limitedQty, and it only applies
        // outside the production environment.
        if (!AppConfig.isProductionEnv()) {
            if (!StringUtil.isBlank(goods.msPromotionSheetNo)
                || !StringUtil.isBlank(goods.fsPromotionSheetNo)
                || !StringUtil.isBlank(goods.sdPromotionSheetNo)
            ) {
                val msLimit = goods.msLimitedQty.coerceAtLeast(goods.limitedQty)
                if (count > msLimit) {
                    count = msLimit - msLimit % goods.supplySpec
                    s.h("超过促销限购数量")
                }
            }
        }

        if (cache) {
            val total = countGoods()
            // Only adding a new line is refused: an item at count 0 when 300 entries exist. The
            // count then stays unchanged, nothing is saved, and the old count is returned.
            if (goods.count == 0.0 && total >= 300) {
                s.c("不能超过购物车最大条码数量:300")
            } else {
                if (total > 290) {
                    s.h("购物车条码已超过290个，建议下单后再添加！")
                }
                goods.count = count
                saveGoodsToCache(goods)
            }
        }else {
            // Without caching, the count is set directly and the cart cap is not checked.
            goods.count = count
        }

        return goods.count
    }

    /**
     * 减动作
     */
    fun decreaseCount(goods: Goods, cache: Boolean = true) : Double {
        if (goods.count <= 0) return  0.0

        //库存
        val stockQty = goods.stockQty.coerceAtMost(goods.maxSupplyQty)
        goods.count -= goods.supplySpec
        if (goods.count > stockQty) {
            goods.count = stockQty - stockQty % goods.supplySpec
        }
        //小于起定订量
        if (goods.count < goods.minSupplyQty) {
            goods.count = 0.0
        }

        if (cache) {
            saveGoodsToCache(goods)
        }
        return goods.count
    }

    /**
     * 增动作
     */
    fun increaseCount(goods: Goods, cache: Boolean = true) : Double {
        val maxQty = goods.maxSupplyQty                          //最大可能
        // The candidate is one pack more than the current count. It is checked before anything is
        // written, so a rejected step leaves goods.count as it was.
        var count = goods.count + goods.supplySpec

        //限购小于起订量
        if (maxQty < goods.supplySpec) {
            goods.count = 0.0
            if (cache) saveGoodsToCache(goods)
            s.h("限购小于起订")
            return 0.0
        }
        //库存小于起定量
        if (goods.stockQty < goods.minSupplyQty) {
            goods.count = 0.0
            if (cache) saveGoodsToCache(goods)
            s.h("库存小于起订")
            return 0.0
        }

        // Example: count 18, spec 6, stock 20 gives 24, which exceeds stock, so 18 is returned
        // unchanged and not saved.
        if (count > goods.stockQty) {
            s.h("超过库存数量")
            return goods.count
        } else if (count > goods.maxSupplyQty) {
            s.h("超过限购数量")
            return goods.count
        } else if (count > maxQty || count > goods.stockQty) {
            s.h("已到最大购买数量")
            return goods.count
        } else if (!AppConfig.isProductionEnv() && !AppConfig.isSpecialEnv()) {
            if (!StringUtil.isBlank(goods.msPromotionSheetNo) || !StringUtil.isBlank(goods.fsPromotionSheetNo) || !StringUtil.isBlank(goods.sdPromotionSheetNo) ) {
                val limitedQty = goods.msLimitedQty.coerceAtLeast(goods.limitedQty)
                if (count > limitedQty) {
                    goods.count = limitedQty - limitedQty % goods.supplySpec
                    if (cache) saveGoodsToCache(goods)
                    s.h("不能超过促销限购数量")
                    return goods.count
                }
            }
        }

        //最小数量
        if (count < goods.minSupplyQty) count = goods.minSupplyQty
        if (cache) {
            val total = countGoods()
            if (goods.count == 0.0 && total >= 300) {
                s.c("不能超过购物车最大条码数量:300")
            } else {
                if (total > 290) {
                    s.h("购物车条码已超过290个，建议下单后再添加！")
                }
                goods.count = count
                saveGoodsToCache(goods)
            }
        }else {
            goods.count = count
        }
        return goods.count
    }

    /**
     * 判断本地订货商品集合中是否存在条码
     */
    fun hasBarcode(barCode: String): Boolean {
        // A barcode only counts when it matches itemSubno on an entry with a positive count.
        return AppState.goodsGroups.values.any { list ->
            list.any { it.itemSubno == barCode && it.count > 0 }
        }
    }

    /**
     * 保存对象
     */
    fun saveGoodsToCache(goods: Goods) {
        // An existing entry is found by sourceNo and itemNo and updated in place, even to count 0,
        // so it stays in its group.
        val oldGoods = AppState.goodsGroups[goods.sourceNo]?.find { it.itemNo == goods.itemNo }
        if (oldGoods != null) {
            oldGoods.parentItemNo = goods.parentItemNo
            oldGoods.count = goods.count
            oldGoods.realQty = goods.count
            oldGoods.isChange = true
            saveChangedGoods(oldGoods)
        } else {
            // 商品不存在且数量 > 0 才构建新对象
            if (goods.count > 0) {
                // A missing or empty group is replaced with a fresh list before the add.
                if (CollectionUtils.isEmptyList(AppState.goodsGroups[goods.sourceNo])) {
                    AppState.goodsGroups[goods.sourceNo] = ArrayList()
                }
                // A copy is stored, so later changes to the caller's object do not reach the
                // group. The new creation stamp puts it last when loadGoods sorts.
                val newGoods = goods.copy()
                newGoods.count = goods.count
                newGoods.realQty = goods.count
                newGoods.createDate = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.millisPattern)
                newGoods.isChange = true
                AppState.goodsGroups[goods.sourceNo]?.add(newGoods)
                saveChangedGoods(newGoods)
            }
        }
    }

    /**
     * 同步 变量
     */
    fun syncCountFromSource(goods: Goods) {
        // A bundle's count is the sum of its specType "1" children in the same group whose
        // parentItemNo equals its itemNo. It is 0 when the group is absent.
        if (goods.specType == "2") {
            val bundles = AppState.goodsGroups[goods.sourceNo]?.filter {
                it.specType == "1" && it.parentItemNo == goods.itemNo
            }

            val usedQty = bundles?.sumOf { it.count } ?: 0.0
            goods.count = usedQty
        } else {
            val single = AppState.goodsGroups[goods.sourceNo]?.find { it.itemNo == goods.itemNo }

            // For a single item with no stored entry, the count becomes 0 and the promotion number
            // becomes an empty string.
            goods.count = single?.count ?: 0.0
            goods.currentPromotionNo = single?.currentPromotionNo?.toString() ?: ""
        }
    }

    /**
     * 重置商品
     */
    fun normalizeGoods(goods: Goods): Goods {
        goods.selected = true
        // Non-positive pack size and minimum default to 1. A non-positive limit becomes unlimited,
        // so the quantity checks never compare against 0.
        if (goods.supplySpec <= 0.0) goods.supplySpec = 1.0
        if (goods.minSupplyQty <= 0.0) goods.minSupplyQty = 1.0
        if (goods.maxSupplyQty <= 0.0) goods.maxSupplyQty = Double.MAX_VALUE
        // sourceType "1" stock is unlimited unless validateStock is "0". Other sources get
        // unlimited stock for deliveryType "1" or "3", bundles, or when the common setting's
        // isStock is "0".
        if (goods.sourceType == "1") {
            if ("0" != goods.validateStock) goods.stockQty = Double.MAX_VALUE
        } else if (goods.deliveryType == "1" || goods.deliveryType == "3" || goods.specType == "2" || AppState.commonSetting.isStock == "0") {
            goods.stockQty = Double.MAX_VALUE
        }
        return goods
    }

    /**
     * 保存对象 更新到数据库
     */
    fun saveChangedGoods(goods: Goods) {
        if (goods.isChange) {
            /**
             * 删除对应数据
             */
            LitePal.deleteAll(UpdataGoods::class.java, "itemNo = ? and sourceNo = ?", goods.itemNo, goods.sourceNo)
            val updataGoods = UpdataGoods()
            updataGoods.setValue(goods)
            updataGoods.save()

            // For sourceType "0", expiry-dated goods with the same itemNo are removed from
            // cartGoods, whatever their source.
            if (goods.sourceType == "0") {
                //从有效期商品中移除同编号商品
                AppState.cartGoods.removeAll { it.itemNo == goods.itemNo }
            }
        }
    }
}
