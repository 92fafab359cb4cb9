/*
 * Works out which cached promotions currently apply to each Goods and writes their prices, limits,
 * sheet numbers and matched entries onto that Goods. applyPromotions first resets every promotion
 * slot. It then runs the single-entry kinds (ms, fs, sd, zk), followed by the list-valued kinds
 * (sz/asz, bf/abf, bg, mq, mj/amj). Goods whose sourceType is "1" are handed to
 * GoodsPromotionApplier instead. Every candidate comes from the shared PromotionCache and is kept
 * only while isInDateRange holds against the current clock; since fs, sd and zk all write
 * promotionPrice, the last of them that applies in that order decides it.
 */
package app.goods.list

import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods

/**
 * 商品促销活动应用
 */
object PromotionApplier {

    // 判断当前时间是否在活动时间内
    fun isInDateRange(startDate: String, endDate: String): Boolean {
        // Both bounds are parsed with the same millisPattern, so start and end strings must share
        // that format.
        val startTime = DateUtils.instance.parseMillis(startDate, DateUtils.instance.millisPattern)
        val endTime = DateUtils.instance.parseMillis(endDate, DateUtils.instance.millisPattern)
        val nowTime = System.currentTimeMillis()
        // Start is inclusive and end exclusive: with start 1000 and end 2000, a clock of 1000 is
        // inside and 2000 is outside. Each call reads the clock anew, so the checks made for one
        // Goods may see slightly different times.
        return startTime <= nowTime && endTime > nowTime
    }

    /**
     * The list-valued slots are filled with addAll later, so without clear() a second run on the
     * same Goods would append duplicates. promotionPrice, limitedQty, discount, msPromotionPrice
     * and msLimitedQty go back to 0, so an ended promotion leaves no price or limit behind.
     */
    private fun clearPromotions(g: Goods) {
        g.promotionPrice = 0.0
        g.limitedQty = 0.0
        g.discount = 0.0
        g.msPromotionPrice = 0.0
        g.msLimitedQty = 0.0
        g.msPromotionGoods = null
        g.msPromotionSheetNo = ""
        g.fsPromotionGoods = null
        g.fsPromotionSheetNo = ""
        g.sdPromotionGoods = null
        g.sdPromotionSheetNo = ""
        g.zkPromotionGoods = null
        g.zkPromotionSheetNo = ""
        g.szPromotionGoods.clear()
        g.szPromotionSheetNo = ""
        g.aszPromotionGoods.clear()
        g.aszPromotionSheetNo = ""
        g.bfPromotionGoods.clear()
        g.bfPromotionSheetNo = ""
        g.abfPromotionGoods.clear()
        g.abfPromotionSheetNo = ""
        g.bgPromotionGoods.clear()
        g.bgPromotionSheetNo = ""
        g.mjPromotionGoods.clear()
        g.mjPromotionSheetNo = ""
        g.amjPromotionGoods.clear()
        g.amjPromotionSheetNo = ""
        g.mqPromotionGoods.clear()
        g.mqPromotionSheetNo = ""
    }

    /**
     * Fills two separate lists from one cache. Entries with filterType "0" go to
     * abfPromotionGoods, and entries matching the goods by class, brand or item number go to
     * bfPromotionGoods, so one Goods can hold both. Each sheet number is taken from the first
     * surviving entry in cache order.
     */
    private fun applyBfAbfPromotions(goods: Goods) {
        // filterType "0" entries are kept without looking at the goods' class, brand or item
        // number.
        val filteredTemp = PromotionCache.bfPromotions.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(filteredTemp)) {
            // An entry with stockType "1" needs goods.stockType "0", an entry with "2" needs any
            // other goods.stockType, and any other entry stockType imposes nothing. Goods with
            // isBind "1" keep only entries with bindType "1".
            val filtered = filteredTemp.filter { bfItem ->
                (bfItem.stockType != "1" || goods.stockType == "0")
                        && (bfItem.stockType != "2" || goods.stockType != "0")
                        &&
                        isInDateRange(bfItem.startDate, bfItem.endDate)
                        && (goods.isBind != "1" || bfItem.bindType == "1")

            }
            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.abfPromotionGoods.addAll(filtered)
                goods.abfPromotionSheetNo = filtered.first().sheetNo
            }
        }
        // filterValue may be a comma list: "A,B" gives [A, B], compared exactly without trimming,
        // so "A, B" yields " B" and would not match B. filterType "1" compares with itemClsno, "2"
        // with itemBrandno and "3" with itemNo; filterType "0" entries never pass here.
        val filteredTemps = PromotionCache.bfPromotions.filter {
            val itemValues =
                if (it.filterValue.contains(",")) it.filterValue.split(",") else listOf(it.filterValue)
            (it.filterType == "1" && itemValues.contains(goods.itemClsno))
                    || (it.filterType == "2" && itemValues.contains(goods.itemBrandno))
                    || (it.filterType == "3" && itemValues.contains(goods.itemNo))
        }
        if (!CollectionUtils.isEmptyList(filteredTemps)) {
            // Uses the same stock and bind rules as the filterType "0" pass above.
            val filtered = filteredTemps.filter { bfItem ->
                (bfItem.stockType != "1" || goods.stockType == "0")
                        && (bfItem.stockType != "2" || goods.stockType != "0")
                        &&
                        isInDateRange(bfItem.startDate, bfItem.endDate)
                        && (goods.isBind != "1" || bfItem.bindType == "1")

            }
            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.bfPromotionGoods.addAll(filtered)
                goods.bfPromotionSheetNo = filtered.first().sheetNo
            }
        }
    }

    /**
     * Tries three maps in turn, for class, brand and item number. The first tier that yields an
     * in-date list fills bgPromotionGoods and returns, so a class match hides any brand or item
     * entries.
     */
    private fun applyBgPromotions(goods: Goods) {
        val groupOneKeys = PromotionCache.bgGroupOne.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemClsno)
        }
        if (!CollectionUtils.isEmptyList(groupOneKeys)) {
            val list = PromotionCache.bgGroupOne[goods.itemClsno]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.bgPromotionSheetNo = filtered.first().sheetNo
                    goods.bgPromotionGoods.addAll(filtered)
                    // Returning here also keeps the later tiers from appending to the same list.
                    return
                }
            }
        }
        val groupTwoKeys = PromotionCache.bgGroupTwo.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemBrandno)
        }
        if (!CollectionUtils.isEmptyList(groupTwoKeys)) {
            val list = PromotionCache.bgGroupTwo[goods.itemBrandno]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.bgPromotionSheetNo = filtered.first().sheetNo
                    goods.bgPromotionGoods.addAll(filtered)
                    return
                }
            }
        }
        val groupThreeKeys = PromotionCache.bgGroupThree.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemNo)
        }
        if (!CollectionUtils.isEmptyList(groupThreeKeys)) {
            val list = PromotionCache.bgGroupThree[goods.itemNo]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.bgPromotionSheetNo = filtered.first().sheetNo
                    goods.bgPromotionGoods.addAll(filtered)
                }
            }
        }
    }

    /**
     * containsKey guards getValue, so getValue never throws here. When the entry is in date,
     * promotionPrice takes its price and limitedQty takes what remains: limitedQty 20 with
     * orderedQty 5 gives 15. An out-of-date entry leaves the values set before this call.
     */
    private fun applyFsPromotion(g: Goods) {
        if (PromotionCache.fsPromotions.containsKey(g.itemNo)) {
            val fsItem = PromotionCache.fsPromotions.getValue(g.itemNo)
            val isInDate = isInDateRange(fsItem.startDate, fsItem.endDate)
            if (isInDate) {
                g.promotionPrice = fsItem.price
                g.limitedQty = NumberUtils.instance.subtractDoubles(fsItem.limitedQty, fsItem.orderedQty)
                g.fsPromotionGoods = fsItem
                g.fsPromotionSheetNo = fsItem.sheetNo
            }
        }
    }

    /**
     * Same two-pass split as applyBfAbfPromotions, into the amj and mj lists, but with no stock
     * check.
     */
    private fun applyMjAmjPromotions(goods: Goods) {
        val filteredTemp = PromotionCache.mjPromotions.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(filteredTemp)) {
            // In this pass bound goods (isBind "1") keep only entries with bindType "1".
            val filtered = filteredTemp.filter { bfItem ->
                isInDateRange(bfItem.startDate, bfItem.endDate)
                        && (goods.isBind != "1" || bfItem.bindType == "1")

            }
            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.amjPromotionGoods.addAll(filtered)
                goods.amjPromotionSheetNo = filtered.first().sheetNo
            }
        }
        val filteredTemps = PromotionCache.mjPromotions.filter {
            val itemValues =
                if (it.filterValue.contains(",")) it.filterValue.split(",") else listOf(it.filterValue)
            (it.filterType == "1" && itemValues.contains(goods.itemClsno))
                    || (it.filterType == "2" && itemValues.contains(goods.itemBrandno))
                    || (it.filterType == "3" && itemValues.contains(goods.itemNo))
        }
        if (!CollectionUtils.isEmptyList(filteredTemps)) {
            // In this pass bound goods reject only entries with bindType "0", so an entry with any
            // other bindType, such as "2", still passes.
            val filtered = filteredTemps.filter { bfItem ->
                isInDateRange(bfItem.startDate, bfItem.endDate)
                        && (goods.isBind != "1" || bfItem.bindType != "0")

            }
            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.mjPromotionSheetNo = filtered.first().sheetNo
                goods.mjPromotionGoods.addAll(filtered)
            }
        }
    }

    /**
     * Same tiered class, brand and item lookup as applyBgPromotions, filling mqPromotionGoods from
     * the mq maps; the first tier with in-date entries stops the search.
     */
    private fun applyMqPromotions(goods: Goods) {
        val groupOneKeys = PromotionCache.mqGroupOne.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemClsno)
        }
        if (!CollectionUtils.isEmptyList(groupOneKeys)) {
            val list = PromotionCache.mqGroupOne[goods.itemClsno]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.mqPromotionSheetNo = filtered.first().sheetNo
                    goods.mqPromotionGoods.addAll(filtered)
                    return
                }
            }
        }
        val groupTwoKeys = PromotionCache.mqGroupTwo.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemBrandno)
        }
        if (!CollectionUtils.isEmptyList(groupTwoKeys)) {
            val list = PromotionCache.mqGroupTwo[goods.itemBrandno]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.mqPromotionSheetNo = filtered.first().sheetNo
                    goods.mqPromotionGoods.addAll(filtered)
                    return
                }
            }
        }
        val groupThreeKeys = PromotionCache.mqGroupThree.keys.filter {
            val vals = if (it.contains(",")) it.split(",") else listOf(it)
            vals.contains(goods.itemNo)
        }
        if (!CollectionUtils.isEmptyList(groupThreeKeys)) {
            val list = PromotionCache.mqGroupThree[goods.itemNo]
            if (!CollectionUtils.isEmptyList(list)) {
                val filtered = list!!.filter { isInDateRange(it.startDate, it.endDate) }
                if (!CollectionUtils.isEmptyList(filtered)) {
                    goods.mqPromotionSheetNo = filtered.first().sheetNo
                    goods.mqPromotionGoods.addAll(filtered)
                }
            }
        }
    }

    private fun applyMsPromotion(g: Goods) {
        if (PromotionCache.msPromotions.containsKey(g.itemNo)) {
            val msItem = PromotionCache.msPromotions.getValue(g.itemNo)
            // Remaining quantity is buyQty minus orderedQty: buyQty 10 with orderedQty 4 gives 6.
            val realyQty = msItem.buyQty - msItem.orderedQty
            // Needs the entry to be in date, something left and a positive limit. Otherwise
            // msPromotionPrice and msLimitedQty keep the zeros from clearPromotions; these ms
            // fields are separate from promotionPrice.
            if (isInDateRange(msItem.startDate, msItem.endDate) && realyQty > 0 && msItem.limitedQty > 0) {
                g.msPromotionPrice = msItem.price
                // The limit kept is the smaller of what remains and limitedQty: remaining 6 with
                // limit 3 gives 3, while remaining 2 with limit 3 gives 2.
                g.msLimitedQty = realyQty.coerceAtMost(msItem.limitedQty)
                g.msPromotionGoods = msItem
                g.msPromotionSheetNo = msItem.sheetNo
            }
        }
    }

    /**
     * applyPromotions calls this after applyFsPromotion, so when both are in date its price and
     * limit replace the fs ones while fsPromotionGoods stays set. Calling it on its own skips
     * clearPromotions, so a missing or out-of-date entry leaves earlier values untouched.
     */
    fun applySdPromotion(goods: Goods) {
        if (PromotionCache.sdPromotions.containsKey(goods.itemNo)) {
            val sdItem = PromotionCache.sdPromotions.getValue(goods.itemNo)
            if (isInDateRange(sdItem.startDate, sdItem.endDate)) {
                goods.promotionPrice = sdItem.price
                goods.sdPromotionGoods = sdItem
                goods.sdPromotionSheetNo = sdItem.sheetNo
                goods.limitedQty =
                    NumberUtils.instance.subtractDoubles(sdItem.limitedQty, sdItem.orderedQty)
            }
        }
    }

    /**
     * Same two-pass split as applyBfAbfPromotions, into the asz and sz lists, with the same stock
     * test in both passes.
     */
    private fun applySzAszPromotions(goods: Goods) {
        val filteredTemp = PromotionCache.szPromotions.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(filteredTemp)) {
            val filtered = filteredTemp.filter { szItem ->
                (szItem.stockType != "1" || goods.stockType == "0")
                        && (szItem.stockType != "2" || goods.stockType != "0")
                        &&
                        isInDateRange(szItem.startDate, szItem.endDate)
                        && (goods.isBind != "1" || szItem.bindType == "1")
            }
            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.aszPromotionGoods.addAll(filtered)
                goods.aszPromotionSheetNo = filtered.first().sheetNo
            }
        }
        val filteredTemps = PromotionCache.szPromotions.filter {
            val itemValues =
                if (it.filterValue.contains(",")) it.filterValue.split(",") else listOf(it.filterValue)
            (it.filterType == "1" && itemValues.contains(goods.itemClsno))
                    || (it.filterType == "2" && itemValues.contains(goods.itemBrandno))
                    || (it.filterType == "3" && itemValues.contains(goods.itemNo))
        }
        if (!CollectionUtils.isEmptyList(filteredTemps)) {
            // isBind is not consulted in this pass, so bound goods keep any in-date matching
            // entry.
            val filtered = filteredTemps.filter { szItem ->
                (szItem.stockType != "1" || goods.stockType == "0")
                        && (szItem.stockType != "2" || goods.stockType != "0")
                        &&
                        isInDateRange(szItem.startDate, szItem.endDate)
            }

            if (!CollectionUtils.isEmptyList(filtered)) {
                goods.szPromotionGoods.addAll(filtered)
                goods.szPromotionSheetNo = filtered.first().sheetNo
            }
        }
    }

    /**
     * applyPromotions runs this after fs and sd, so a matching discount entry replaces their
     * promotionPrice but leaves limitedQty as they set it.
     */
    private fun applyZkPromotion(g: Goods) {
        // find stops at the first in-date entry that matches in cache order. A filterType "0"
        // entry matches every goods.
        val ZkPromotionGoods = PromotionCache.zkPromotions.find {
            val itemValues =
                if (it.filterValue.contains(",")) it.filterValue.split(",") else listOf(it.filterValue)

            isInDateRange(it.startDate, it.endDate) && (it.filterType == "0" ||
                    (it.filterType == "1" && itemValues.contains(g.itemClsno)) ||
                    (it.filterType == "2" && itemValues.contains(g.itemBrandno)) ||
                    (it.filterType == "3" && itemValues.contains(g.itemNo)))
        }
        if (ZkPromotionGoods != null) {
            g.zkPromotionGoods = ZkPromotionGoods
            g.zkPromotionSheetNo = ZkPromotionGoods.sheetNo
            g.discount = ZkPromotionGoods.discount
            // Multiplies price by discount at scale 2: price 12.0 with discount 0.8 gives 9.6. The
            // discount is stored on g first and then read back from it.
            g.promotionPrice =
                NumberUtils.instance.multiplyScaled(g.price, g.discount, 2)
        }

    }

    /**
     * clearPromotions must run first, because the apply methods only set fields on a match and the
     * list ones append; without the reset, values from an earlier run would survive. Goods with
     * sourceType "1" skip the reset here and are handled wholly by GoodsPromotionApplier.
     */
    fun applyPromotions(goods: Goods) {
        if (goods.sourceType != "1") {
            clearPromotions(goods)
            applyMsPromotion(goods)
            applyFsPromotion(goods)
            applySdPromotion(goods)
            applyZkPromotion(goods)
            applySzAszPromotions(goods)
            applyBfAbfPromotions(goods)
            applyBgPromotions(goods)
            applyMjAmjPromotions(goods)
            applyMqPromotions(goods)
        } else {
            GoodsPromotionApplier.applyAllPromotions(goods)
        }

    }

    fun applyPromotionsToList(goodsList: List<Goods>) {
        if (!CollectionUtils.isEmptyList(goodsList)) {
            // Only the first element's sourceType chooses the path, so a mixed list is handled
            // entirely one way.
            if (goodsList.first().sourceType != "1") {
                goodsList.forEach { applyPromotions(it) }
            } else {
                GoodsPromotionApplier.applyPromotionsToAll(goodsList)
            }

        }

    }

    /**
     * Compares every goods with every bdGoods entry and does nothing if either list is empty. The
     * inner loop does not stop at a match, so when several entries share an itemNo, the last one's
     * values remain.
     */
    fun applyBdPromotions(goodsList: List<Goods>) {
        if (!CollectionUtils.isEmptyList(goodsList) && !CollectionUtils.isEmptyList(PromotionCache.bdGoods)) {
            goodsList.forEach { goods ->
                PromotionCache.bdGoods.forEach { item ->
                    if (goods.itemNo == item.itemNo) {
                        // These writes change itemClsno, itemBrandno, isBind and price, which
                        // applyPromotions reads when matching, so its results depend on whether
                        // this runs before or after it. Setting isBind to "2" means the isBind "1"
                        // bind checks there no longer restrict this goods.
                        goods.bdPromotionSheetNo = item.promotionSheetNo
                        goods.currentPromotionNo = item.promotionSheetNo
                        goods.startDate = item.startDate
                        goods.endDate = item.endDate
                        goods.itemClsno = item.itemClsno
                        goods.itemBrandno = item.itemBrandno
                        goods.isBind = "2"
                        goods.type = "2"
                        goods.salePrice = item.salePrice
                        goods.price = item.price
                    }
                }

            }

        }

    }

}
