/*
 * Holds the goods list's promotion data in process-wide collections filled from one JSONObject.
 * load clears every collection, then passes the same object to one parser per section key: MS, FS,
 * SD, ZK, SZ, BF, BG, MJ, MQ and BD. Each parser turns entries into PromotionGoods or Goods with
 * NetManager.gson and writes only its own collections, so the call order inside load does not
 * change the result. Errors are caught and printed inside each parser, so a missing or malformed
 * section leaves its collection empty or partly filled while the other sections still load. MQ and
 * BG entries are also indexed by id and sorted by addToGroup into three dimension maps keyed by
 * group.
 */
package app.goods.list

import app.api.NetManager
import app.config.AppState
import app.util.CollectionUtils
import app.util.StringUtil
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import org.json.JSONException
import org.json.JSONObject

object PromotionCache {
    /**
     * Returns the object itself; this is the same as using PromotionCache directly.
     */
    fun getInstance() = this
    /**
     * MS, FS and SD are JSON objects, and these maps keep each entry under its JSON key.
     */
    val msPromotions = HashMap<String, PromotionGoods>()
    val fsPromotions = HashMap<String, PromotionGoods>()
    val sdPromotions = HashMap<String, PromotionGoods>()
    /**
     * ZK, SZ, BF and MJ are JSON arrays, and these lists keep their entries in array order.
     */
    val zkPromotions: MutableList<PromotionGoods> = java.util.ArrayList()
    val szPromotions: MutableList<PromotionGoods> = java.util.ArrayList()
    val bfPromotions: MutableList<PromotionGoods> = java.util.ArrayList()
    val mjPromotions: MutableList<PromotionGoods> = java.util.ArrayList()
    /**
     * Filled by addToGroup: the number before "|" in an MQ or BG key picks One, Two or Three, and
     * the part after it names the group keys.
     */
    val mqGroupOne = HashMap<String, MutableList<PromotionGoods>>()
    val mqGroupTwo = HashMap<String, MutableList<PromotionGoods>>()
    val mqGroupThree = HashMap<String, MutableList<PromotionGoods>>()
    /**
     * Holds every parsed MQ promotion by id; a repeated id keeps the last one parsed.
     */
    val mqById = HashMap<String, PromotionGoods>()
    val bgGroupOne = HashMap<String, MutableList<PromotionGoods>>()
    val bgGroupTwo = HashMap<String, MutableList<PromotionGoods>>()
    val bgGroupThree = HashMap<String, MutableList<PromotionGoods>>()
    val bgById = HashMap<String, PromotionGoods>()
    /**
     * BD entries are whole Goods rather than PromotionGoods, and parseBdGoods adjusts them.
     */
    val bdGoods: MutableList<Goods> = java.util.ArrayList()
    /**
     * This is the only place the MQ and BG maps are emptied, because their parsers do not clear
     * them.
     */
    fun clearAll() {
        msPromotions.clear()
        fsPromotions.clear()
        sdPromotions.clear()
        szPromotions.clear()
        zkPromotions.clear()
        bfPromotions.clear()
        mjPromotions.clear()
        mqGroupOne.clear()
        mqGroupTwo.clear()
        mqGroupThree.clear()
        mqById.clear()
        bgGroupOne.clear()
        bgGroupTwo.clear()
        bgGroupThree.clear()
        bgById.clear()
        bdGoods.clear()
    }

    /**
     * Clearing first matters for MQ and BG, which add to their maps; the other parsers clear their
     * own collection anyway.
     */
    fun load(pObject: JSONObject) {
        clearAll()
        parseMsPromotions(pObject)
        parseFsPromotions(pObject)
        parseSdPromotions(pObject)
        parseZkPromotions(pObject)
        parseSzPromotions(pObject)
        parseBfPromotions(pObject)
        parseBgPromotions(pObject)
        parseMjPromotions(pObject)
        parseMqPromotions(pObject)
        parseBdGoods(pObject)
    }

    /**
     * getJSONObject throws when "MS" is absent or is not an object, which leaves the map empty. A
     * bad entry stops the loop but keeps the entries read before it.
     */
    fun parseMsPromotions(pObject: JSONObject) {
        msPromotions.clear()
        try {
            val jsonObj = pObject.getJSONObject("MS")
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val rootObj = jsonObj.getJSONObject(key)
                msPromotions[key] = NetManager.gson.fromJson(
                    rootObj.toString(), PromotionGoods::class.java
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same shape and error handling as parseMsPromotions, for the "FS" section.
     */
    fun parseFsPromotions(pObject: JSONObject) {
        fsPromotions.clear()
        try {
            val jsonObj = pObject.getJSONObject("FS")
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val rootObj = jsonObj.getJSONObject(key)
                fsPromotions[key] = NetManager.gson.fromJson(
                    rootObj.toString(), PromotionGoods::class.java
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same as above, for the "SD" section.
     */
    fun parseSdPromotions(pObject: JSONObject) {
        sdPromotions.clear()
        try {
            val jsonObj = pObject.getJSONObject("SD")
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val rootObj = jsonObj.getJSONObject(key)
                sdPromotions[key] = NetManager.gson.fromJson(
                    rootObj.toString(), PromotionGoods::class.java
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Array form: each element becomes one PromotionGoods in order. An element that is not an
     * object throws JSONException and ends the loop, keeping earlier elements.
     */
    fun parseSzPromotions(pObject: JSONObject) {
        szPromotions.clear()
        try {
            val jsonArr = pObject.getJSONArray("SZ")
            val len = jsonArr.length()
            for (i in 0 until len) {
                val item = jsonArr.getJSONObject(i)
                val g = NetManager.gson.fromJson(
                    item.toString(), PromotionGoods::class.java
                )
                szPromotions.add(g)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun parseZkPromotions(pObject: JSONObject) {
        zkPromotions.clear()
        try {
            val jsonArr = pObject.getJSONArray("ZK")
            val len = jsonArr.length()
            for (i in 0 until len) {
                val item = jsonArr.getJSONObject(i)
                val g = NetManager.gson.fromJson(
                    item.toString(), PromotionGoods::class.java
                )
                // zkText is filled here from discount through StringUtil.toChineseAmount; no other
                // section in this class sets it.
                g.zkText=StringUtil.toChineseAmount(g.discount)
                zkPromotions.add(g)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same as parseSzPromotions, for the "BF" section.
     */
    fun parseBfPromotions(pObject: JSONObject) {
        bfPromotions.clear()
        try {
            val jsonArr = pObject.getJSONArray("BF")
            val len = jsonArr.length()
            for (i in 0 until len) {
                val item = jsonArr.getJSONObject(i)
                val g = NetManager.gson.fromJson(
                    item.toString(), PromotionGoods::class.java
                )
                bfPromotions.add(g)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same as parseSzPromotions, for the "MJ" section.
     */
    fun parseMjPromotions(pObject: JSONObject) {
        mjPromotions.clear()
        try {
            val jsonArr = pObject.getJSONArray("MJ")
            val len = jsonArr.length()
            for (i in 0 until len) {
                val item = jsonArr.getJSONObject(i)
                val g = NetManager.gson.fromJson(
                    item.toString(), PromotionGoods::class.java
                )
                mjPromotions.add(g)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * This parser does not clear its maps, so calling it outside load adds to earlier results. It
     * catches any Exception, so one bad key or element stops all remaining keys.
     */
    fun parseMqPromotions(pObject: JSONObject) {
        try {
            val jsonObj = pObject.getJSONObject("MQ")
            var group: String
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val promotionList = java.util.ArrayList<PromotionGoods>()
                val jsonArr = jsonObj.getJSONArray(key)
                val len = jsonArr.length()
                for (i in 0 until len) {
                    val gObj = jsonArr.getJSONObject(i)
                    val g = NetManager.gson.fromJson(
                        gObj.toString(), PromotionGoods::class.java
                    )
                    // Every MQ promotion is tagged with mjType "1".
                    g.mjType = "1"
                    promotionList.add(g)
                    // Promotions are indexed before the key is checked, so entries under a
                    // malformed key still appear in mqById but in no group.
                    mqById[g.id] = g
                }
                // Keys are trimmed of spaces and control characters (any char up to ' ') and split
                // on a literal "|". Trailing empty pieces are dropped, so "1|" yields ["1"] and ""
                // yields an empty array.
                group = key.trim { it <= ' ' }
                val keyValues = group.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (keyValues.isNotEmpty()) {
                    // A key needs a non-blank dimension and a non-blank group part; for example,
                    // "2|A,B" gives dimension "2" and groups "A,B". Keys that fail this are
                    // skipped, and so is any dimension other than "1", "2" or "3".
                    if (keyValues.size < 2 || StringUtil.isBlank(keyValues[0]) || StringUtil.isBlank(keyValues[1])) {
                        continue
                    }
                    if (keyValues[0] == "1") {
                        addToGroup(promotionList, keyValues[1], mqGroupOne)
                    } else if (keyValues[0] == "2") {
                        addToGroup(promotionList, keyValues[1], mqGroupTwo)
                    } else if (keyValues[0] == "3") {
                        addToGroup(promotionList, keyValues[1], mqGroupThree)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same key format as MQ and, like it, does not clear its maps. Here the key is
     * checked before parsing, so bgById only holds promotions from valid keys.
     */
    fun parseBgPromotions(pObject: JSONObject) {
        try {
            val jsonObj = pObject.getJSONObject("BG")
            var group: String
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                group = key.trim { it <= ' ' }
                val keyValues = group.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (keyValues.isNotEmpty()) {
                    if (keyValues.size < 2 || StringUtil.isBlank(keyValues[0]) || StringUtil.isBlank(keyValues[1])) {
                        continue
                    }
                    val jsonArr = jsonObj.getJSONArray(key)
                    val promotionList = java.util.ArrayList<PromotionGoods>()
                    val len = jsonArr.length()
                    for (i in 0 until len) {
                        val gObj = jsonArr.getJSONObject(i)
                        val g = NetManager.gson.fromJson(
                            gObj.toString(), PromotionGoods::class.java
                        )
                        if (keyValues[0] == "3"){
                            //第三维度就是商品编码
                            g.filterValue = g.itemNo
                        }
                        promotionList.add(g)
                        // A repeated id keeps the last promotion parsed.
                        bgById[g.id] = g
                    }
                    // An empty array adds nothing to a group map; the MQ parser has no such check.
                    if (CollectionUtils.isEmptyList(promotionList)) {
                        continue
                    }
                    if (keyValues[0] == "1") {
                        addToGroup(promotionList, keyValues[1], bgGroupOne)
                    } else if (keyValues[0] == "2") {
                        addToGroup(promotionList, keyValues[1], bgGroupTwo)
                    } else if (keyValues[0] == "3") {
                        addToGroup(promotionList, keyValues[1], bgGroupThree)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 促销分组
     */
    fun addToGroup(
        promotionList: MutableList<PromotionGoods>,
        keys: String,
        target: HashMap<String, MutableList<PromotionGoods>>
    ) {
        // With several groups, such as "1|A,B", each absent or empty group receives its own copy
        // of promotionList, so a later "1|A" adds its entries to A only. A single group receives
        // promotionList itself.
        if (keys.contains(",")) {
            // The same PromotionGoods objects go into every named group, so a field changed
            // through one group shows in all of them.
            val groupArr = keys.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            for (i in groupArr.indices) {
                val groupKey = groupArr[i]
                if (CollectionUtils.isEmptyList(target[groupKey])) {
                    target[groupKey] = java.util.ArrayList(promotionList)//如果之前不存在或为空则新增
                } else {
                    target[groupKey]!!.addAll(promotionList)//已存在则放入已有的列表
                }
            }
        } else {
            if (CollectionUtils.isEmptyList(target[keys])) {
                target[keys] = promotionList//如果之前不存在或为空则新增
            } else {
                target[keys]!!.addAll(promotionList)//已存在则放入已有的列表
            }
        }
    }

    /**
     * Each BD element becomes a Goods. Its optional itemDetails array is appended in order to
     * childGoodsList, and then fixed fields are overwritten. A JSONException stops the loop but
     * keeps the goods already added.
     */
    fun parseBdGoods(pObject: JSONObject) {
        bdGoods.clear()
        try {
            val jsonArr = pObject.getJSONArray("BD")
            val len = jsonArr.length()
            for (i in 0 until len) {
                val item = jsonArr.getJSONObject(i)
                val g = NetManager.gson.fromJson(
                    item.toString(), Goods::class.java
                )

                // has() guards the optional array; an itemDetails value that is present but not an
                // array throws and ends the loop.
                if(item.has("itemDetails")){
                    val array = item.getJSONArray("itemDetails")
                    val size = array.length()
                    for(j in 0 until size){
                        val item1 = array.getJSONObject(j)
                        g.childGoodsList.add(NetManager.gson.fromJson(item1.toString(),Goods::class.java))
                    }
                }

                // These assignments replace whatever Gson read. With sourceType "0" and isBind
                // "1", loadGoodsPic uses spBindItemPicUrl for these goods unless giftType is "0".
                g.sourceNo = AppState.UserSession.admin.dbBranchNo
                g.sourceType = "0"
                g.isBind = "1"
                g.supplySpec = 1.0
                g.unit = "组"
                // promotionSheetNo is copied only after Gson has filled it from the element.
                g.bdPromotionSheetNo=g.promotionSheetNo
                bdGoods.add(g)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
