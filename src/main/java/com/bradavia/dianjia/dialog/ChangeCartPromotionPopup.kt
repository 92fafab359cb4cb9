/*
 * Shows a bottom popup for one cart item that lists the promotions that item qualifies for and
 * lets the user choose one. showPopup takes the item's current promotion sheet number as the
 * starting choice, resolves two theme colors, and builds a fresh inner popup view for the goods.
 * That view fills the goods header, collects PromotionGoods entries into a list and binds them to
 * a RecyclerView. Row taps overwrite the shared selectedSheetNo, which each row bind compares
 * against to pick its styling. The confirm button hands the latest selectedSheetNo to the
 * PromotionSelectListener.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.CollectionUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import d.n.b.e_2

/**
 * Holds the selection state and colors shared with the inner popup; in this class the listener is
 * called only from the confirm button.
 */
class ChangeCartPromotionPopup(val activity: RxAppCompatActivity, val iSelectPromotion: PromotionSelectListener) {

    /**
     * Sheet number of the chosen promotion; empty until showPopup runs, reset from the goods on
     * each call, then changed by row taps.
     */
    var selectedSheetNo = ""

    /**
     * Explanation text colors for selected and unselected rows; they stay 0 until showPopup
     * resolves them, and that happens before the popup view is created.
     */
    private var selectedTextColor = 0
    private var normalTextColor = 0

    fun showPopup(goods: Goods) {
        // Because the selection starts from currentPromotionNo, the row with an equal sheetNo is
        // highlighted on first display; if no row matches, none is highlighted.
        selectedSheetNo = goods.currentPromotionNo

        val tvPrice = TypedValue()
        // With resolveRefs set to true, resourceId holds the color resource the attribute points
        // to, which getColor turns into a color int.
        activity.theme.resolveAttribute(R.attr.baseTheme, tvPrice, true)
        selectedTextColor = ContextCompat.getColor(activity, tvPrice.resourceId)
        val tvNormal = TypedValue()
        activity.theme.resolveAttribute(R.attr.tvSSS, tvNormal, true)
        normalTextColor = ContextCompat.getColor(activity, tvNormal.resourceId)

        val builder = e_2.a(activity)
        // A new view is built on every call, so the promotion list is always rebuilt from the
        // goods passed in.
        val popupView: BasePopupView = MyBottomPopupView(goods)
        builder.e(popupView)
        popupView.L()
    }

    /**
     * Inner class so it can read activity, iSelectPromotion, selectedSheetNo and the two colors of
     * the enclosing instance.
     */
    inner class MyBottomPopupView(var goods: Goods) : BottomPopupView(activity) {

        @SuppressLint("SetTextI18n")
        override fun G() {
            setGoodsView()
            setPromotionList()

            findViewById<Button>(R.id.btn_sure).setOnClickListener {
                u()
                // Sends whatever selectedSheetNo holds when the button is pressed, so confirming
                // without tapping a row returns the starting promotion.
                iSelectPromotion.onPromotionSelected(selectedSheetNo)
            }
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_newcart_chante_promotion
        }

        /**
         * Truncates 70% of the helper's value to an Int; for example, 2000 gives 1400.
         */
        override fun getMaxHeight(): Int {
            return (d.n.b.j.e_2.q(context) * 0.7f).toInt()
        }


        @SuppressLint("SetTextI18n")
        fun setGoodsView() {
            findViewById<TextView>(R.id.tv_itemName).text = goods.appNote + goods.itemName
            // The unit is prefixed with a slash, so a unit of "box" shows as "/box".
            findViewById<TextView>(R.id.tv_unit).text = "/" + goods.unit
            findViewById<TextView>(R.id.tv_itemSize).text = goods.itemSize
            findViewById<TextView>(R.id.tv_price).text = goods.price.toString()
            GoodsViewHelper.loadGoodsPic(activity, findViewById(R.id.iv_pic), goods)
            GoodsViewHelper.setEnReturnGoodsVisibility(findViewById(R.id.tv_enReturnGoods), goods)
            GoodsViewHelper.setProhibitVisibility(findViewById(R.id.tv_isProhibit), goods)
            GoodsViewHelper.setStockType(activity, findViewById(R.id.tv_stockType), goods)
            GoodsViewHelper.setProductionDate(goods, findViewById(R.id.ll_productionDate), findViewById(R.id.tv_productionDate))
            GoodsViewHelper.setStockQty(goods, findViewById(R.id.tv_stockQty))

            val tv_oldPrice = findViewById<TextView>(R.id.tv_oldPrice)
            // The strike-through is set once; the next line hides the old price by default, and
            // only the branches below make it visible again.
            tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            findViewById<TextView>(R.id.tv_oldPrice).visibility = View.GONE
            // The points branch runs before the bind check, so a bound item with points ends up
            // with the combination label text and bdPsPrice as its old price.
            if (goods.rewardPoint > 0) {
                findViewById<TextView>(R.id.tv_oldPrice).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_jf_bd).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_jf_bd).text = "积分"
            }
            if (goods.isBind == "1") {
                findViewById<TextView>(R.id.tv_oldPrice).text = "¥" + goods.bdPsPrice
                findViewById<TextView>(R.id.tv_oldPrice).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_jf_bd).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_jf_bd).text = "组合促销"
                findViewById<TextView>(R.id.tv_currentPromotion).visibility = View.GONE
            } else if (goods.isBind != "1") {
                // Non-bound goods hide the tag only when there are no points, so the points tag
                // set above survives; price and promotion label then come from PromotionHelper.
                if (goods.rewardPoint <= 0) findViewById<TextView>(R.id.tv_jf_bd).visibility = View.GONE
                PromotionHelper.showPromotionLabel(goods, findViewById(R.id.tv_currentPromotion))
                PromotionHelper.showPrice(goods, findViewById(R.id.tv_price), findViewById(R.id.tv_oldPrice))
            }
        }

        fun setPromotionList() {
            // The order of the adds below fixes the row order: the four single-valued promotions
            // first, then the list-valued ones.
            val promotionGoods = ArrayList<PromotionGoods>()
            // A single-valued promotion is added only when it is non-null.
            goods.msPromotionGoods?.let { promotionGoods.add(it) }
            goods.fsPromotionGoods?.let { promotionGoods.add(it) }
            goods.sdPromotionGoods?.let { promotionGoods.add(it) }
            goods.zkPromotionGoods?.let { promotionGoods.add(it) }
            // Each list-valued field adds at most one entry, chosen by first(), and only when the list
            // is non-empty.
            if (!CollectionUtils.isEmptyList(goods.szPromotionGoods)) {//首赠
                promotionGoods.add(goods.szPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.bfPromotionGoods)) {//满赠
                promotionGoods.add(goods.bfPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.bgPromotionGoods)) {
                promotionGoods.add(goods.bgPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.mjPromotionGoods)) {//满减优惠
                promotionGoods.add(goods.mjPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.mqPromotionGoods)) {//满减优惠
                promotionGoods.add(goods.mqPromotionGoods.first())
            }

            // The a-prefixed lists follow the same first-entry rule, so they can add a second gift
            // or reduction row next to the unprefixed ones.
            if (!CollectionUtils.isEmptyList(goods.aszPromotionGoods)) {//首赠
                promotionGoods.add(goods.aszPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.abfPromotionGoods)) {//满赠
                promotionGoods.add(goods.abfPromotionGoods.first())
            }
            if (!CollectionUtils.isEmptyList(goods.amjPromotionGoods)) {//满减优惠
                promotionGoods.add(goods.amjPromotionGoods.first())
            }

            val rcvPromotion = findViewById<RecyclerView>(R.id.rcv_promotion)
            RecyclerViewHelper.setBaseVertical(activity, rcvPromotion)
            RecyclerViewHelper.setItemDecoration(rcvPromotion, 10, 10, 0, 0)
            val adapter = object : d.e.a.a.a.b<PromotionGoods, BaseViewHolder>(R.layout.item_newcart_change_promotion, promotionGoods) {
                // Picks how a row renders by checking sheetNo for each code in turn, so the first
                // matching code wins; a sheetNo that contains none of the codes leaves both texts
                // untouched by this chain.
                override fun K(holder: BaseViewHolder, item: PromotionGoods) {
                    if (item.sheetNo.contains("MS")) {
                        holder.setText(R.id.tv_promotionName, "限时秒杀")
                        // Shows the remaining quantity as buyQty minus orderQty; for example,
                        // buyQty 10 and orderQty 3 shows 7.
                        holder.setText(R.id.tv_promotionExplain, "秒杀价¥" + item.price + ",限购数量" + (item.buyQty - item.orderQty))
                    } else if (item.sheetNo.contains("FS")) {
                        holder.setText(R.id.tv_promotionName, "首单特价")
                        holder.setText(R.id.tv_promotionExplain, "特价¥" + item.price + ",限购数量" + item.limitedQty)
                    } else if (item.sheetNo.contains("SD")) {
                        holder.setText(R.id.tv_promotionName, "特价限购")
                        holder.setText(R.id.tv_promotionExplain, "特价¥" + item.price + ",限购数量" + item.limitedQty)
                    } else if (item.sheetNo.contains("ZK")) {
                        holder.setText(R.id.tv_promotionName, "限时折扣")
                        // The discount comes from goods.zkPromotionGoods, not from item, and is
                        // asserted non-null; a discount of 0.8 times 10 prints as 8.0 before the
                        // suffix.
                        holder.setText(R.id.tv_promotionExplain, (goods.zkPromotionGoods!!.discount * 10).toString() + "折优惠")
                    } else if (item.sheetNo.contains("SZ")) {
                        // filterType "1", "2" and "3" select the category, brand and product
                        // wording; any other value, including null, falls to the store-wide
                        // wording.
                        when (item.filterType) {
                            "1" -> holder.setText(R.id.tv_promotionName, "类别首赠")
                            "2" -> holder.setText(R.id.tv_promotionName, "品牌首赠")
                            "3" -> holder.setText(R.id.tv_promotionName, "商品首赠")
                            else -> holder.setText(R.id.tv_promotionName, "全场首赠")
                        }
                        // A non-blank explain from the data replaces the wording generated from
                        // filterType.
                        if (StringUtil.isBlank(item.explain)) {
                            when (item.filterType) {
                                "1" -> holder.setText(R.id.tv_promotionExplain, "首次购买此类别商品可获得赠品")
                                "2" -> holder.setText(R.id.tv_promotionExplain, "首次购买此品牌商品可获得赠品")
                                "3" -> holder.setText(R.id.tv_promotionExplain, "首次购买指定商品可获得赠品")
                                else -> holder.setText(R.id.tv_promotionExplain, "首次购买可获得赠品")
                            }
                        } else {
                            holder.setText(R.id.tv_promotionExplain, item.explain)
                        }
                    } else if (item.sheetNo.contains("BF")) {
                        when (item.filterType) {
                            "1" -> holder.setText(R.id.tv_promotionName, "类别满赠")
                            "2" -> holder.setText(R.id.tv_promotionName, "品牌满赠")
                            "3" -> holder.setText(R.id.tv_promotionName, "商品满赠")
                            else -> holder.setText(R.id.tv_promotionName, "全场满赠")
                        }

                        if (StringUtil.isBlank(item.explain)) {
                            when (item.filterType) {
                                "1" -> holder.setText(R.id.tv_promotionExplain, "购买此类别商品可获得赠品")
                                "2" -> holder.setText(R.id.tv_promotionExplain, "购买此品牌商品可获得赠品")
                                "3" -> holder.setText(R.id.tv_promotionExplain, "购买指定商品可获得赠品")
                                else -> holder.setText(R.id.tv_promotionExplain, "购买可获得赠品")
                            }
                        } else {
                            holder.setText(R.id.tv_promotionExplain, item.explain)
                        }
                    } else if (item.sheetNo.contains("BG")) {
                        // BG rows use their own names but the same generated explanations as BF
                        // rows.
                        when (item.filterType) {
                            "1" -> holder.setText(R.id.tv_promotionName, "类别买赠")
                            "2" -> holder.setText(R.id.tv_promotionName, "品牌买赠")
                            "3" -> holder.setText(R.id.tv_promotionName, "商品买赠")
                            else -> holder.setText(R.id.tv_promotionName, "全场买赠")
                        }
                        if (StringUtil.isBlank(item.explain)) {
                            when (item.filterType) {
                                "1" -> holder.setText(R.id.tv_promotionExplain, "购买此类别商品可获得赠品")
                                "2" -> holder.setText(R.id.tv_promotionExplain, "购买此品牌商品可获得赠品")
                                "3" -> holder.setText(R.id.tv_promotionExplain, "购买指定商品可获得赠品")
                                else -> holder.setText(R.id.tv_promotionExplain, "购买可获得赠品")
                            }
                        } else {
                            holder.setText(R.id.tv_promotionExplain, item.explain)
                        }
                    } else if (item.sheetNo.contains("MJ") || item.sheetNo.contains("MQ")) {
                        when (item.filterType) {
                            "1" -> holder.setText(R.id.tv_promotionName, "类别满减")
                            "2" -> holder.setText(R.id.tv_promotionName, "品牌满减")
                            "3" -> holder.setText(R.id.tv_promotionName, "商品满减")
                            else -> holder.setText(R.id.tv_promotionName, "全场满减")
                        }
                        if (StringUtil.isBlank(item.explain)) {
                            when (item.filterType) {
                                "1" -> holder.setText(R.id.tv_promotionExplain, "购买此类别商品可享受金额满减优惠")
                                "2" -> holder.setText(R.id.tv_promotionExplain, "购买此品牌商品可享受金额满减优惠")
                                "3" -> holder.setText(R.id.tv_promotionExplain, "购买指定商品可享受金额满减优惠")
                                else -> holder.setText(R.id.tv_promotionExplain, "购买可享受金额满减优惠")
                            }
                        } else {
                            holder.setText(R.id.tv_promotionExplain, item.explain)
                        }
                    }
                    // The highlight is decided again on every bind, so a row's style follows the
                    // current selectedSheetNo whenever it is rebound.
                    if (selectedSheetNo == item.sheetNo) {
                        holder.setBackgroundResource(R.id.ll_item, R.drawable.bg_select_theme_round_5)
                        holder.setTextColor(R.id.tv_promotionExplain, selectedTextColor)
                    } else {
                        holder.setBackgroundResource(R.id.ll_item, R.drawable.bg_gray_round_5)
                        holder.setTextColor(R.id.tv_promotionExplain, normalTextColor)
                    }
                    holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                        // A tap only changes the shared field; the listener hears about it only
                        // when the confirm button is pressed.
                        selectedSheetNo = item.sheetNo
                        j()
                    }
                }
            }
            findViewById<RecyclerView>(R.id.rcv_promotion).adapter = adapter

        }
    }

    /**
     * Receives the sheet number chosen in the popup, passed in from the confirm button.
     */
    interface PromotionSelectListener {
        fun onPromotionSelected(sheetNo: String)
    }

}
