/*
 * Drives a two-level cart list in which each group is one promotion sheet and its children are the
 * cart goods counted toward it. The group header (q0) gathers that sheet's promotion tiers from
 * PromotionGoodsCache or PromotionCache and sorts them by threshold. It then measures the selected
 * goods' amount or quantity against the tiers to build the progress text. Each child row (o0)
 * renders one Goods and wires handlers for selection, quantity, promotion change, detail and
 * delete. Those handlers change both this adapter's groupList and the matching group in
 * fragment.cartAdapter, then call back into this adapter, the outer adapter and the fragment.
 */
package app.cart.group

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsPromotionGroup
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.dialog.ChangeCartPromotionPopup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_pool.GoodsPoolAct
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct

import d.f.a.a.c.s
import d.h.a.c.a
import app.ViewIds
import app.popup.ConfirmDialog
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionCache
import app.goods.list.PromotionGoodsCache
import app.goods.list.PromotionHelper
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil

import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal

/**
 * 购物车商品列表
 */
class CartPromotionAdapter(
    val fragment: CartFragment,
    val groupList: MutableList<GoodsPromotionGroup>,
    val groupIndex: Int
) : a(fragment.rxActivity) {
    /**
     * Theme color resolved in init from R.attr.baseTheme; used as the tint of the check icon on
     * selected rows.
     */
    val primaryColor: Int
    /**
     * Theme color resolved in init from R.attr.gray_bf; used as the tint of the check icon on
     * unselected rows.
     */
    val grayColor: Int

    init {
        // resolveAttribute is called with resolveRefs true and only resourceId is read afterwards,
        // so the theme attribute has to reference a color resource for ContextCompat.getColor to
        // accept it.
        val typedValue = TypedValue()
        fragment.rxActivity.getTheme()
            .resolveAttribute(R.attr.baseTheme, typedValue, true)
        primaryColor = ContextCompat.getColor(fragment.rxActivity, typedValue.resourceId)

        // A second TypedValue is used so the gray lookup does not reuse data left from the
        // primary-color lookup.
        val typedValue1 = TypedValue()
        fragment.rxActivity.getTheme()
            .resolveAttribute(R.attr.gray_bf, typedValue1, true)
        grayColor = ContextCompat.getColor(fragment.rxActivity, typedValue1.resourceId)
    }

    /**
     * Header and footer share one layout; q0 and p0 then decide which of its views,
     * ll_promotionTop and v_promotionBottom, get View.VISIBLE.
     */
    override fun T(viewType: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    override fun P(viewType: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    override fun K(viewType: Int): Int {
        return R.layout.item_newcart_goods
    }

    /**
     * Returns true for every group position, whatever the group holds; c0 below does the same.
     */
    override fun b0(groupPos: Int): Boolean {
        return true
    }

    override fun c0(groupPos: Int): Boolean {
        return true
    }

    /**
     * The group count is read live from groupList, so the delete handler removes a group from
     * groupList before calling m0 with that position.
     */
    override fun R(): Int {
        return groupList.size
    }

    /**
     * The child count is read live from goodsList, which the delete handler shrinks before calling
     * h0.
     */
    override fun N(groupPos: Int): Int {
        return groupList[groupPos].goodsList.size
    }

    /**
     * Inflates layout_empty with attachToRoot false, so the returned view is not yet added to
     * parent.
     */
    override fun O(parent: ViewGroup): View {
        return LayoutInflater.from(f).inflate(R.layout.layout_empty, parent, false)
    }

    /**
     * Builds the promotion header for one group: it collects the tiers, measures the selected
     * goods against them, then fills the progress text, the name, the explanation, the end date
     * and the pool link.
     */
    override fun q0(holder: d.h.a.d.a, groupPos: Int) {
        val sheetNo = groupList[groupPos].promotionSheetNo
        val sourceNo = groupList[groupPos].sourceNo
        val sourceType = groupList[groupPos].sourceType
        // Only tiers whose sheetNo equals this group's sheetNo are collected. The contains checks
        // run in the order SZ, BF, BG, MJ, MQ, so the first match decides the branch. A sheetNo
        // matching none of them leaves the list empty, and the header content below is skipped.
        val promotions = ArrayList<PromotionGoods>()
        if (sheetNo.contains("SZ")) {
            var sZPromotionGoodsList: MutableList<PromotionGoods>? = null
            // sourceType "1" reads the list kept for sourceNo in PromotionGoodsCache; any other
            // value scans the global PromotionCache list. With no cache entry for sourceNo, the
            // list stays null and nothing is added.
            if (sourceType == "1") {
                val origin =
                    PromotionGoodsCache.zkStepGoods[sourceNo]
                if (origin != null) {
                    sZPromotionGoodsList = ArrayList()
                    for (promotionGoods in origin) {
                        if (promotionGoods.sheetNo == sheetNo) {
                            sZPromotionGoodsList.add(promotionGoods)
                        }
                    }
                }
            } else {
                sZPromotionGoodsList = ArrayList()
                for (promotionGoods in PromotionCache.szPromotions) {
                    if (promotionGoods.sheetNo == sheetNo) {
                        sZPromotionGoodsList.add(promotionGoods)
                    }
                }
            }
            if (!CollectionUtils.isEmptyList(sZPromotionGoodsList)) {
                promotions.addAll(sZPromotionGoodsList!!)
                // The sort is ascending by reachVal, so the tier search below can treat
                // promotions[i + 1] as the next higher threshold. A single tier needs no sort.
                if (promotions.size > 1) {
                    promotions.sortWith(
                        ReachValComparator()
                    )
                }
            }
        } else if (sheetNo.contains("BF")) {
            var bFPromotionGoodsList: MutableList<PromotionGoods>? = null
            if (sourceType == "1") {
                val origin =
                    PromotionGoodsCache.giftGoods[sourceNo]
                if (origin != null) {
                    bFPromotionGoodsList = ArrayList()
                    for (promotionGoods in origin) {
                        if (promotionGoods.sheetNo == sheetNo) {
                            bFPromotionGoodsList.add(promotionGoods)
                        }
                    }
                }
            } else {
                bFPromotionGoodsList = ArrayList()
                for (promotionGoods in PromotionCache.bfPromotions) {
                    if (promotionGoods.sheetNo == sheetNo) {
                        bFPromotionGoodsList.add(promotionGoods)
                    }
                }
            }
            if (!CollectionUtils.isEmptyList(bFPromotionGoodsList)) {
                promotions.addAll(bFPromotionGoodsList!!)
                if (promotions.size > 1) {
                    promotions.sortWith(
                        ReachValOrderComparator()
                    )
                }
            }
        } else if (sheetNo.contains("BG")) {
            // BG tiers come from maps. Keys are ignored and only values with a matching sheetNo
            // are kept, so the buyQty sort below is what fixes their order.
            if (sourceType == "1") {
                val promotionMap =
                    PromotionGoodsCache.bgGoods[sourceNo]
                if (promotionMap != null) {
                    for ((_, value) in promotionMap) {
                        if (sheetNo == value.sheetNo) promotions.add(
                            value
                        )
                    }
                }
            } else {
                val promotionMap =
                    PromotionCache.bgById
                for ((_, value) in promotionMap) {
                    if (sheetNo == value.sheetNo) promotions.add(
                        value
                    )
                }
            }
            // Unlike the SZ, BF and MJ branches, this sort runs without an emptiness check; it
            // only runs when there are two or more tiers.
            if (promotions.size > 1) {
                promotions.sortWith(
                    BuyQtyComparator()
                )
            }
        } else if (sheetNo.contains("MJ")) {
            // Same collection scheme as SZ and BF, but it reads mjGoods or mjPromotions and sorts
            // by reachVal.
            var mJPromotionGoodsList: MutableList<PromotionGoods>? = null
            if (sourceType == "1") {
                val origin =
                    PromotionGoodsCache.mjGoods[sourceNo]
                if (origin != null) {
                    mJPromotionGoodsList = ArrayList()
                    for (promotionGoods in origin) {
                        if (promotionGoods.sheetNo == sheetNo) {
                            mJPromotionGoodsList.add(promotionGoods)
                        }
                    }
                }
            } else {
                mJPromotionGoodsList = ArrayList()
                for (promotionGoods in PromotionCache.mjPromotions) {
                    if (promotionGoods.sheetNo == sheetNo) {
                        mJPromotionGoodsList.add(promotionGoods)
                    }
                }
            }
            if (!CollectionUtils.isEmptyList(mJPromotionGoodsList)) {
                promotions.addAll(mJPromotionGoodsList!!)
                if (promotions.size > 1) {
                    promotions.sortWith(
                        ReachValSortComparator()
                    )
                }
            }
        } else if (sheetNo.contains("MQ")) {
            // Same map-based collection as BG, but it reads mqGoods or mqById and sorts by buyQty.
            if (sourceType == "1") {
                val promotionMap =
                    PromotionGoodsCache.mqGoods[sourceNo]
                if (promotionMap != null) {
                    for ((_, value) in promotionMap) {
                        if (sheetNo == value.sheetNo) promotions.add(
                            value
                        )
                    }
                }
            } else {
                val promotionMap =
                    PromotionCache.mqById
                for ((_, value) in promotionMap) {
                    if (sheetNo == value.sheetNo) promotions.add(
                        value
                    )
                }
            }
            if (promotions.size > 1) {
                promotions.sortWith(
                    BuyQtySortComparator()
                )
            }
        }

        holder.f(R.id.v_promotionBottom, View.GONE)

        // Header content is filled only when at least one tier matched the sheet.
        if (CollectionUtils.isEmptyList(promotions)) {
            holder.f(R.id.ll_promotionTop, View.GONE)
        } else {
            holder.f(R.id.ll_promotionTop, View.VISIBLE)

            // Quantity measured against BG and MQ tiers: the sum of count over selected goods
            // only. For example, selected counts 2 and 3 plus an unselected 4 give 5.
            var groupPromotionTotalCount = 0.0
            for (goods in groupList[groupPos].goodsList) {
                groupPromotionTotalCount += if (goods.isSelected) goods.count else 0.0
            }

            // Amount measured against SZ, BF and MJ tiers: count × price over selected goods,
            // using goods.price. For example, a selected 2 × 30 plus an unselected 1 × 50 gives
            // 60.
            var totalReachVal = 0.0
            for (goods in groupList[groupPos].goodsList) {
                val price = if (goods.isSelected) NumberUtils.multiply(goods.count, goods.price) else 0.0
                totalReachVal += price
            }

            // Defaults to the last tier, which is the highest after the ascending sort. It is kept
            // when no tier is reached, and when only one tier exists, because the search loop is
            // then skipped.
            var nextPromotionGoods = promotions[promotions.size - 1]
            if (sheetNo.contains("SZ") || sheetNo.contains("BF") || sheetNo.contains("MJ")) {
                // 当前满足的档位的下一档
                var targetPromotionGoods: PromotionGoods? = null
                // Finds the reached tier i, where reachVal[i] ≤ total and the next tier's reachVal
                // is above total or there is no next tier. With tiers 100, 200 and 300 and a total
                // of 250, i is 1: the 200 tier becomes nextPromotionGoods and the 300 tier becomes
                // the target.
                if (promotions.size > 1) {
                    for (i in promotions.indices) {
                        val promotionGoods = promotions[i]
                        val nextPromotionGoodsCache =
                            if ((i + 1) < promotions.size) promotions[i + 1] else null
                        if (promotionGoods.reachVal <= totalReachVal && (nextPromotionGoodsCache == null || nextPromotionGoodsCache.reachVal > totalReachVal)) {
                            targetPromotionGoods = nextPromotionGoodsCache
                            nextPromotionGoods = promotionGoods
                        }
                    }
                }
                // There is no higher tier ahead. Against the 100/200/300 tiers, a total of 350
                // prints 已满足当前条件. A total of 50 reaches no tier, so the gap to the default 300
                // tier is printed as 再买250元满足当前条件.
                if (targetPromotionGoods == null) {
                    val nextLevel =
                        NumberUtils.formatDouble(nextPromotionGoods.reachVal - totalReachVal)
                    if (nextPromotionGoods.reachVal <= totalReachVal) {
                        holder.d(
                            R.id.tv_nextLevel,
                            "已满足当前条件"
                        )
                    } else {
                        holder.d(
                            R.id.tv_nextLevel,
                            "再买" + nextLevel + "元满足当前条件"
                        )
                    }
                } else {
                    // The gap to the next tier is shown together with that tier's explain; a total
                    // of 250 against a 300 target gives 50.
                    val nextLevel =
                        NumberUtils.formatDouble(targetPromotionGoods.reachVal - totalReachVal)
                    holder.d(
                        R.id.tv_nextLevel,
                        "已满足当前条件，再买" + nextLevel + "元可享受" + targetPromotionGoods.explain
                    )
                }
            } else if (sheetNo.contains("BG") || sheetNo.contains("MQ")) {
                // 当前满足的档位的下一档
                var targetPromotionGoods: PromotionGoods? = null
                // Same search on buyQty against the selected quantity. With tiers of 2 and 5 and a
                // quantity of 3, the 2 tier is reached, the target is 5, and the text asks for 2
                // more.
                if (promotions.size > 1) {
                    for (i in promotions.indices) {
                        val promotionGoods = promotions[i]
                        val nextLevelPromotionGoods =
                            if ((i + 1) < promotions.size) promotions[i + 1] else null
                        if (promotionGoods.buyQty <= groupPromotionTotalCount && (nextLevelPromotionGoods == null || nextLevelPromotionGoods.buyQty > groupPromotionTotalCount)) {
                            targetPromotionGoods = nextLevelPromotionGoods
                            nextPromotionGoods = promotionGoods
                        }
                    }
                }
                if (targetPromotionGoods == null) {
                    // toInt truncates the gap toward zero: a buyQty of 5 with a quantity of 2.5
                    // shows 2.
                    val nextLevelQty =
                        (nextPromotionGoods.buyQty - groupPromotionTotalCount).toInt()
                    if (nextPromotionGoods.buyQty <= groupPromotionTotalCount) {
                        holder.d(
                            R.id.tv_nextLevel,
                            "已满足当前条件"
                        )
                    } else {
                        holder.d(
                            R.id.tv_nextLevel,
                            "再买" + nextLevelQty + "个满足当前条件"
                        )
                    }
                } else {
                    val nextLevelQty =
                        (targetPromotionGoods.buyQty - groupPromotionTotalCount).toInt()
                    holder.d(
                        R.id.tv_nextLevel,
                        "已满足当前条件，再买" + nextLevelQty + "个可享受" + targetPromotionGoods.explain
                    )
                }
            }

            // The scope prefix comes from the filterType of the tier chosen above; any value
            // outside "0" to "3" gets the same prefix as "0".
            var borderType = when (nextPromotionGoods.filterType) {
                "0" -> {
                    "全场"
                }

                "1" -> {
                    "类别"
                }

                "2" -> {
                    "品牌"
                }

                "3" -> {
                    "商品"
                }

                else -> {
                    "全场"
                }
            }

            // The name suffix follows the same contains order as the collection step, and the MJ
            // and MQ sheets share one suffix.
            if (sheetNo.contains("SZ")) {
                holder.d(
                    R.id.tv_promotionName,
                    borderType + "首赠"
                )
            } else if (sheetNo.contains("BF")) {
                holder.d(
                    R.id.tv_promotionName,
                    borderType + "满赠"
                )
            } else if (sheetNo.contains("BG")) {
                holder.d(
                    R.id.tv_promotionName,
                    borderType + "买赠"
                )
            } else if (sheetNo.contains("MJ")) {
                holder.d(
                    R.id.tv_promotionName,
                    borderType + "满减"
                )
            } else if (sheetNo.contains("MQ")) {
                holder.d(
                    R.id.tv_promotionName,
                    borderType + "满减"
                )
            }

            // The explanation and end date also come from the tier chosen above, not necessarily
            // from the first tier.
            holder.d(R.id.tv_promotionExplain, nextPromotionGoods.explain)
            holder.d(
                R.id.tv_endDate,
                DateUtils.extractBeforeDot(nextPromotionGoods.endDate)
            )

            (holder.a(R.id.tv_poolGoods) as TextView)
                .setOnClickListener {
                    // For whole-store promotions there is no goods pool to filter. sourceType "1"
                    // opens the supplier page for sourceNo, and other types pass "to_goods"
                    // through EventBus.
                    if (nextPromotionGoods.filterType == "0") {
                        // Only a whole-store tier reaches this point. The supplier page receives
                        // sourceNo under the key supplierNo.
                        if (sourceType == "1") {
                            // 去供应商
                            val bundle = Bundle()
                            bundle.putString("supplierNo", sourceNo)
                            fragment.openActivity(
                                SupplierAct::class.java,
                                bundle
                            )
                        } else {
                            EventBus.getDefault()
                                .post("to_goods")
                        }
                    } else {
                        // Tiers with a narrower scope open GoodsPoolAct, passing the chosen tier
                        // serialized under promotionGoods together with sourceType and sourceNo.
                        val bundle = Bundle()
                        bundle.putSerializable("promotionGoods", nextPromotionGoods)
                        bundle.putString("sourceType", sourceType)
                        bundle.putString("sourceNo", sourceNo)
                        fragment.openActivity(
                            GoodsPoolAct::class.java,
                            bundle
                        )
                    }
                }
        }
    }

    /**
     * The footer shows only the divider, and the last group gets none.
     */
    override fun p0(holder: d.h.a.d.a, groupPos: Int) {
        holder.f(R.id.ll_promotionTop, View.GONE)
        if (groupPos == groupList.size - 1) {
            // 最后一个
            holder.f(R.id.v_promotionBottom, View.GONE)
        } else {
            // 非最后一个
            holder.f(R.id.v_promotionBottom, View.VISIBLE)
        }
    }

    /**
     * Binds one goods row and attaches the handlers for selection, quantity, promotion change,
     * detail and delete. Every handler closes over this goods and over the positions current at
     * bind time.
     */
    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPos: Int, childPos: Int) {
        // All listeners below change this same Goods instance, the one that the delete handler
        // also removes from the outer adapter's group.
        val goods = groupList[groupPos].goodsList[childPos]

        val rlSelect = holder.a(R.id.rl_select) as RelativeLayout
        holder.f(
            R.id.rl_select,
            View.VISIBLE
        )

        val ivSelect = holder.a(R.id.iv_select) as ImageView

        // The icon and tint follow goods.isSelected here, and the click handler repeats both after
        // toggling.
        if (goods.isSelected) {
            holder.c(R.id.iv_select, R.mipmap.check_on)
            ivSelect.setColorFilter(primaryColor)
        } else {
            holder.c(R.id.iv_select, R.mipmap.check_off)
            ivSelect.setColorFilter(grayColor)
        }

        // appNote is joined to itemName with no separator.
        holder.d(
            R.id.tv_itemName,
            goods.appNote + goods.itemName
        )

        holder.d(
            R.id.tv_unit,
            "/" + goods.unit
        )

        holder.d(
            R.id.tv_itemSize,
            goods.itemSize
        )

        holder.d(
            R.id.tv_price,
            goods.price.toString()
        )

        val ivPic = holder.a(R.id.iv_pic) as ImageView
        GoodsViewHelper.loadGoodsPic(
            fragment.rxActivity,
            ivPic,
            goods
        )

        val tvEnReturnGoods = holder.a(R.id.tv_enReturnGoods) as TextView
        GoodsViewHelper.setEnReturnGoodsVisibility(
            tvEnReturnGoods,
            goods
        )

        val tvIsProhibit = holder.a(R.id.tv_isProhibit) as TextView
        GoodsViewHelper.setProhibitVisibility(
            tvIsProhibit,
            goods
        )

        val tvStockType = holder.a(R.id.tv_stockType) as TextView
        GoodsViewHelper.setStockType(
            fragment.rxActivity, tvStockType, goods
        )

        val llProductionDate = holder.a(
            R.id.ll_productionDate
        ) as LinearLayout

        val tvProductionDate = holder.a(
            R.id.tv_productionDate
        ) as TextView
        GoodsViewHelper.setProductionDate(
            goods,
            llProductionDate,
            tvProductionDate
        )

        val tvStockQty = holder.a(
            R.id.tv_stockQty
        ) as TextView
        GoodsViewHelper.setStockQty(
            goods,
            tvStockQty
        )

        // 判断是否使用特价 显示金额及活动
        val tvPrice = holder.a(R.id.tv_price) as TextView
        val tvOldPrice = holder.a(R.id.tv_oldPrice) as TextView
        // 中划线
        tvOldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG


        // The old-price view starts hidden on every bind; only reward points or a bound item turn
        // it back on.
        tvOldPrice.visibility = View.GONE

        // 积分
        if (goods.rewardPoint > 0) {
            tvOldPrice.visibility = View.VISIBLE
            holder.f(
                R.id.tv_jf_bd,
                View.VISIBLE
            )
            holder.d(R.id.tv_jf_bd, "积分")
        }

        // For a bound item the label text ends as 组合促销 even when rewardPoint > 0, because this
        // block runs after the points block. The promotion labels are hidden, and PromotionHelper
        // is not consulted for the price.
        if (goods.isBind == "1") {
            // 显示组合促销标签🏷
            tvOldPrice.text = "¥" + goods.bdPsPrice
            tvOldPrice.visibility = View.VISIBLE
            holder.f(
                R.id.tv_jf_bd,
                View.VISIBLE
            )
            holder.d(R.id.tv_jf_bd, "组合促销")
            holder.f(
                R.id.tv_currentPromotion,
                View.GONE
            )
            holder.f(R.id.tv_changePromotion, View.GONE)
        } else if (goods.isBind != "1") {
            // tv_jf_bd gets View.GONE only when the item has neither reward points nor binding.
            if (goods.rewardPoint <= 0) holder.f(R.id.tv_jf_bd, View.GONE)

            // 显示限时促销标签🏷
            PromotionHelper.showPromotionLabel(
                goods, holder.a(R.id.tv_currentPromotion) as TextView,
                holder.a(R.id.tv_changePromotion) as TextView?
            )

            // 显示商品原价或促销价
            PromotionHelper.showPrice(goods, tvPrice, tvOldPrice)
        }

        var tvCount = holder.a(R.id.tv_count) as TextView

        // 购买数量
        tvCount.text = if (goods.measureFlag == "1") goods.count.toString()
        else {
            goods.count.toInt().toString()
        }

        // CartSelect rows mark deselected goods. Deselecting saves a row built from goods, and
        // reselecting deletes the rows matching itemNo, sourceNo and sourceType, so a later read
        // of CartSelect can restore unchecked items.
        rlSelect.setOnClickListener {
            goods.isSelected = !goods.isSelected
            if (goods.isSelected) {
                holder.c(R.id.iv_select, R.mipmap.check_on)
                ivSelect.setColorFilter(primaryColor)
                LitePal.deleteAll(
                    CartSelect::class.java,
                    "itemNo = ? and sourceNo = ? and sourceType = ?",
                    goods.itemNo,
                    goods.sourceNo,
                    goods.sourceType
                )
            } else {
                holder.c(R.id.iv_select, R.mipmap.check_off)
                ivSelect.setColorFilter(grayColor)
                val cartSelect = CartSelect()
                cartSelect.setValues(goods)
                cartSelect.save()
            }
            // 刷新组条目 重新执行上面逻辑
            n0(groupPos)

            // 刷新外部adapter
            fragment.cartAdapter!!.k0(groupIndex)
        }

        // Bound items (isBind "1") open BDGoodsDetailAct and others open GoodsDetailAct. In both
        // cases the serialized goods sits inside a Bundle passed as the extra named bundle.
        ivPic.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("goods", goods)
            if (goods.isBind == "1") {
                // 绑定组合商品详情
                val intent = Intent(
                    fragment.rxActivity,
                    BDGoodsDetailAct::class.java
                )
                intent.putExtra("bundle", bundle)
                fragment.rxActivity.startActivity(intent)
            } else {
                // 普通商品详情
                val intent = Intent(
                    fragment.rxActivity,
                    GoodsDetailAct::class.java
                )
                intent.putExtra("bundle", bundle)
                fragment.rxActivity.startActivity(intent)
            }
        }

        // 更换限时促销
        (holder.a(R.id.tv_changePromotion) as TextView).setOnClickListener {
            // Picking the promotion that is already current does nothing. Otherwise the new number
            // is stored, g0(groupIndex, 0) is called on the outer adapter, and the goods is
            // flagged as changed and saved through GoodsUtil.
            val changeCartPromotionPopup = ChangeCartPromotionPopup(
                fragment.rxActivity, object : ChangeCartPromotionPopup.PromotionSelectListener {
                    override fun onPromotionSelected(selectPromotionNo: String) {
                        if (goods.currentPromotionNo != selectPromotionNo) {
                            goods.currentPromotionNo = selectPromotionNo

                            fragment.cartAdapter!!.g0(groupIndex, 0)

                            // 修改订单商品视为改变
                            goods.change = true

                            // 保存商品
                            GoodsUtil.saveChangedGoods(goods)
                        }
                    }
                })
            changeCartPromotionPopup.showPopup(goods)
        }

        // 购物车 数量 +
        (holder.a(R.id.iv_plus) as ImageView).setOnClickListener {
            // The price is resolved before the count changes, so updateGoodsCount can tell whether
            // the step moved the item onto or off a promotion price.
            val oldPrice =
                PromotionHelper.resolvePrice(goods)

            // goods.count is read before increaseCount runs, so this compares the old count with
            // the value increaseCount returns. updateGoodsCount is skipped when they match, for
            // example when the count is already at a limit.
            if (goods.count != GoodsUtil.increaseCount(
                    goods
                )
            ) {
                // 如果数量改变了
                updateGoodsCount(
                    goods,
                    holder,
                    oldPrice,
                    groupPos,
                    childPos
                )
            }
        }

        // 购物车 数量 -
        (holder.a(R.id.iv_minus) as ImageView).setOnClickListener {
            val oldPrice =
                PromotionHelper.resolvePrice(goods)

            // Same old-count versus returned-count check as for plus, using decreaseCount.
            if (goods.count != GoodsUtil.decreaseCount(
                    goods
                )
            ) {
                // 如果数量改变了
                updateGoodsCount(
                    goods,
                    holder,
                    oldPrice,
                    groupPos,
                    childPos
                )
            }
        }

        // 手动输入购物车 数量
        // 购物车 数量
        tvCount.setOnClickListener(
            QuantityClickListener(
                goods,
                holder,
                groupPos,
                childPos
            )
        )

        // 删除购物车商品
        (holder.a(R.id.tv_delete) as TextView).setOnClickListener {
            // Delete flow: zero the count, delete through the presenter, and drop the goods from
            // both this group and the outer group. Each emptied group is then removed, innermost
            // first, and the fragment is told whether the cart is now empty.
            GoodsUtil.setCountWithLimits(goods, 0.0)

            // 删除该商品
            fragment.presenter.deleteGoods(goods)

            // 从促销组中移除
            groupList[groupPos].goodsList.remove(goods)

            // 从外部商品组删除
            val goodsGroup = fragment.cartAdapter!!.groupList[groupIndex]
            // This adapter's group and the outer adapter's group are separate lists, so the goods
            // has to be removed from both.
            goodsGroup.goodsList.remove(goods)

            h0(groupPos, childPos)

            // An emptied promotion group is removed from groupList before m0 and j are called with
            // its position. Otherwise l0 is called for that group.
            if (CollectionUtils.isEmptyList(groupList[groupPos].goodsList)) {
                groupList.removeAt(groupPos)
                m0(groupPos)

                j()
            } else {
                l0(groupPos)
            }

            // 再刷新外部商品组
            if (CollectionUtils.isEmptyList(goodsGroup.goodsList)) {
                // Removing the emptied outer group changes the order total: with 3 outer groups,
                // deleting the last goods of one makes the button read 共2单.
                fragment.cartAdapter!!.groupList.removeAt(groupIndex)
                // 删除外部商品组
                fragment.cartAdapter!!.m0(groupIndex)

                fragment.cartAdapter!!.j()

                val tvOrderCount = fragment.view!!.findViewById<Button>(ViewIds.btn_orderCount)

                tvOrderCount.text = "共" + (fragment.cartAdapter!!.groupList.size) + "单"

            } else {
                fragment.cartAdapter!!.k0(groupIndex)
            }

            // fragment.onHide is called only once no outer group remains.
            if (CollectionUtils.isEmptyList(fragment.cartAdapter!!.groupList)) {
                // 购物车变空了
                fragment.onHide()
            }

            // refreshMainAct runs after every delete, whichever groups were removed.
            fragment.refreshMainAct()
        }
    }

    /**
     * 刷新购买数量显示，价格变化时刷新条目并给出提示
     */
    fun updateGoodsCount(goods: Goods, holder: d.h.a.d.a, oldPrice: Double, groupPos: Int, childPos: Int) {
        // Shows the count with the same measureFlag rule as o0, since the caller has already
        // changed goods.count.
        holder.d(
            R.id.tv_count,
            if (goods.measureFlag == "1") goods.count.toString()
            else {
                goods.count.toInt().toString()
            }
        )
        // 计算价格
        val newPrice =
            PromotionHelper.resolvePrice(goods)

        // 如果价格改变了
        if (newPrice != oldPrice) {

            // 更新条目
            k(childPos)

            // 更新商品组
            l0(groupPos)

            // Only the branches for going over a limit fill toastMsg for the ConfirmDialog; the
            // texts for a restored price go to s.e. A move between prices that match none of the
            // three fields produces neither.
            var toastMsg = ""
            // Prices are compared as exact Doubles against the goods' own fields, so oldPrice has
            // to equal one of them exactly to select a branch.
            if (oldPrice == goods.msPromotionPrice) {
                // 原为秒杀价
                if (newPrice != goods.promotionPrice || !(goods.msLimitedQty > goods.limitedQty)) {
                    // Take msPromotionPrice 8, promotionPrice 9, msLimitedQty 2 and limitedQty 5.
                    // A move from 8 to 9 still takes this branch, because 2 > 5 is false, so the
                    // dialog text carries the limit 2.
                    toastMsg =
                        "购买数量超过了秒杀限购数量" + goods.msLimitedQty.toInt() + ",下单不再享受秒杀特价"
                } else {
                    s.e(
                        "该商品已恢复特价，限购数量" + goods.limitedQty.toInt()
                    )
                }
            } else if (oldPrice == goods.promotionPrice) {
                // 原为特价
                if (newPrice != goods.msPromotionPrice || !(goods.limitedQty > goods.msLimitedQty)) {
                    // The mirror case: leaving promotionPrice gives the limit text unless the new
                    // price is msPromotionPrice and limitedQty exceeds msLimitedQty.
                    toastMsg =
                        "购买数量超过了特价限购数量" + goods.limitedQty.toInt() + ",下单不再享受特价"
                } else {
                    s.e(
                        "该商品已恢复秒杀价，限购数量" + goods.msLimitedQty.toInt()
                    )
                }
            } else if (oldPrice == goods.price) {
                // From the plain price, only a move onto msPromotionPrice or promotionPrice gives
                // a text. msPromotionPrice is tested first, so it wins if both equal newPrice.
                if (newPrice == goods.msPromotionPrice) {
                    s.e(
                        "该商品已恢复秒杀价，限购数量" + goods.msLimitedQty.toInt()
                    )
                } else if (newPrice == goods.promotionPrice) {
                    s.e(
                        "该商品已恢复特价，限购数量" + goods.limitedQty.toInt()
                    )
                }
            }

            // 显示提示
            if (!StringUtil.isBlank(toastMsg)) {
                ConfirmDialog(fragment.rxActivity).showSimple(
                    toastMsg,
                    "我知道了",
                    true
                )
            }
        } else {
            // 刷新组条目 重新执行上面逻辑
            n0(groupPos)
        }
        // Both calls run whether or not the price changed, so the main activity and the outer
        // group are updated after every count change.
        fragment.refreshMainAct()

        // 刷新外部adapter
        fragment.cartAdapter!!.k0(groupIndex)
    }


    /**
     * 手动输入购买数量
     */
    inner class QuantityClickListener(
        private val goods: Goods,
        private val holder: d.h.a.d.a,
        private val groupPos: Int,
        private val childPos: Int,

    ) : View.OnClickListener {
        /**
         * Opens an input popup prefilled with the current count, formatted with the same
         * measureFlag rule as the row.
         */
        override fun onClick(v: View) {
            val inputCount = InputPopup(
                fragment.rxActivity,
                QuantityInputCallback()
            )
            // The second argument is 2 for goods with measureFlag "1" and 1 for all others.
            inputCount.show(
                "请输入购买数量",
                if (goods.measureFlag == "1") 2 else 1,
                if (goods.measureFlag == "1") goods.count.toString()
                else {
                    goods.count.toInt().toString()
                }
            )
        }

        inner class QuantityInputCallback : InputPopup.InputCallback {
            /**
             * Applies typed input through the same old-count versus returned-count check as the
             * plus and minus buttons.
             */
            override fun onInput(s: String, type: Int) {
                val oldPrice =
                    PromotionHelper.resolvePrice(goods)
                // The parsed value is passed to setCountWithLimits, whose return value is what the
                // comparison below checks.
                val inputCount = NumberUtils.parseScaledDouble(s)

                if (goods.count != GoodsUtil.setCountWithLimits(
                        goods,
                        inputCount
                    )
                ) {
                    // 如果数量改变了
                    updateGoodsCount(
                        goods,
                        holder,
                        oldPrice,
                        groupPos,
                        childPos
                    )
                }
            }
        }
    }

    /**
     * Orders PromotionGoods ascending by buyQty; the casts throw if an element is not a
     * PromotionGoods.
     */
    class BuyQtySortComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as PromotionGoods).buyQty,
                (o2 as PromotionGoods).buyQty
            )
        }

    }

    /**
     * Orders PromotionGoods ascending by reachVal; used for MJ tiers.
     */
    class ReachValSortComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as PromotionGoods).reachVal,
                (o2 as PromotionGoods).reachVal
            )
        }

    }

    /**
     * Same ascending buyQty order as BuyQtySortComparator; used for BG tiers.
     */
    class BuyQtyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as PromotionGoods).buyQty,
                (o2 as PromotionGoods).buyQty
            )
        }

    }

    /**
     * Ascending reachVal order; used for BF tiers.
     */
    class ReachValOrderComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as PromotionGoods).reachVal,
                (o2 as PromotionGoods).reachVal
            )
        }

    }

    /**
     * Ascending reachVal order; used for SZ tiers.
     */
    class ReachValComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as PromotionGoods).reachVal,
                (o2 as PromotionGoods).reachVal
            )
        }

    }
}
