/*
 * Caches the promotion goods of each supplier from one JSON response, where every category of
 * goods sits under a key of the form "<prefix>:<supplierNo>". loadSupplierGoods is the entry
 * point. For each supplier number it first calls clearSupplier, which empties that supplier's
 * existing containers in place, then runs one loader per category in a fixed order. Most loaders
 * build a fresh list or map and store it only once parsing succeeds. The RBG and RMQ loaders
 * instead reuse the supplier's maps and add to them across header keys, grouping goods by type and
 * category through groupGoods. A missing or malformed key is caught and printed, so that category
 * keeps whatever clearSupplier left.
 */
package app.goods.list

import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods

import app.api.NetManager
import app.util.CollectionUtils
import app.util.StringUtil

import org.json.JSONException
import org.json.JSONObject

/**
 * A single shared instance. Loaders and clearSupplier mutate its maps and lists in place, so any
 * caller holding one of them sees later clears and additions.
 */
object PromotionGoodsCache {

    val updateTimes: HashMap<String, Long> = HashMap()

    /**
     * Supplier number to a map from each key of the supplier's RMS JSON object to the goods parsed
     * from that key's value.
     */
    val rmsGoods: HashMap<String, HashMap<String, PromotionGoods>> = HashMap()

    val rfsGoods: HashMap<String, HashMap<String, PromotionGoods>> = HashMap()

    /**
     * Same shape as rmsGoods, filled from RSD with orderedQty copied from orderQty.
     */
    val rsdGoods: HashMap<String, HashMap<String, PromotionGoods>> = HashMap()

    /**
     * Supplier number to the RZK goods, in JSON array order.
     */
    val zkGoods: HashMap<String, MutableList<PromotionGoods>> = HashMap()

    val zkStepGoods: HashMap<String, MutableList<PromotionGoods>> = HashMap()

    val giftGoods: HashMap<String, MutableList<PromotionGoods>> = HashMap()

    /**
     * Supplier number to category key to the goods of every RBG header whose type part is "1"; the
     * types "2" and "3" have their own fields below.
     */
    val bgTypeOneGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    val bgTypeTwoGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    val bgTypeThreeGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    /**
     * Supplier number to a map from goods id to goods, covering all RBG headers of that supplier.
     */
    val bgGoods: HashMap<String, HashMap<String, PromotionGoods>> = HashMap()

    val mjGoods: HashMap<String, MutableList<PromotionGoods>> = HashMap()

    /**
     * Same grouping as the bgType fields, but built from the RMQ headers.
     */
    val mqTypeOneGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    val mqTypeTwoGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    val mqTypeThreeGoods: HashMap<String, HashMap<String, MutableList<PromotionGoods>>> = HashMap()

    val mqGoods: HashMap<String, HashMap<String, PromotionGoods>> = HashMap()

    /**
     * Supplier number to the bundles parsed from RBD, each carrying its item details as child
     * goods.
     */
    val bundleGoods: HashMap<String, MutableList<Goods>> = HashMap()

    /**
     * Removes every supplier entry from the promotion caches. By contrast, clearSupplier empties
     * one supplier's containers but leaves them registered.
     */
    fun clear() {
        rmsGoods.clear()
        rfsGoods.clear()
        rsdGoods.clear()
        zkGoods.clear()
        zkStepGoods.clear()
        giftGoods.clear()
        bgGoods.clear()
        bgTypeOneGoods.clear()
        bgTypeTwoGoods.clear()
        bgTypeThreeGoods.clear()
        mjGoods.clear()
        mqGoods.clear()
        mqTypeOneGoods.clear()
        mqTypeTwoGoods.clear()
        mqTypeThreeGoods.clear()
        bundleGoods.clear()
    }

    fun loadSupplierGoods(json: JSONObject, supplierNos: String) {
        // Without a comma the whole string is one supplier number. Kotlin's regex split keeps
        // trailing empty parts, so "A,B," also runs the loaders for "", which look up keys such as
        // "RMS:".
        if (supplierNos.contains(",")) {
            for (supplierNo in supplierNos.split(",".toRegex()).toTypedArray()) {
                // Clearing must come first because loadBgGoods and loadMqGoods add to the
                // supplier's existing maps. Without it, goods from an earlier response would stay
                // mixed with the new ones.
                clearSupplier(supplierNo)
                loadRmsGoods(json, supplierNo)
                loadRfsGoods(json, supplierNo)
                loadRsdGoods(json, supplierNo)
                loadZkGoods(json, supplierNo)
                loadZkStepGoods(json, supplierNo)
                loadGiftGoods(json, supplierNo)
                loadBgGoods(json, supplierNo)
                loadMjGoods(json, supplierNo)
                loadMqGoods(json, supplierNo)
                loadBundleGoods(json, supplierNo)
            }
        } else {
            clearSupplier(supplierNos)
            loadRmsGoods(json, supplierNos)
            loadRfsGoods(json, supplierNos)
            loadRsdGoods(json, supplierNos)
            loadZkGoods(json, supplierNos)
            loadZkStepGoods(json, supplierNos)
            loadGiftGoods(json, supplierNos)
            loadBgGoods(json, supplierNos)
            loadMjGoods(json, supplierNos)
            loadMqGoods(json, supplierNos)
            loadBundleGoods(json, supplierNos)
        }
    }

    fun clearSupplier(supplierNo: String) {
        // Clearing a HashMap's values view removes all its entries, so the supplier keeps an empty
        // map rather than losing its entry.
        rmsGoods[supplierNo]?.values?.clear()
        rfsGoods[supplierNo]?.values?.clear()
        rsdGoods[supplierNo]?.values?.clear()
        // Lists are emptied in place, so any reference already handed out becomes empty too.
        zkGoods[supplierNo]?.clear()
        zkStepGoods[supplierNo]?.clear()
        giftGoods[supplierNo]?.clear()
        bgGoods[supplierNo]?.values?.clear()
        bgTypeOneGoods[supplierNo]?.values?.clear()
        bgTypeTwoGoods[supplierNo]?.values?.clear()
        bgTypeThreeGoods[supplierNo]?.values?.clear()
        mjGoods[supplierNo]?.clear()
        mqGoods[supplierNo]?.values?.clear()
        mqTypeOneGoods[supplierNo]?.values?.clear()
        mqTypeTwoGoods[supplierNo]?.values?.clear()
        mqTypeThreeGoods[supplierNo]?.values?.clear()
        bundleGoods[supplierNo]?.clear()
    }

    fun loadRmsGoods(json: JSONObject, supplierNo: String) {
        try {
            val promotionGoodsMap: HashMap<String, PromotionGoods> = HashMap()
            // A missing key or a non-object value throws JSONException. The catch below then skips
            // the assignment, and the entry stays as clearSupplier left it, either empty or
            // absent.
            val goodsJsonObject = json.getJSONObject("RMS:$supplierNo")
            val keys = goodsJsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    goodsJsonObject.getJSONObject(key).toString(),
                    PromotionGoods::class.java
                )
                // Goods are keyed by their JSON key here, whereas bgGoods and mqGoods key them by
                // the parsed id.
                promotionGoodsMap[key] = promotionGoods
            }
            rmsGoods[supplierNo] = promotionGoodsMap
        } catch (e: JSONException) {
            // Only JSONException is caught in this loader, while loadBgGoods and loadMqGoods catch
            // any Exception.
            e.printStackTrace()
        }
    }

    /**
     * Same steps as loadRmsGoods, reading the RFS key into rfsGoods.
     */
    fun loadRfsGoods(json: JSONObject, supplierNo: String) {
        try {
            val promotionGoodsMap: HashMap<String, PromotionGoods> = HashMap()
            val goodsJsonObject = json.getJSONObject("RFS:$supplierNo")
            val keys = goodsJsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    goodsJsonObject.getJSONObject(key).toString(),
                    PromotionGoods::class.java
                )
                promotionGoodsMap[key] = promotionGoods
            }
            rfsGoods[supplierNo] = promotionGoodsMap
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun loadRsdGoods(json: JSONObject, supplierNo: String) {
        try {
            val promotionGoodsMap: HashMap<String, PromotionGoods> = HashMap()
            val goodsJsonObject = json.getJSONObject("RSD:$supplierNo")
            val keys = goodsJsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    goodsJsonObject.getJSONObject(key).toString(),
                    PromotionGoods::class.java
                )
                // After parsing, orderedQty starts out equal to orderQty.
                promotionGoods.orderedQty = promotionGoods.orderQty
                promotionGoodsMap[key] = promotionGoods
            }
            rsdGoods[supplierNo] = promotionGoodsMap
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun loadZkGoods(json: JSONObject, supplierNo: String) {
        try {
            // These categories are JSON arrays rather than objects, so the list keeps the array
            // order and has no keys.
            val jsonArray = json.getJSONArray("RZK:$supplierNo")
            val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    jsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoods.zkText = StringUtil.toChineseAmount(promotionGoods.discount)
                promotionGoodsList.add(promotionGoods)
            }
            zkGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same steps as loadZkGoods, reading the RSZ key into zkStepGoods.
     */
    fun loadZkStepGoods(json: JSONObject, supplierNo: String) {
        try {
            val jsonArray = json.getJSONArray("RSZ:$supplierNo")
            val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    jsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoods.zkText = StringUtil.toChineseAmount(promotionGoods.discount)
                promotionGoodsList.add(promotionGoods)
            }
            zkStepGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun loadGiftGoods(json: JSONObject, supplierNo: String) {
        try {
            val jsonArray = json.getJSONArray("RBF:$supplierNo")
            val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    jsonObject.toString(),
                    PromotionGoods::class.java
                )
                // The catch sits outside both loops, so a missing "bfItemData" on any entry aborts
                // the whole gift list for this supplier. giftGoods then keeps the list as
                // clearSupplier left it.
                val bfItemDataArray = jsonObject.getJSONArray("bfItemData")
                for (j in 0 until bfItemDataArray.length()) {
                    val bfItemData = bfItemDataArray.getJSONObject(j)
                    // giftQty is read as a double and truncated, so 2.0 and 2.7 both give "2". A
                    // missing giftQty adds "0", and a missing name or unit adds "". Two items
                    // {giftQty:3,giftName:"X"} and {giftName:"Y"} append "3/0" to giftListQty,
                    // "X/Y" to giftName and "/" to giftUnitNo, after whatever those fields held
                    // once parsed.
                    promotionGoods.giftListQty = promotionGoods.giftListQty + if (bfItemData.has("giftQty")) bfItemData.getDouble("giftQty").toInt().toString() else "0"
                    promotionGoods.giftName = promotionGoods.giftName + if (bfItemData.has("giftName")) bfItemData.getString("giftName") else ""
                    promotionGoods.giftUnitNo = promotionGoods.giftUnitNo + if (bfItemData.has("giftUnitNo")) bfItemData.getString("giftUnitNo") else ""
                    // The separator goes only between items, never after the last one.
                    if (j < bfItemDataArray.length() - 1) {
                        promotionGoods.giftListQty = promotionGoods.giftListQty + "/"
                        promotionGoods.giftName = promotionGoods.giftName + "/"
                        promotionGoods.giftUnitNo = promotionGoods.giftUnitNo + "/"
                    }
                }
                promotionGoodsList.add(promotionGoods)
            }
            giftGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun loadBgGoods(json: JSONObject, supplierNo: String) {
        try {
            // Each key of the RBG object is a header of the form "type|categoryNos", and its value
            // is the array of goods for that header.
            val goodsJsonObject = json.getJSONObject("RBG:$supplierNo")
            val keys = goodsJsonObject.keys()
            while (keys.hasNext()) {
                val headerName = keys.next().toString()
                val jsonArray = goodsJsonObject.getJSONArray(headerName)
                val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
                // The map is taken from the cache when present, so goods from every header and
                // every call since the last clearSupplier pile up in one map.
                val promotionGoodsMap: HashMap<String, PromotionGoods> = bgGoods[supplierNo] ?: HashMap()
                for (i in 0 until jsonArray.length()) {
                    val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                        jsonArray.getJSONObject(i).toString(),
                        PromotionGoods::class.java
                    )
                    promotionGoodsList.add(promotionGoods)
                    // An id that repeats, whether in one header or across headers, keeps only the
                    // last goods parsed. The per-header list still holds every copy.
                    promotionGoodsMap[promotionGoods.id] = promotionGoods
                }
                // The supplier's one map collects the goods of every header key.
                bgGoods[supplierNo] = promotionGoodsMap
                // A header with an empty array still leaves bgGoods stored but adds nothing to any
                // category.
                if (CollectionUtils.isEmptyList(promotionGoodsList)) {
                    continue
                }
                // Trim whitespace and split by "|": type first, then the comma-separated keys
                val trimmedHeaderName = headerName.trim { it <= ' ' }
                val splitData = trimmedHeaderName.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Worked cases: "1|A,B" splits to ["1","A,B"] and groups into categories A and B,
                // while " 2|C " is trimmed to ["2","C"]. Both "1" and "1|" yield one part and are
                // skipped, and in "1|A|X" the part "X" is ignored.
                if (splitData.size > 1 && !StringUtil.isBlank(splitData[0]) && !StringUtil.isBlank(splitData[1])) {
                    // Only types "1", "2" and "3" are grouped. Any other type is parsed into
                    // bgGoods but not classified. Headers of the same type add to the supplier's
                    // one map of that type.
                    if ("1" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = bgTypeOneGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        bgTypeOneGoods[supplierNo] = classifyGoodsMap
                    } else if ("2" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = bgTypeTwoGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        bgTypeTwoGoods[supplierNo] = classifyGoodsMap
                    } else if ("3" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = bgTypeThreeGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        bgTypeThreeGoods[supplierNo] = classifyGoodsMap
                    }
                }
            }
        } catch (e: Exception) {
            // A failure stops the remaining headers. Goods already written into the cached maps
            // stay, because those maps are mutated in place.
            e.printStackTrace()
        }
    }

    fun loadMjGoods(json: JSONObject, supplierNo: String) {
        try {
            val jsonArray = json.getJSONArray("RMJ:$supplierNo")
            val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                    jsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoodsList.add(promotionGoods)
            }
            mjGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Follows loadBgGoods with two differences: every goods gets mjType "1", and there is no
     * empty-list check before grouping.
     */
    fun loadMqGoods(json: JSONObject, supplierNo: String) {
        try {
            val goodsJsonObject = json.getJSONObject("RMQ:$supplierNo")
            val keys = goodsJsonObject.keys()
            while (keys.hasNext()) {
                val headerName = keys.next().toString()
                val promotionGoodsList: MutableList<PromotionGoods> = ArrayList()
                val jsonArray = goodsJsonObject.getJSONArray(headerName)
                // The supplier's existing map is reused, so the goods of all RMQ headers collect
                // in it by id; a repeated id keeps the last one parsed.
                val promotionGoodsMap: HashMap<String, PromotionGoods> = mqGoods[supplierNo] ?: HashMap()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val promotionGoods = NetManager.gson.fromJson<PromotionGoods>(
                        jsonObject.toString(),
                        PromotionGoods::class.java
                    )
                    promotionGoods.mjType = "1"
                    promotionGoodsList.add(promotionGoods)
                    promotionGoodsMap[promotionGoods.id] = promotionGoods
                }
                mqGoods[supplierNo] = promotionGoodsMap
                // Trim whitespace and split by "|": type first, then the comma-separated keys
                val trimmedHeaderName = headerName.trim { it <= ' ' }
                val splitData = trimmedHeaderName.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Because empty header arrays are not skipped, groupGoods runs even when the
                // header has no goods.
                if (splitData.size > 1 && !StringUtil.isBlank(splitData[0]) && !StringUtil.isBlank(splitData[1])) {
                    if ("1" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = mqTypeOneGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        mqTypeOneGoods[supplierNo] = classifyGoodsMap
                    } else if ("2" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = mqTypeTwoGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        mqTypeTwoGoods[supplierNo] = classifyGoodsMap
                    } else if ("3" == splitData[0]) {
                        val classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>> = mqTypeThreeGoods[supplierNo] ?: HashMap()
                        groupGoods(promotionGoodsList, splitData[1], classifyGoodsMap)
                        mqTypeThreeGoods[supplierNo] = classifyGoodsMap
                    }
                }
            }
        } catch (e: Exception) {
            // As in loadBgGoods, a failure ends the header loop but keeps what was already stored.
            e.printStackTrace()
        }
    }

    /**
     * Adds the goods to the list of every comma-separated key in [categoryNos].
     */
    fun groupGoods(
        promotionGoodsList: MutableList<PromotionGoods>,
        categoryNos: String,
        classifyGoodsMap: HashMap<String, MutableList<PromotionGoods>>
    ) {
        // With several keys, each absent or empty entry receives its own copy of
        // promotionGoodsList, so a later header's addAll reaches only its own keys. A single key
        // receives promotionGoodsList itself. Trailing empty keys are dropped, but an empty key
        // between commas, as in "A,,B", still becomes the key "".
        if (categoryNos.contains(",")) {
            for (categoryNo in categoryNos.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                if (CollectionUtils.isEmptyList(classifyGoodsMap[categoryNo])) {
                    classifyGoodsMap[categoryNo] = ArrayList(promotionGoodsList)
                } else {
                    // Existing goods are kept and the new header's goods appended. For example,
                    // "1|A,B" followed by "1|B" leaves B with the goods of both headers and A with
                    // the first header's only.
                    classifyGoodsMap[categoryNo]!!.addAll(promotionGoodsList)
                }
            }
        } else {
            if (CollectionUtils.isEmptyList(classifyGoodsMap[categoryNos])) {
                // The map now shares the caller's list, so a later addAll on this key grows that
                // same list. In the loaders that list is fresh for each header, so no other
                // category shares it.
                classifyGoodsMap[categoryNos] = promotionGoodsList
            } else {
                classifyGoodsMap[categoryNos]!!.addAll(promotionGoodsList)
            }
        }
    }

    /**
     * Each RBD array entry becomes one bundle Goods, and its optional "itemDetails" entries become
     * its child goods.
     */
    fun loadBundleGoods(json: JSONObject, supplierNo: String) {
        try {
            val jsonArray = json.getJSONArray("RBD:$supplierNo")
            val goodsList: MutableList<Goods> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val goods = NetManager.gson.fromJson<Goods>(jsonObject.toString(), Goods::class.java)
                // A bundle without "itemDetails" is kept with no children added.
                if (jsonObject.has("itemDetails")) {
                    val itemDetailsArray = jsonObject.getJSONArray("itemDetails")
                    for (j in 0 until itemDetailsArray.length()) {
                        val itemDetailsJsonObject = itemDetailsArray.getJSONObject(j)
                        val childGoods = NetManager.gson.fromJson<Goods>(
                            itemDetailsJsonObject.toString(),
                            Goods::class.java
                        )
                        goods.childGoodsList.add(childGoods)
                    }
                }
                // Every bundle is tagged with the supplier it came from and given fixed values for
                // sourceType, bind, supplySpec and unit. Its promotionSheetNo is also copied into
                // bdPromotionSheetNo.
                goods.sourceNo = supplierNo
                goods.sourceType = "1"
                goods.bind = "1"
                goods.supplySpec = 1.0
                goods.unit = "组"
                goods.bdPromotionSheetNo = goods.promotionSheetNo
                goodsList.add(goods)
                // The list is stored on each pass, so an empty array never replaces the supplier's
                // entry. If parsing fails midway, the bundles parsed so far are already stored.
                bundleGoods[supplierNo] = goodsList
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
