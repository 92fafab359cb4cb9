/*
 * Works out which cached promotions apply to each Goods and writes them onto that bean's promotion
 * fields. applyPromotionsToAll walks a list, and applyAllPromotions first resets a bean with
 * clearPromotions and then runs every apply function in a fixed order. Each apply function reads
 * the entries for goods.sourceNo from the shared PromotionGoodsCache and keeps those whose filter
 * type, stock type, bind type and date window fit this goods. Single-entry promotions (ms, fs, sd,
 * zk) set one slot, and list promotions add matches to a list slot and take the sheet number from
 * the first match. Some functions share promotionPrice, limitedQty and discount, so whichever runs
 * later wins.
 */
package app.goods.list

import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods

/**
 * Computes promotion eligibility from PromotionGoodsCache
 * and applies the results to Goods bean fields.
 */
object GoodsPromotionApplier {

    /**
     * Returns true when now is inside the window, with the start inclusive and the end exclusive.
     * With start 1000 ms, end 2000 ms and now 2000 ms, the result is false. Both strings are
     * parsed with DateUtils' millisPattern.
     */
    fun isActive(startDate: String, endDate: String): Boolean {
        val startMillis = DateUtils.instance.parseMillis(startDate, DateUtils.instance.millisPattern)
        val endMillis = DateUtils.instance.parseMillis(endDate, DateUtils.instance.millisPattern)
        // The clock is read once, so both bounds are compared against the same instant.
        val nowMillis = System.currentTimeMillis()
        return (startMillis <= nowMillis) && (endMillis > nowMillis)
    }

    /**
     * Every apply function only assigns single slots or calls addAll on list slots. Without this
     * reset, a second pass over the same goods would keep stale promotions and add duplicate
     * entries. List slots are cleared in place, single slots are set to null with an empty
     * sheet number, and the promotion prices, limits and discount go back to 0.
     */
    fun clearPromotions(goods: Goods) {
        goods.promotionPrice = 0.0
        goods.limitedQty = 0.0
        goods.discount = 0.0
        goods.msPromotionPrice = 0.0
        goods.msLimitedQty = 0.0
        goods.msPromotionGoods = null
        goods.msPromotionSheetNo = ""
        goods.fsPromotionGoods = null
        goods.fsPromotionSheetNo = ""
        goods.sdPromotionGoods = null
        goods.sdPromotionSheetNo = ""
        goods.zkPromotionGoods = null
        goods.zkPromotionSheetNo = ""
        goods.szPromotionGoods.clear()
        goods.szPromotionSheetNo = ""
        goods.aszPromotionGoods.clear()
        goods.aszPromotionSheetNo = ""
        goods.bfPromotionGoods.clear()
        goods.bfPromotionSheetNo = ""
        goods.abfPromotionGoods.clear()
        goods.abfPromotionSheetNo = ""
        goods.bgPromotionGoods.clear()
        goods.bgPromotionSheetNo = ""
        goods.mjPromotionGoods.clear()
        goods.mjPromotionSheetNo = ""
        goods.amjPromotionGoods.clear()
        goods.amjPromotionSheetNo = ""
        goods.mqPromotionGoods.clear()
        goods.mqPromotionSheetNo = ""
    }

    /**
     * Fills two list slots from the gift cache. Entries with filterType "0" go to
     * abfPromotionGoods, and entries whose filter names this goods' category, brand or item number
     * go to bfPromotionGoods. Both groups pass the same stock, date and bind checks.
     */
    fun applyBfAbfPromotions(goods: Goods) {
        // A missing or empty list for this source means there is nothing to add, so the function
        // returns early.
        val bfAbfGoods = PromotionGoodsCache.giftGoods[goods.sourceNo]
        if (CollectionUtils.isEmptyList(bfAbfGoods)) return

        // filterType "0" marks entries that apply to every goods from this source, so no match on
        // category, brand or item is needed.
        val bfCommonGoods = bfAbfGoods!!.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(bfCommonGoods)) {
            // A promotion with stockType "1" fits only goods with stockType "0", and one with
            // stockType "2" fits only goods whose stockType is not "0". Any other value fits all
            // goods. Bound goods (isBind "1") also need bindType "1".
            val filteredBfCommonGoods = bfCommonGoods.filter { promotionGoods ->
                (promotionGoods.stockType != "1" || goods.stockType == "0") &&
                (promotionGoods.stockType != "2" || goods.stockType != "0") &&
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate) &&
                (goods.isBind != "1" || promotionGoods.bindType == "1")
            }

            if (!CollectionUtils.isEmptyList(filteredBfCommonGoods)) {
                goods.abfPromotionGoods.addAll(filteredBfCommonGoods)
                // Every filtered entry is added, but only the first one's sheetNo is recorded. So
                // the sheet number follows cache order.
                goods.abfPromotionSheetNo = filteredBfCommonGoods.first().sheetNo
            }
        }

        // bfSpecialGoods
        val bfSpecialGoods = bfAbfGoods.filter { goodsFilter ->
            val isInclusive = goodsFilter.filterValue.contains(",")
            // A value such as "C1,C2" becomes [C1, C2], and "C1" becomes [C1]. The goods' field
            // must equal one element exactly, not just contain it as a substring.
            val filterValue = if (isInclusive) goodsFilter.filterValue.split(",") else listOf(goodsFilter.filterValue)
            (goodsFilter.filterType == "1" && filterValue.contains(goods.itemClsno)) ||
            (goodsFilter.filterType == "2" && filterValue.contains(goods.itemBrandno)) ||
            (goodsFilter.filterType == "3") && filterValue.contains(goods.itemNo)
        }

        if (!CollectionUtils.isEmptyList(bfSpecialGoods)) {
            // The special entries pass through the same stock, date and bind conditions as the
            // common ones above.
            val filteredBfSpecialGoods = bfSpecialGoods.filter { promotionGoods ->
                (promotionGoods.stockType != "1" || goods.stockType == "0") &&
                (promotionGoods.stockType != "2" || goods.stockType != "0") &&
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate) &&
                (goods.isBind != "1" || promotionGoods.bindType == "1")
            }

            if (!CollectionUtils.isEmptyList(filteredBfSpecialGoods)) {
                goods.bfPromotionGoods.addAll(filteredBfSpecialGoods)
                goods.bfPromotionSheetNo = filteredBfSpecialGoods.first().sheetNo
            }
        }
    }

    /**
     * Looks for a bg promotion in three tiers: category, then brand, then item number. The first
     * tier that yields any active entries fills bgPromotionGoods and returns, so the later tiers
     * are skipped. A tier with no active entries falls through to the next one.
     */
    fun applyBgPromotions(goods: Goods) {
        val bgTypeOneGoods = PromotionGoodsCache.bgTypeOneGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(bgTypeOneGoods)) {
            // keys may hold several comma-separated values
            val filterKeys = bgTypeOneGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemClsno)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val bgTypeOneFilteredGoods = bgTypeOneGoods[goods.itemClsno]

                if (!CollectionUtils.isEmptyList(bgTypeOneFilteredGoods)) {
                    val filteredValidGoods = bgTypeOneFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    // Entries outside their isActive window are dropped. If none are left, the
                    // brand tier is tried next.
                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.bgPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.bgPromotionGoods.addAll(filteredValidGoods)
                        // Returning here stops the brand and item tiers from adding more entries
                        // to the same list.
                        return
                    }
                }
            }
        }

        // The second tier has the same shape, keyed by itemBrandno.
        val bgTypeTwoGoods = PromotionGoodsCache.bgTypeTwoGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(bgTypeTwoGoods)) {
            val filterKeys = bgTypeTwoGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemBrandno)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val bgTypeTwoFilteredGoods = bgTypeTwoGoods[goods.itemBrandno]

                if (!CollectionUtils.isEmptyList(bgTypeTwoFilteredGoods)) {
                    val filteredValidGoods = bgTypeTwoFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.bgPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.bgPromotionGoods.addAll(filteredValidGoods)
                        return
                    }
                }
            }
        }

        // The last tier is keyed by itemNo and has no early return, because nothing follows it.
        val bgTypeThreeGoods = PromotionGoodsCache.bgTypeThreeGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(bgTypeThreeGoods)) {
            val filterKeys = bgTypeThreeGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemNo)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val bgTypeThreeFilteredGoods = bgTypeThreeGoods[goods.itemNo]

                if (!CollectionUtils.isEmptyList(bgTypeThreeFilteredGoods)) {
                    val filteredValidGoods = bgTypeThreeFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.bgPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.bgPromotionGoods.addAll(filteredValidGoods)
                    }
                }
            }
        }
    }

    /**
     * Looks up this goods' item number in the fs map for its source. Each item maps to a single
     * entry, read with getValue, which is safe because containsKey was checked first. The entry is
     * applied only while isActive holds.
     */
    fun applyFsPromotion(goods: Goods) {
        val promotionGoodsList = PromotionGoodsCache.rfsGoods[goods.sourceNo]

        // `== true` treats a missing source map (null) the same as a map without this item.
        if (promotionGoodsList?.containsKey(goods.itemNo) == true) {
            val promotionGoods = promotionGoodsList.getValue(goods.itemNo)
            val isValidDate = isActive(promotionGoods.startDate, promotionGoods.endDate)

            if (isValidDate) {
                goods.promotionPrice = promotionGoods.price
                // limitedQty is the result of subtractDoubles on the entry's limit and its ordered
                // quantity, limit first. A later sd or zk pass can overwrite the price.
                goods.limitedQty = NumberUtils.instance.subtractDoubles(promotionGoods.limitedQty, promotionGoods.orderedQty)
                goods.fsPromotionGoods = promotionGoods
                goods.fsPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    /**
     * Fills amjPromotionGoods from filterType "0" entries and mjPromotionGoods from entries
     * matching category, brand or item. Unlike the bf and sz functions, there is no stockType
     * check here.
     */
    fun applyAmjMjPromotions(goods: Goods) {
        val amjMjGoods = PromotionGoodsCache.mjGoods[goods.sourceNo]
        if (CollectionUtils.isEmptyList(amjMjGoods)) return

        val amjCommonGoods = amjMjGoods!!.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(amjCommonGoods)) {
            // Common entries need the date range, and for bound goods a bindType of exactly "1".
            // This is stricter than the special-entry rule below.
            val filteredAmjCommonGoods = amjCommonGoods.filter { promotionGoods ->
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate) &&
                (goods.isBind != "1" || promotionGoods.bindType == "1")
            }

            if (!CollectionUtils.isEmptyList(filteredAmjCommonGoods)) {
                goods.amjPromotionGoods.addAll(filteredAmjCommonGoods)
                goods.amjPromotionSheetNo = filteredAmjCommonGoods.first().sheetNo
            }
        }

        // The matching rule is the same as for bf: comma-split filterValue, then an exact match on
        // the field chosen by filterType.
        val mjSpecialGoods = amjMjGoods.filter { promotionGoods ->
            val isInclusive = promotionGoods.filterValue.contains(",")
            val filterValue = if (isInclusive) promotionGoods.filterValue.split(",") else listOf(promotionGoods.filterValue)
            (promotionGoods.filterType == "1" && filterValue.contains(goods.itemClsno)) ||
            (promotionGoods.filterType == "2" && filterValue.contains(goods.itemBrandno)) ||
            (promotionGoods.filterType == "3") && filterValue.contains(goods.itemNo)
        }

        if (!CollectionUtils.isEmptyList(mjSpecialGoods)) {
            // Special entries must be within the date range. For bound goods, they must also have
            // a bindType other than "0".
            val filteredMjSpecialGoods = mjSpecialGoods.filter { promotionGoods ->
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate) &&
                (goods.isBind != "1" || promotionGoods.bindType != "0")
            }

            if (!CollectionUtils.isEmptyList(filteredMjSpecialGoods)) {
                goods.mjPromotionSheetNo = filteredMjSpecialGoods.first().sheetNo
                goods.mjPromotionGoods.addAll(filteredMjSpecialGoods)
            }
        }
    }

    /**
     * Uses the same three-tier lookup as applyBgPromotions: category, brand, then item number. The
     * first tier with active entries wins and returns. The results go to mqPromotionGoods and
     * mqPromotionSheetNo.
     */
    fun applyMqPromotions(goods: Goods) {
        val mqTypeOneGoods = PromotionGoodsCache.mqTypeOneGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(mqTypeOneGoods)) {
            val filterKeys = mqTypeOneGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemClsno)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val mqTypeOneFilteredGoods = mqTypeOneGoods[goods.itemClsno]

                if (!CollectionUtils.isEmptyList(mqTypeOneFilteredGoods)) {
                    val filteredValidGoods: List<PromotionGoods> = mqTypeOneFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.mqPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(filteredValidGoods)
                        return
                    }
                }
            }
        }

        // The brand tier runs only when the category tier added nothing.
        val mqTypeTwoGoods = PromotionGoodsCache.mqTypeTwoGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(mqTypeTwoGoods)) {
            val filterKeys = mqTypeTwoGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemBrandno)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val mqTypeTwoFilteredGoods = mqTypeTwoGoods[goods.itemBrandno]

                if (!CollectionUtils.isEmptyList(mqTypeTwoFilteredGoods)) {
                    val filteredValidGoods: List<PromotionGoods> = mqTypeTwoFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.mqPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(filteredValidGoods)
                        return
                    }
                }
            }
        }

        // The item tier is reached only when neither earlier tier produced an active entry.
        val mqTypeThreeGoods = PromotionGoodsCache.mqTypeThreeGoods[goods.sourceNo]
        if (!CollectionUtils.isEmptyMap(mqTypeThreeGoods)) {
            val filterKeys = mqTypeThreeGoods!!.keys.filter { key ->
                val splitList = if (key.contains(",")) key.split(",") else listOf(key)
                splitList.contains(goods.itemNo)
            }

            if (!CollectionUtils.isEmptyList(filterKeys)) {
                val mqTypeThreeFilteredGoods = mqTypeThreeGoods[goods.itemNo]

                if (!CollectionUtils.isEmptyList(mqTypeThreeFilteredGoods)) {
                    val filteredValidGoods: List<PromotionGoods> =  mqTypeThreeFilteredGoods!!.filter { promotionGoods ->
                        isActive(promotionGoods.startDate, promotionGoods.endDate)
                    }

                    if (!CollectionUtils.isEmptyList(filteredValidGoods)) {
                        goods.mqPromotionSheetNo = filteredValidGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(filteredValidGoods)
                    }
                }
            }
        }
    }

    /**
     * Works like applyFsPromotion but writes only the separate ms fields. So an ms price and limit
     * can coexist with the shared promotionPrice and limitedQty.
     */
    fun applyMsPromotion(goods: Goods) {
        val promotionGoodsList = PromotionGoodsCache.rmsGoods[goods.sourceNo]

        if (promotionGoodsList?.containsKey(goods.itemNo) == true) {
            val promotionGoods = promotionGoodsList.getValue(goods.itemNo)
            val isValidDate = isActive(promotionGoods.startDate, promotionGoods.endDate)

            if (isValidDate) {
                goods.msPromotionPrice = promotionGoods.price
                // msLimitedQty gets the result of subtractDoubles on the entry's limit and ordered
                // quantity.
                goods.msLimitedQty = NumberUtils.instance.subtractDoubles(promotionGoods.limitedQty, promotionGoods.orderedQty)
                goods.msPromotionGoods = promotionGoods
                goods.msPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    /**
     * Runs after applyFsPromotion in applyAllPromotions. When an active sd entry exists, it
     * overwrites the fs values in promotionPrice and limitedQty, while fsPromotionGoods stays set.
     */
    fun applySdPromotion(goods: Goods) {
        val sdPromotionGoods = PromotionGoodsCache.rsdGoods[goods.sourceNo]

        if (sdPromotionGoods?.containsKey(goods.itemNo) == true) {
            val promotionGoods = sdPromotionGoods.getValue(goods.itemNo)
            val isValidSDPromotion = isActive(promotionGoods.startDate, promotionGoods.endDate)

            // All four assignments happen together, so the sd slot and the shared price fields
            // always come from the same entry.
            if (isValidSDPromotion) {
                goods.promotionPrice = promotionGoods.price
                goods.sdPromotionGoods = promotionGoods
                goods.sdPromotionSheetNo = promotionGoods.sheetNo
                goods.limitedQty = NumberUtils.instance.subtractDoubles(promotionGoods.limitedQty, promotionGoods.orderedQty)
            }
        }
    }

    /**
     * Fills aszPromotionGoods from filterType "0" entries and szPromotionGoods from entries
     * matching category, brand or item, using the zk step cache.
     */
    fun applyAszSzPromotions(goods: Goods) {
        val aszSzStepGoods = PromotionGoodsCache.zkStepGoods[goods.sourceNo]
        if (CollectionUtils.isEmptyList(aszSzStepGoods)) return

        val aszFixedGoods = aszSzStepGoods!!.filter { it.filterType == "0" }
        if (!CollectionUtils.isEmptyList(aszFixedGoods)) {
            // The fixed entries use the full stock, date and bind rule. For bound goods this means
            // bindType "1".
            val filteredAszFixedGoods = aszFixedGoods.filter { promotionGoods ->
                (promotionGoods.stockType != "1" || goods.stockType == "0") &&
                (promotionGoods.stockType != "2" || goods.stockType != "0") &&
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate) &&
                (goods.isBind != "1" || promotionGoods.bindType == "1")
            }

            if (!CollectionUtils.isEmptyList(filteredAszFixedGoods)) {
                goods.aszPromotionGoods.addAll(filteredAszFixedGoods)
                goods.aszPromotionSheetNo = filteredAszFixedGoods.first().sheetNo
            }
        }

        val szSpecialGoods = aszSzStepGoods.filter { goodsFilter ->
            val isInclusive = goodsFilter.filterValue.contains(",")
            val filterValue = if (isInclusive) goodsFilter.filterValue.split(",") else listOf(goodsFilter.filterValue)
            (goodsFilter.filterType == "1" && filterValue.contains(goods.itemClsno)) ||
                    (goodsFilter.filterType == "2" && filterValue.contains(goods.itemBrandno)) ||
                    (goodsFilter.filterType == "3") && filterValue.contains(goods.itemNo)
        }

        if (!CollectionUtils.isEmptyList(szSpecialGoods)) {
            // Special entries check stock type and date only. No bind rule is applied here, so
            // bound goods still receive them.
            val filteredSzSpecialGoods = szSpecialGoods.filter { promotionGoods ->
                (promotionGoods.stockType != "1" || goods.stockType == "0") &&
                (promotionGoods.stockType != "2" || goods.stockType != "0") &&
                PromotionApplier.isInDateRange(promotionGoods.startDate, promotionGoods.endDate)
            }

            if (!CollectionUtils.isEmptyList(filteredSzSpecialGoods)) {
                goods.szPromotionGoods.addAll(filteredSzSpecialGoods)
                goods.szPromotionSheetNo = filteredSzSpecialGoods.first().sheetNo
            }
        }
    }

    /**
     * Only the first in-date cache entry whose filter matches is taken, in cache order.
     */
    fun applyZkPromotion(goods: Goods) {
        // An empty or missing list for the source leaves the zk fields and the shared price fields
        // as earlier steps left them.
        val zkGoods = PromotionGoodsCache.zkGoods[goods.sourceNo]
        if (CollectionUtils.isEmptyList(zkGoods)) return

        // The date check runs first, so an expired entry is skipped even if its filter matches. In
        // that case firstOrNull keeps scanning later entries.
        val promotionGoods: PromotionGoods? = zkGoods!!.firstOrNull { promotionGoods ->
            val filterValue = promotionGoods.filterValue
            val isInclusive = filterValue.contains(",")
            val filterValueList = if (isInclusive) promotionGoods.filterValue.split(",") else listOf(promotionGoods.filterValue)

            // filterType=0 全场通用
            // filterType=1 分类满足其中一种
            // filterType=2 品牌满足其中一种
            // filterType=3 商品
            isActive(promotionGoods.startDate, promotionGoods.endDate) && (promotionGoods.filterType == "0" ||
                    (promotionGoods.filterType == "1" && filterValueList.contains(goods.itemClsno)) ||
                    (promotionGoods.filterType == "2" && filterValueList.contains(goods.itemBrandno)) ||
                    (promotionGoods.filterType == "3") && filterValueList.contains(goods.itemNo))
        }

        if (promotionGoods != null) {
            goods.zkPromotionGoods = promotionGoods
            goods.zkPromotionSheetNo = promotionGoods.sheetNo
            goods.discount = promotionGoods.discount
            // promotionPrice is taken from multiplyScaled on goods.price and the discount, with 2
            // passed as the scale argument. For example, price 10.0 and discount 0.85 multiply to
            // 8.5. This overwrites any fs or sd price that was set earlier.
            goods.promotionPrice = NumberUtils.instance.multiplyScaled(goods.price, goods.discount, 2)
        }
    }

    /**
     * Order matters. clearPromotions must come first because the list slots are only ever added
     * to. Among the shared fields, promotionPrice is decided last by zk, then sd, then fs, and
     * limitedQty by sd over fs, since zk leaves it alone.
     */
    fun applyAllPromotions(goods: Goods) {
        clearPromotions(goods)
        // ms runs first but touches only its own ms fields, so its position does not affect the
        // shared price.
        applyMsPromotion(goods)
        applyFsPromotion(goods)
        applySdPromotion(goods)
        // zk follows sd, so an active zk entry sets discount and replaces promotionPrice. The sd
        // limit in limitedQty stays.
        applyZkPromotion(goods)
        applyAszSzPromotions(goods)
        applyBfAbfPromotions(goods)
        applyBgPromotions(goods)
        applyAmjMjPromotions(goods)
        applyMqPromotions(goods)
    }

    /**
     * Each bean is changed in place, one after another in list order. An empty list does nothing,
     * and the cache is read fresh for every goods.
     */
    fun applyPromotionsToAll(goodsList: List<Goods>) {
        goodsList.forEach { applyAllPromotions(it) }
    }
}
