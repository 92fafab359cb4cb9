/*
 * Shows shopping-cart goods grouped by source, with one header, one body and one footer per
 * GoodsGroup in groupList, and starts checkout for a group. The header shows the source name, type
 * icon and line colour. The body splits the group's goods by promotion number into a nested list.
 * The footer totals the selected goods, applies the store order-time window and handles the
 * select-all, replenish and pay buttons. Selection lives in each Goods.isSelected, so footer
 * totals and goToPay always read the current flags. goToPay builds the JSON item list and opens
 * PayAct.
 */
package app.cart.group

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppState
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.GoodsPromotionGroup
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import d.f.a.a.c.s
import d.h.a.c.a
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

/**
 * groupList is read by position in every bind method, so a position must stay a valid index into
 * it while its views are shown.
 */
class CartGroupAdapter(//参数
                       var fragment: CartFragment, var groupList: MutableList<GoodsGroup>
) : a(fragment.rxActivity) {
    //变量
    var themeColor = 0
    /**
     * Resolved in init from the gray_bf attribute; tints the select icon when at least one good is
     * unselected.
     */
    var grayColor = 0

    /**
     * Orders the leftover goods in splitByPromotion by their promotion number as plain strings.
     * The cast means it only works on Goods.
     */
    private class PromotionNoComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            //升序：o1<o2返回-1
            return compareValues((o1 as Goods).currentPromotionNo, (o2 as Goods).currentPromotionNo)
        }
    }

    // 变量Layout -----------------------------------------------
    override fun T(groupPosition: Int): Int {
        return R.layout.item_cart_group_header
    }

    /**
     * Fills the header for groupList[position] and wires its add-goods button.
     */
    override fun q0(holder: d.h.a.d.a, position: Int) {
        val firstIndex = position
        val group = groupList[firstIndex]
        holder.d(R.id.tv_souceName, group.sourceName)
        // Type "0" and "1" pick their own icon and colour, and any other type, "2" included, falls
        // back to the third pair.
        when (group.goodsType) {
            "0" -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_normal)
                holder.b(R.id.v_line, ContextCompat.getColor(fragment.rxActivity, R.color.normal))
            }
            "1" -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_refrigeration)
                holder.b(R.id.v_line, ContextCompat.getColor(fragment.rxActivity, R.color.coldStorage))
            }
            else -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_rection)
                holder.b(R.id.v_line, ContextCompat.getColor(fragment.rxActivity, R.color.fresh))
            }
        }
        holder.d(R.id.tv_startMoney, NumberUtils.formatDouble(group.startMoney))
        (holder.a(R.id.tv_addGoods) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (group.goodsType=="2"){
                    val bundle = Bundle()
                    bundle.putString("title","入驻商")
                    bundle.putString("supplierNo",group.sourceNo)
                    fragment.openActivity(SupplierAct::class.java, bundle)
                }else{
                    EventBus.getDefault().post("to_goods")
                }
            }
        })
    }

    override fun c0(groupPosition: Int): Boolean {

        return true
    }

    override fun P(groupPosition: Int): Int {
        return R.layout.item_cart_group_footer
    }

    /**
     * Fills the footer for groupList[position]: totals over selected goods only, the select-all
     * state, the order-time window and the pay buttons.
     */
    override fun p0(holder: d.h.a.d.a, position: Int) {
        val firstIndex = position
        val group = groupList[firstIndex]
        // The last group passes GONE for v_line and every other group passes VISIBLE.
        if (position == groupList.size - 1) {
            holder.f(R.id.v_line, View.GONE)
        } else {
            holder.f(R.id.v_line, View.VISIBLE)
        }
        // Number of selected goods lines, not their quantity.
        val skuCount = group.goodsList.filter { it.isSelected }.count()
        holder.d(R.id.tv_sku, skuCount.toString())
        // Sums count over selected goods and is then shown truncated to an Int, so a total of 2.5
        // shows as 2.
        var countCount = 0.0
        for (goods in group.goodsList) {
            countCount += if (goods.isSelected) {
                goods.count
            } else {
                0.0
            }
        }
        holder.d(R.id.tv_count, countCount.toInt().toString())
        var payMoney = 0.0
        for (goods in group.goodsList) {
            payMoney += if (goods.isSelected) {
                // The limit is all-or-nothing: with count 3, msLimitedQty 5 and msPromotionPrice
                // 2.5 the line is 7.5, but with count 6 all six units use price. goToPay picks
                // validPrice with the same rules.
                if (goods.currentPromotionNo.contains("MS")) {
                    NumberUtils.toScaledDouble(goods.count * if (goods.count <= goods.msLimitedQty) {
                        goods.msPromotionPrice
                    } else {
                        goods.price
                    })
                } else if (goods.currentPromotionNo.contains("FS")) {
                    NumberUtils.toScaledDouble(goods.count * if (goods.count <= goods.limitedQty) {
                        goods.promotionPrice
                    } else {
                        goods.price
                    })
                } else if (goods.currentPromotionNo.contains("SD")) {
                    NumberUtils.toScaledDouble(goods.count * if (goods.count <= goods.limitedQty) {
                        goods.promotionPrice
                    } else {
                        goods.price
                    })
                } else if (goods.currentPromotionNo.contains("ZK")) {
                    // Discount lines use promotionPrice with no quantity limit.
                    NumberUtils.toScaledDouble(goods.count * goods.promotionPrice)
                } else {
                    NumberUtils.toScaledDouble(goods.count * goods.price)
                }
            } else {
                0.0
            }
        }
        // Each line is already scaled, and the sum is scaled again before display. The value is
        // captured by the pay-button listeners below.
        payMoney = NumberUtils.toScaledDouble(payMoney)
        holder.d(R.id.tv_money, payMoney.toString())
        // The replenish button starts hidden. Only type "0" or "1" groups whose presenter flag is
        // "0" pass VISIBLE, and the order window below can hide it again.
        holder.f(R.id.tv_toReplenish, View.GONE)
        when (group.goodsType) {
            "0" -> {
                if (fragment.presenter.normalReplenishFlag == "0") {
                    holder.f(R.id.tv_toReplenish, View.VISIBLE)
                }
            }
            "1" -> {
                if (fragment.presenter.coldReplenishFlag == "0") {
                    holder.f(R.id.tv_toReplenish, View.VISIBLE)
                }
            }
        }
        val iv_select = holder.a(R.id.iv_select) as ImageView
        // An empty goodsList counts as all selected, because all on an empty list is true.
        if (group.goodsList.all {it.isSelected}) {
            holder.c(R.id.iv_select, R.mipmap.check_on)
            iv_select.setColorFilter(themeColor)
        } else {
            holder.c(R.id.iv_select, R.mipmap.check_off)
            iv_select.setColorFilter(grayColor)
        }
        // Any failure to parse the configured or current time is logged, leaving the defaults set
        // just above: pay button shown and order-time row hidden.
        try {
            holder.f(R.id.ll_orderTime, View.GONE)
            holder.f(R.id.tv_toPay, View.VISIBLE)
            // Equal start and end times disable the order window. Times are compared as integers
            // with the colons removed, e.g. "08:30" becomes 830 and "22:00" becomes 2200, and nowTime
            // is taken as "HH:mm" to give the same digit layout. A start after the end spans midnight.
            if (AppState.instance.commonSetting.orderStartTime != AppState.instance.commonSetting.orderEndTime) {
                val millis = System.currentTimeMillis()
                val nowTime = DateUtils.instance.formatMillis(millis, DateUtils.instance.shortTimePattern)
                val nowTimeVal = nowTime.replace(":", "").toInt()
                val orderStartTimeVal = AppState.instance.commonSetting.orderStartTime.replace(":", "").toInt()
                val orderEndTime = AppState.instance.commonSetting.orderEndTime.replace(":", "").toInt()
                // Window 0830–2200 and now 2215: 2215 > 2200, so the pay buttons hide. Window
                // 2200–0600 and now 1200: 1200 > 600 and 1200 < 2200, so they hide. At 2300 the
                // second test fails and ordering stays open.
                if (if (orderStartTimeVal <= orderEndTime) nowTimeVal > orderEndTime || nowTimeVal < orderStartTimeVal else nowTimeVal > orderEndTime && nowTimeVal < orderStartTimeVal) {
                    holder.f(R.id.tv_toReplenish, View.GONE)
                    holder.f(R.id.tv_toPay, View.GONE)
                    holder.f(R.id.ll_orderTime, View.VISIBLE)
                    holder.d(R.id.tv_orderStartTime, AppState.instance.commonSetting.orderStartTime)
                    holder.d(R.id.tv_orderEndTime, AppState.instance.commonSetting.orderEndTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.instance.infoDefault("判断下单时间错误")
        }
        (holder.a(R.id.ll_select) as LinearLayout).setOnClickListener {
            // The state is read at click time rather than bind time, so a good deselected
            // elsewhere makes this click select all.
            val preSelectAll = groupList[firstIndex].goodsList.all { it.isSelected }
            for (goods in groupList[firstIndex].goodsList){
                goods.isSelected = !preSelectAll
            }
            // Selecting all deletes the CartSelect rows matching each good's itemNo, sourceNo and
            // sourceType. Deselecting all saves one row built from each good, so the database
            // follows the new flags.
            if (!preSelectAll) {
                holder.c(R.id.iv_select, R.mipmap.check_on)
                iv_select.setColorFilter(themeColor)
                for (goods in group.goodsList) {
                    LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goods.itemNo, goods.sourceNo, goods.sourceType)
                }
            } else {
                holder.c(R.id.iv_select, R.mipmap.check_off)
                iv_select.setColorFilter(grayColor)
                for (goods in group.goodsList) {

                    val cartSelect = CartSelect()
                    cartSelect.setValues(goods)
                    cartSelect.save()
                }
            }
            // Both are called with the group index after the flags change.
            i0(firstIndex)
            k0(firstIndex)
        }
        (holder.a(R.id.tv_toReplenish) as TextView).setOnClickListener {
            // Replenish passes true, which skips the start-money check in goToPay and adds no
            // recommended goods.
            goToPay(group, payMoney, true)
        }
        (holder.a(R.id.tv_toPay) as TextView).setOnClickListener{
            goToPay(group, payMoney, false)
        }
    }

    override fun b0(groupPosition: Int): Boolean {

        return true
    }

    // 需要显示的组数
    override fun R(): Int {
        // Returns groupList.size.
        return groupList.size
    }

    // 需要显示的组item布局
    override fun K(groupPosition: Int): Int {

        return R.layout.item_newcart_group_goods
    }

    override fun N(groupPosition: Int): Int {

        // Returns 1 for every group; o0 puts the whole group's goods into one nested RecyclerView.
        return 1
    }


    /**
     * Inflates layout_empty from f, without attaching it to parent.
     */
    override fun O(parent: ViewGroup): View {
        return LayoutInflater.from(f).inflate(R.layout.layout_empty, parent, false)
    }

    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        val group = groupList[groupPosition]
        // Returning here keeps splitByPromotion from calling first() on an empty list, which would
        // throw.
        if (CollectionUtils.isEmptyList(group.goodsList)){
            return
        }
        // A new layout manager and CartPromotionAdapter are built on every bind, using the
        // groupPosition passed in.
        val promotionGroupList = splitByPromotion(group.goodsList)

        val rcv_goods = holder.a(R.id.rcv_goods) as RecyclerView
        rcv_goods.setLayoutManager(LinearLayoutManager(fragment.rxActivity))
        rcv_goods.adapter= CartPromotionAdapter(fragment,promotionGroupList,groupPosition)
    }

    //设置变量----------------------------------------
    init {
        // Theme attributes resolve to a resource id first, and that id is then turned into a
        // colour.
        val tintTypedValue = TypedValue()
        fragment.rxActivity.theme.resolveAttribute(R.attr.baseTheme, tintTypedValue, true)
        themeColor = ContextCompat. getColor(fragment.rxActivity, tintTypedValue.resourceId)

        val grayTypedValue = TypedValue()
        fragment.rxActivity.theme.resolveAttribute(R.attr.gray_bf, grayTypedValue, true)
        grayColor = ContextCompat. getColor(fragment.rxActivity, grayTypedValue.resourceId)
    }

    //方法-----------------------------------------------------
    fun splitByPromotion(items: List<Goods>): MutableList<GoodsPromotionGroup> {
        // Each promotion key containing SZ, BF, BG, MJ or MQ gets its own GoodsPromotionGroup, in
        // first-seen order. Everything else goes into one trailing group.
        val result = mutableListOf<GoodsPromotionGroup>()
        val specialGoodsList = arrayListOf<Goods>()
        // Every promotion group takes its source fields from the first item. The caller must pass
        // a non-empty list.
        val sourceType = items.first().sourceType
        val sourceNo = items.first().sourceNo

        // groupBy keeps first-occurrence key order. Keys "MJ1", "X", "SZ2", "MJ1" give MJ1 with
        // two goods, then SZ2, then the leftover group holding "X".
        val groupByNo = items.groupBy { it.currentPromotionNo }

        for ((k, v) in groupByNo) {
            if (k.contains("SZ")) {
                val vo = GoodsPromotionGroup()
                vo.promotionSheetNo = k
                vo.sourceType = sourceType
                vo.sourceNo = sourceNo
                vo.goodsList = v as MutableList<Goods>
                result.add(vo)
            }else if (k.contains("BF")) {
                val vo = GoodsPromotionGroup()
                vo.promotionSheetNo = k
                vo.sourceType = sourceType
                vo.sourceNo = sourceNo
                vo.goodsList = v as MutableList<Goods>
                result.add(vo)
            }else if (k.contains("BG")) {
                val vo = GoodsPromotionGroup()
                vo.promotionSheetNo = k
                vo.sourceType = sourceType
                vo.sourceNo = sourceNo
                vo.goodsList = v as MutableList<Goods>
                result.add(vo)
            }else if (k.contains("MJ")) {
                val vo = GoodsPromotionGroup()
                vo.promotionSheetNo = k
                vo.sourceType = sourceType
                vo.sourceNo = sourceNo
                vo.goodsList = v as MutableList<Goods>
                result.add(vo)
            }else if (k.contains("MQ")) {
                val vo = GoodsPromotionGroup()
                vo.promotionSheetNo = k
                vo.sourceType = sourceType
                vo.sourceNo = sourceNo
                vo.goodsList = v as MutableList<Goods>
                result.add(vo)
            }else{
                // Goods whose key matches none of the five markers are merged here, even when
                // their keys differ.
                specialGoodsList.addAll(v)
            }
        }


        // The leftover group gets no promotionSheetNo, sourceType or sourceNo. It is added last
        // only when non-empty.
        if (!CollectionUtils.isEmptyList(specialGoodsList)) {
            if (specialGoodsList.size>1){
                specialGoodsList.sortWith(PromotionNoComparator())
            }

            val vo = GoodsPromotionGroup()
            vo.goodsList = specialGoodsList
            result.add(vo)
        }

        return result
    }

    /** 开始下单，推荐下单为"0"，可替换为"1" */
    fun goToPay(group: GoodsGroup, payMoney: Double, isToRecommend: Boolean){
        // Only selected goods with a count above zero take part. At least one must exist, and that
        // guarantee is what lets itemNos drop its trailing comma safely below.
        val isCheckAny = group.goodsList.any { it.isSelected && it.count > 0 }
        if (!isCheckAny){
            s.g("请选商品")
            return
        }

        // The start-money minimum applies to pay only. Replenish ignores it.
        if (payMoney < group.startMoney && !isToRecommend){
            s.g("未达到起送价")
            return
        }

        val itemList = JSONArray()
        val itemNosSb = StringBuffer()
        for (goods in  group.goodsList){
            if (goods.isSelected && goods.count > 0) {
                // Every qualifying good adds to itemNos, but only goods with isChange add a JSON
                // entry to items.
                itemNosSb.append(goods.itemNo + ",")
                    if (goods.isChange) {
                        try {
                            val json = JSONObject()
                            json.put("itemNo", goods.itemNo)
                            json.put("realQty", goods.count)
                            json.put("sourceNo", goods.sourceNo)
                            json.put("origPrice", goods.origPrice)
                            // Same price rules as the footer: limited-quantity promotions fall
                            // back to price for the whole line when count exceeds the limit.
                            val validPrice = if (goods.currentPromotionNo.contains("MS")) {
                                if (goods.count <= goods.msLimitedQty) {
                                    goods.msPromotionPrice
                                } else {
                                    goods.price
                                }
                            } else if (goods.currentPromotionNo.contains("FS")) {
                                if (goods.count <= goods.limitedQty) {
                                    goods.promotionPrice
                                } else {
                                    goods.price
                                }
                            } else if (goods.currentPromotionNo.contains("SD")) {
                                if (goods.count <= goods.limitedQty) {
                                    goods.promotionPrice
                                } else {
                                    goods.price
                                }
                            } else if (goods.currentPromotionNo.contains("ZK")) {
                                goods.promotionPrice
                            } else {
                                goods.price
                            }
                            json.put("validPrice", validPrice)
                            json.put("currentPromotionNo", goods.currentPromotionNo)
                            json.put("sourceType", goods.sourceType)
                            json.put("specType", goods.specType)
                            json.put("createDate", goods.createDate)
                            json.put("branchNo", AppState.instance.admin.branchNo)
                            json.put("parentItemNo", goods.parentItemNo)

                            itemList.put(json)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

            }
        }

        // Only a pay (not replenish) for a type "0" or "1" group adds goods from
        // AppState.cartGoods to the order.
        val recommendNosSb = StringBuffer()
        val type = group.goodsType
        if ((type =="0" || type=="1") && !isToRecommend){
            val onlyList = arrayListOf<Goods>()
            for (goods in AppState.instance.cartGoods){
                // Type "0" takes cart goods with stockType "0". Type "1" takes every other
                // stockType.
                if (type=="0"){
                    if (goods.stockType == "0"){
                        onlyList.add(goods)
                    }
                }else {
                    if (goods.stockType != "0"){
                        onlyList.add(goods)
                    }
                }
            }
            for (goods in onlyList){
                var isReplenish = true
                val nowDate = System.currentTimeMillis()
                // Goods whose expireDate has passed are skipped. Those kept go into itemNos,
                // recommendNos and items, using plain price as validPrice.
                val preExpireDate = DateUtils.instance.parseMillis(goods.expireDate, DateUtils.instance.millisPattern)
                if (nowDate > preExpireDate) {
                    isReplenish = false
                }
                if (isReplenish) {
                    itemNosSb.append(goods.itemNo + ",")
                    recommendNosSb.append(goods.itemNo + ",")
                    try {
                        val json = JSONObject()
                        json.put("itemNo", goods.itemNo)
                        json.put("realQty", goods.count)
                        json.put("sourceNo", goods.sourceNo)
                        json.put("origPrice", goods.origPrice)
                        json.put("validPrice", goods.price)
                        json.put("currentPromotionNo", goods.currentPromotionNo)
                        json.put("sourceType", goods.sourceType)
                        json.put("specType", goods.specType)
                        json.put("createDate", goods.createDate)
                        json.put("branchNo", AppState.instance.admin.branchNo)
                        json.put("parentItemNo", goods.parentItemNo)
                        itemList.put(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        val bundle = Bundle()
        bundle.putString("items", itemList.toString())


        // Safe from an empty buffer only because of the isCheckAny check above; each append ends
        // with a comma, which this removes.
        val itemNos: String = itemNosSb.toString().substring(0, itemNosSb.toString().length - 1)
        bundle.putString("itemNos", itemNos)
        // Empty when no recommended goods were added, for example on every replenish call.
        val recommendNos: String = if (recommendNosSb.isNotEmpty()) recommendNosSb.toString().substring(0, recommendNosSb.toString().length - 1) else ""
        bundle.putString("recommendNos", recommendNos)
        bundle.putString("stockType", group.goodsType)
        bundle.putString("sourceNo", group.goodsList[0].sourceNo)
        // The flag is inverted relative to the argument: replenish sends "0" and pay sends "1".
        val couldReplenishment = if (isToRecommend) "0" else "1"
        bundle.putString("couldReplenishment", couldReplenishment)
        // Only types "0" and "1" send a replenishSheet, taken from the presenter's matching sheet.
        if ("0" == group.goodsType) {
            bundle.putString("replenishSheet", fragment.presenter.normalReplenishSheet)
        } else if ("1"== group.goodsType) {
            bundle.putString("replenishSheet", fragment.presenter.coldReplenishSheet)
        }
        fragment.openActivity(PayAct::class.java, bundle)
    }




}
