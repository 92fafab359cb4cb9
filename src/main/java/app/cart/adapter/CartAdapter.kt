/*
 * Binds a two-level cart list, where each GoodsGroup gives a header, one row per Goods and a
 * footer, using views from the cart layouts and CartFragment's activity. Row and footer clicks
 * change groupList and its Goods in place: selection, count and deletion. Unchecked goods are also
 * kept as CartSelect rows through LitePal, and each change is followed by inherited base-class
 * calls and fragment.updateMainCart. Count changes go through updateGoodsCount, which compares the
 * resolved price before and after the change to decide whether to show a tip. Footers total the
 * selected goods and hide payment outside the ordering window set in AppState.commonSetting;
 * settleGroup then packs the selected and recommended goods into a Bundle for PayAct.
 */
package app.cart.adapter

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

import app.ViewIds
import app.config.AppState
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionHelper
import app.popup.ConfirmDialog
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import app.util.StringUtil

import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct

import d.f.a.a.c.s

import org.greenrobot.eventbus.EventBus

import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Holds groupList by reference, and the click handlers below remove entries from it and edit its
 * Goods directly, so anything else holding the same list sees those changes.
 */
class CartAdapter(val fragment: CartFragment, var groupList: MutableList<GoodsGroup>) : d.h.a.c.a(fragment.rxActivity) {

    /**
     * Tints for the check icons: themeColor when a row or group is selected, grayColor when it is
     * not. Both are resolved once, in init.
     */
    val themeColor: Int
    val grayColor: Int

    init {
        // resolveAttribute with resolveRefs true follows the theme attribute to a resourceId, so
        // baseTheme and gray_bf must point at color resources for getColor to succeed.
        var typedValue = TypedValue()
        fragment.rxActivity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        themeColor = ContextCompat.getColor(fragment.rxActivity, typedValue.resourceId)
        // A fresh TypedValue keeps the gray_bf lookup from reading anything left over from the
        // baseTheme lookup.
        typedValue = TypedValue()
        fragment.rxActivity.theme.resolveAttribute(R.attr.gray_bf, typedValue, true)
        grayColor = ContextCompat.getColor(fragment.rxActivity, typedValue.resourceId)
    }

    /**
     * Returns the number of goods in the group, which is 0 for a group whose goodsList is empty.
     */
    override fun N(groupPosition: Int): Int {
        return groupList[groupPosition].goodsList.size
    }

    /**
     * Inflated with attachToRoot false, so the returned view is not yet added to parent.
     */
    override fun O(parent: ViewGroup): View {
        return LayoutInflater.from(f).inflate(R.layout.layout_empty, parent, false)
    }

    /**
     * Every viewType gets the same row layout, and T and P below likewise return a single header
     * and footer layout.
     */
    override fun K(viewType: Int): Int {
        return R.layout.item_goods_cart
    }

    /**
     * Returns true for every group position; c0 below does the same.
     */
    override fun b0(groupPosition: Int): Boolean {
        return true
    }

    override fun c0(groupPosition: Int): Boolean {
        return true
    }

    override fun T(viewType: Int): Int {
        return R.layout.item_cart_group_header
    }

    override fun P(viewType: Int): Int {
        return R.layout.item_cart_group_footer
    }

    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        // The group, the goods item and both positions are captured as they stand at bind time,
        // and every click handler set up below uses those captured values.
        val group = this.groupList[groupPosition]
        val goodsItem = group.goodsList[childPosition]
        val selectView = holder.a(R.id.rl_select) as RelativeLayout
        holder.f(R.id.rl_select, 0)
        val selectIv = holder.a(R.id.iv_select) as ImageView
        // The check icon and its tint follow goodsItem.isSelected, the same state the click
        // handler below toggles.
        if (goodsItem.isSelected) {
            holder.c(R.id.iv_select, R.mipmap.check_on)
            selectIv.setColorFilter(this.themeColor)
        } else {
            holder.c(R.id.iv_select, R.mipmap.check_off)
            selectIv.setColorFilter(this.grayColor)
        }

        // The serial number is 1-based, so childPosition 0 shows "1".
        holder.d(R.id.tv_serialNo, (childPosition + 1).toString() + "")
        // appNote is placed directly before itemName with no separator.
        holder.d(R.id.tv_itemName, goodsItem.appNote + goodsItem.itemName)
        holder.d(R.id.tv_unit, "/" + goodsItem.unit)
        holder.d(R.id.tv_itemSize, goodsItem.itemSize)
        holder.d(R.id.tv_price, goodsItem.price.toString())

        val goodsImageView = holder.a(R.id.iv_pic) as ImageView
        val context = this.fragment.rxActivity
        GoodsViewHelper.loadGoodsPic(context, goodsImageView, goodsItem)
        val view2 = holder.a(R.id.tv_enReturnGoods) as TextView
        GoodsViewHelper.setEnReturnGoodsVisibility(view2, goodsItem)
        val view3 = holder.a(R.id.tv_isProhibit) as TextView
        GoodsViewHelper.setProhibitVisibility(view3, goodsItem)

        GoodsViewHelper.setStockType(this.fragment.rxActivity, holder.a(R.id.tv_stockType) as TextView, goodsItem)
        val goodsItemView = holder.a(R.id.ll_productionDate) as LinearLayout
        GoodsViewHelper.setProductionDate(goodsItem, goodsItemView, holder.a(R.id.tv_productionDate) as TextView)
        GoodsViewHelper.setStockQty(goodsItem, holder.a(R.id.tv_stockQty) as TextView)
        val promotionPriceView = holder.a(R.id.tv_price) as TextView
        val priceView = holder.a(R.id.tv_oldPrice) as TextView
        // Assigning flags replaces any existing paint flags with strike-through plus anti-alias.
        // The old price then stays hidden unless one of the branches below shows it.
        priceView.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // The old price, the top-right label and tv_ms are all set to GONE first, so only the
        // branch taken below can turn them back on.
        priceView.visibility = View.GONE
        holder.f(R.id.tv_imgTopRight, View.GONE)
        holder.f(R.id.tv_ms, View.GONE)
        // Goods with isBind "1" show bdPsPrice as the struck-through old price, along with a fixed
        // label. For them the promotion block is hidden and PromotionHelper is skipped.
        if (goodsItem.isBind == "1") {
            priceView.text = "¥" + goodsItem.bdPsPrice
            priceView.visibility = View.VISIBLE
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, "组合促销")
            holder.f(R.id.ll_promotion, View.GONE)
        } else {
            PromotionHelper.bindPromotionVisibility(holder, goodsItem)
            PromotionHelper.updatePriceViews(goodsItem, promotionPriceView, priceView)
        }
        val countView = holder.a(R.id.tv_count) as TextView
        // When measureFlag is "1" the count keeps its decimals, so 1.5 shows "1.5". Otherwise
        // toInt truncates it, so 2.0 shows "2" and 1.5 shows "1".
        countView.text = if (goodsItem.measureFlag == "1") goodsItem.count.toString() else goodsItem.count.toInt().toString()

        // Selecting deletes every CartSelect row that matches itemNo, sourceNo and sourceType,
        // including any duplicates. Unselecting saves a new row copied from the goods.
        selectView.setOnClickListener {
            goodsItem.isSelected = !goodsItem.isSelected
            // CartSelect records the goods the user has unchecked
            if (goodsItem.isSelected) {
                holder.c(R.id.iv_select, R.mipmap.check_on)
                selectIv.setColorFilter(this.themeColor)
                LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goodsItem.itemNo, goodsItem.sourceNo, goodsItem.sourceType)
            } else {
                holder.c(R.id.iv_select, R.mipmap.check_off)
                selectIv.setColorFilter(this.grayColor)
                val cartSelect = CartSelect()
                cartSelect.setValues(goodsItem)
                cartSelect.save()
            }
            this.k0(groupPosition)
        }
        // Passes the goods as "goods" inside a Bundle stored under the extra "bundle". Goods with
        // isBind "1" open BDGoodsDetailAct and all others open GoodsDetailAct.
        goodsImageView.setOnClickListener {
            val goodsBundle = Bundle()
            goodsBundle.putSerializable("goods", goodsItem)
            if (goodsItem.isBind == "1") {
                val intent = Intent(this.fragment.rxActivity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", goodsBundle)
                this.fragment.rxActivity.startActivity(intent)
            } else {
                val intent = Intent(this.fragment.rxActivity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", goodsBundle)
                this.fragment.rxActivity.startActivity(intent)
            }
        }
        val plusView = holder.a(R.id.iv_plus) as ImageView
        plusView.setOnClickListener {
            // The price is read before the count changes so that updateGoodsCount can compare it
            // with the new one. Kotlin evaluates the left operand first, so goodsItem.count is the
            // value from before increaseCount runs, and the update happens only when the returned
            // value differs from it.
            val oldPrice = PromotionHelper.resolvePrice(goodsItem)
            if (goodsItem.count != GoodsUtil.increaseCount(goodsItem)) {
                updateGoodsCount(goodsItem, holder, oldPrice, groupPosition, childPosition)
            }
        }
        val minusView = holder.a(R.id.iv_minus) as ImageView
        minusView.setOnClickListener {
            // Same pattern as plus: take oldPrice first, then update only when decreaseCount
            // returns something other than the previous count.
            val oldPrice = PromotionHelper.resolvePrice(goodsItem)
            if (goodsItem.count != GoodsUtil.decreaseCount(goodsItem)) {
                updateGoodsCount(goodsItem, holder, oldPrice, groupPosition, childPosition)
            }
        }

        // Tapping the count opens a typed-input popup instead of stepping the count.
        countView.setOnClickListener(QuantityClickListener(this, goodsItem, holder, groupPosition, childPosition))
        (holder.a(R.id.tv_delete) as TextView).setOnClickListener {
            // The count is set to 0 through setCountWithLimits before presenter.deleteGoods
            // receives the goods.
            GoodsUtil.setCountWithLimits(goodsItem, 0.0)
            this.fragment.presenter.deleteGoods(goodsItem)
            group.goodsList.remove(goodsItem)
            this.fragment.adapter!!.groupList[groupPosition].goodsList.remove(goodsItem)
            this.h0(groupPosition, childPosition)
            // Removing the only goods of a group leaves goodsList empty, so the whole group is
            // removed and btn_orderCount is rewritten with the remaining group count, for example
            // two groups left gives the text with 2.
            if (CollectionUtils.isEmptyList(group.goodsList)) {
                groupList.removeAt(groupPosition)
                this.m0(groupPosition)
                this.j()
                val btn_orderCount = this.fragment.requireView().findViewById<Button>(ViewIds.btn_orderCount)
                btn_orderCount.text = "共${groupList.size}单"
            } else {
                this.l0(groupPosition)
            }
            this.k0(groupPosition)
            this.fragment.updateMainCart()
            // When the last group has gone, the fragment shows its empty state.
            if (CollectionUtils.isEmptyList(this.fragment.adapter!!.groupList)) {
                this.fragment.showEmpty()
            }
        }
    }

    /**
     * Carries the goods, the holder and the positions of one row, so the popup's callback can run
     * updateGoodsCount on that same row.
     */
    class QuantityClickListener : View.OnClickListener {
        private val adapter: CartAdapter
        private val goods: Goods
        private val groupPosition: Int
        private val holder: d.h.a.d.a
        private val childPosition: Int

        constructor(
            adapter: CartAdapter,
            goods: Goods,
            holder: d.h.a.d.a,
            groupPosition: Int,
            childPosition: Int
        ) {
            this.adapter = adapter
            this.goods = goods
            this.holder = holder
            this.groupPosition = groupPosition
            this.childPosition = childPosition
        }

        /**
         * The prefilled text uses the same measureFlag rule as the row, and 2 or 1 is passed
         * according to that same flag.
         */
        override fun onClick(layout: View) {
            val quantityCallback = QuantityInputListener(this)
            InputPopup(this.adapter.fragment.rxActivity, quantityCallback).show(
                "请输入购买数量", if (this.goods.measureFlag == "1") 2 else 1,
                if (this.goods.measureFlag == "1") this.goods.count.toString() else this.goods.count.toInt().toString()
            )
        }

        /**
         * A nested class, not an inner one, so it reaches the row data only through the
         * clickListener it is given.
         */
        class QuantityInputListener(val clickListener: QuantityClickListener) : InputPopup.InputCallback {
            override fun onInput(inputContent: String, inputPos: Int) {
                val oldPrice = PromotionHelper.resolvePrice(clickListener.goods)
                // The typed text is parsed with NumberUtils, and setCountWithLimits decides the
                // stored count. The row is updated only when that count differs from the previous
                // value.
                val inputCount = NumberUtils.parseScaledDouble(inputContent)
                if (clickListener.goods.count != GoodsUtil.setCountWithLimits(clickListener.goods, inputCount)) {
                    clickListener.adapter.updateGoodsCount(
                        clickListener.goods, clickListener.holder, oldPrice, clickListener.groupPosition, clickListener.childPosition
                    )
                }
            }
        }
    }

    /**
     * Shared by plus, minus and typed input once the count has changed. It rewrites the count
     * text, then compares oldPrice with the newly resolved price using exact double equality. For
     * example, with msPromotionPrice 5, promotionPrice 6 and price 8: if the price moves from 5 to
     * 8, strOfTip is set and a ConfirmDialog appears. If it moves from 5 to 6 while msLimitedQty
     * 10 is greater than limitedQty 5, s.e is called instead and no dialog is shown.
     */
    fun updateGoodsCount(goodsItem: Goods, holder: d.h.a.d.a, oldPrice: Double, groupPosition: Int, childPosition: Int) {
        holder.d(R.id.tv_count, if (goodsItem.measureFlag == "1") goodsItem.count.toString() else goodsItem.count.toInt().toString())
        val price = PromotionHelper.resolvePrice(goodsItem)
        // When the resolved price is unchanged, only k0 and updateMainCart run after the count
        // text is rewritten.
        if (oldPrice != price) {
            this.k(childPosition)
            this.l0(groupPosition)
            // Stays empty on every branch that calls s.e, and an empty value means no dialog is
            // shown.
            var strOfTip = ""
            if (oldPrice == goodsItem.msPromotionPrice) {
                if (price == goodsItem.promotionPrice && goodsItem.msLimitedQty > goodsItem.limitedQty) {
                    s.e("该商品已恢复特价，限购数量" + goodsItem.limitedQty.toInt() + "")
                } else {
                    strOfTip = "购买数量超过了秒杀限购数量" + goodsItem.msLimitedQty.toInt() + ",下单不再享受秒杀特价"
                }
            } else if (oldPrice == goodsItem.promotionPrice) {
                if (price == goodsItem.msPromotionPrice && goodsItem.limitedQty > goodsItem.msLimitedQty) {
                    s.e("该商品已恢复秒杀价，限购数量" + goodsItem.msLimitedQty.toInt() + "")
                } else {
                    strOfTip = "购买数量超过了特价限购数量" + goodsItem.limitedQty.toInt() + ",下单不再享受特价"
                }
            } else if (oldPrice == goodsItem.price) {
                if (price == goodsItem.msPromotionPrice) {
                    s.e("该商品已恢复秒杀价，限购数量" + goodsItem.msLimitedQty.toInt() + "")
                } else if (price == goodsItem.promotionPrice) {
                    s.e("该商品已恢复特价，限购数量" + goodsItem.limitedQty.toInt() + "")
                }
            }
            if (!StringUtil.isBlank(strOfTip)) {
                ConfirmDialog(this.fragment.rxActivity).showSimple(strOfTip, "我知道了", true)
            }
        }
        this.k0(groupPosition)
        this.fragment.updateMainCart()
    }

    /**
     * Returns the group count, which is 0 when groupList is empty.
     */
    override fun R(): Int {
        return groupList.size
    }

    @SuppressLint("SetTextI18n")
    override fun p0(holder: d.h.a.d.a, groupPosition: Int) {
        val supplierGoods = this.groupList[groupPosition]
        // Only the last group hides v_line.
        if (groupPosition == (this.groupList.size - 1)) {
            holder.f(R.id.v_line, View.GONE)
        } else {
            holder.f(R.id.v_line, View.VISIBLE)
        }
        // Each selected goods adds currentPrice times count when currentPrice differs from price,
        // or price times count otherwise. Each product is scaled by NumberUtils before it is
        // summed, for example 2.5 × 3 gives 7.5. This loop also writes currentPrice back onto
        // every selected goods.
        var totalPrice = 0.0
        for (goods in supplierGoods.goodsList) {
            val groupAmt = if (goods.isSelected) {
                goods.currentPrice = PromotionHelper.resolvePrice(goods)
                if (goods.currentPrice != goods.price) NumberUtils.toScaledDouble(
                    NumberUtils.multiplyDoubles(goods.currentPrice, goods.count)
                ) else NumberUtils.toScaledDouble(
                    NumberUtils.multiplyDoubles(goods.price, goods.count)
                )
            } else 0.0
            totalPrice += groupAmt
        }
        val totalGroupAmount = NumberUtils.toScaledDouble(totalPrice)
        // sku counts the selected entries, while count sums their quantities and is truncated for
        // display, so 1.5 plus 2 shows "3".
        var sku = 0
        for (goods in supplierGoods.goodsList) {
            if (goods.isSelected) {
                sku++
            }
        }
        holder.d(R.id.tv_sku, sku.toString())
        var count = 0.0
        for (goods in supplierGoods.goodsList) {
            count += if (goods.isSelected) goods.count else 0.0
        }
        holder.d(R.id.tv_count, count.toInt().toString())
        holder.d(R.id.tv_money, totalGroupAmount.toString() + "")
        holder.f(R.id.tv_toReplenish, View.GONE)
        // The replenish button appears only for goodsType "1" with cold state "0" or goodsType "0"
        // with normal state "0". Every other type keeps it hidden.
        if (supplierGoods.goodsType == "1" && this.fragment.presenter.getColdReplenishState() == "0") {
            holder.f(R.id.tv_toReplenish, View.VISIBLE)
        } else if (supplierGoods.goodsType == "0" && this.fragment.presenter.getNormalReplenishState() == "0") {
            holder.f(R.id.tv_toReplenish, View.VISIBLE)
        }
        val selectIv = holder.a(R.id.iv_select) as ImageView
        // Starts at true, so an empty goodsList shows the group as checked.
        var allSelected = true
        for (goods in supplierGoods.goodsList) {
            allSelected = allSelected and goods.isSelected
        }
        if (allSelected) {
            holder.c(R.id.iv_select, R.mipmap.check_on)
            selectIv.setColorFilter(this.themeColor)
        } else {
            holder.c(R.id.iv_select, R.mipmap.check_off)
            selectIv.setColorFilter(this.grayColor)
        }
        // If parsing a time throws, for example because it is not in "HH:mm" form, the exception
        // is only logged and the pay button stays visible.
        try {
            holder.f(R.id.ll_orderTime, View.GONE)
            holder.f(R.id.tv_toPay, View.VISIBLE)
            val latestSetting = AppState.commonSetting
            // Equal start and end times mean there is no ordering window. Otherwise "HH:mm"
            // strings become integers by dropping the colon, e.g. "08:30" gives 830 and "22:00"
            // gives 2200. The current time formatted with DateUtils.shortTimePattern goes through
            // the same step.
            if (latestSetting.orderStartTime != latestSetting.orderEndTime) {
                val startTime = DateUtils.formatMillis(
                    System.currentTimeMillis(), DateUtils.shortTimePattern
                )
                    .replace(":", "").toInt()
                val orderStartTime = latestSetting.orderStartTime.replace(":", "").toInt()
                val orderEndTime = latestSetting.orderEndTime.replace(":", "").toInt()
                // The window is start <= now <= end, across midnight when the start is later. At
                // 23:15 (2315 > 2200) the pay and replenish buttons are hidden and the window is shown.
                if (if (orderStartTime <= orderEndTime) startTime > orderEndTime || startTime < orderStartTime else startTime > orderEndTime && startTime < orderStartTime) {
                    // Cross-midnight example with start 22:00 and end 06:00: at 12:00, 1200 is
                    // greater than 600 and less than 2200, so ordering is hidden. At 01:00, 100 is
                    // less than 600, so the buttons stay.
                    holder.f(R.id.tv_toReplenish, View.GONE)
                    holder.f(R.id.tv_toPay, View.GONE)
                    holder.f(R.id.ll_orderTime, View.VISIBLE)
                    holder.d(R.id.tv_orderStartTime, latestSetting.orderStartTime + "")
                    holder.d(R.id.tv_orderEndTime, latestSetting.orderEndTime + "")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            LogUtils.infoDefault("判断下单时间错误")
        }
        (holder.a(R.id.ll_select) as LinearLayout).setOnClickListener {
            // A mixed group has flag false and so becomes fully selected, while a fully selected
            // group becomes fully unselected. For an empty group all() returns true, and nothing
            // changes.
            val flag = this.groupList[groupPosition].goodsList.all { it.isSelected }
            for (item in this.groupList[groupPosition].goodsList) {
                item.isSelected = !flag
            }
            if (!flag) {
                holder.c(R.id.iv_select, R.mipmap.check_on)
                selectIv.setColorFilter(this.themeColor)
                // These CartSelect changes mirror the per-row handler: matching records are
                // deleted on select, and one new record per goods is saved on unselect.
                for (goods in supplierGoods.goodsList) {
                    LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goods.itemNo, goods.sourceNo, goods.sourceType)
                }
            } else {
                holder.c(R.id.iv_select, R.mipmap.check_off)
                selectIv.setColorFilter(this.grayColor)
                for (goods in supplierGoods.goodsList) {
                    val cartSelect = CartSelect()
                    cartSelect.setValues(goods)
                    cartSelect.save()
                }
            }
            this.i0(groupPosition)
            this.k0(groupPosition)
        }
        (holder.a(R.id.tv_toReplenish) as TextView).setOnClickListener { this.settleGroup(supplierGoods, totalGroupAmount, true) }
        (holder.a(R.id.tv_toPay) as TextView).setOnClickListener { this.settleGroup(supplierGoods, totalGroupAmount, false) }
    }

    /**
     * Stops with s.g when nothing is selected, or when a non-replenish total is below startMoney,
     * for example 80 against 100. Every selected goods with a positive count goes into itemNos,
     * but only those with isChange get a JSON entry, with validPrice taken from the resolved
     * price.
     */
    fun settleGroup(supplierGoods: GoodsGroup, totalGroupAmount: Double, couldReplenishment: Boolean) {
        val selected = supplierGoods.goodsList.any { it.isSelected }
        if (!selected) {
            s.g("请选商品")
            return
        }
        if (totalGroupAmount < supplierGoods.startMoney && !couldReplenishment) {
            s.g("未达到起送价")
            return
        }
        val itemArray = JSONArray()
        val noBuffer = StringBuffer()
        val recommendItemNoBuffer = StringBuffer()
        for (goods in supplierGoods.goodsList) {
            // Goods that are selected but have a count of 0 are left out of both itemNos and
            // items.
            if (goods.isSelected && goods.count > 0) {
                noBuffer.append(goods.itemNo + ",")
                if (goods.isChange) {
                    try {
                        val itemJson = JSONObject()
                        itemJson.put("itemNo", goods.itemNo)
                        itemJson.put("realQty", goods.count)
                        itemJson.put("sourceNo", goods.sourceNo)
                        itemJson.put("origPrice", goods.origPrice)
                        goods.currentPrice = PromotionHelper.resolvePrice(goods)
                        if (goods.currentPrice != goods.price) {
                            itemJson.put("validPrice", goods.currentPrice)
                        } else {
                            itemJson.put("validPrice", goods.price)
                        }
                        itemJson.put("sourceType", goods.sourceType)
                        itemJson.put("specType", goods.specType)
                        itemJson.put("createDate", goods.createDate)
                        itemJson.put("branchNo", AppState.admin.branchNo)
                        itemJson.put("parentItemNo", goods.parentItemNo)
                        itemArray.put(itemJson)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
        // Unexpired goods of the same stock type are added as recommended items
        if (("0" == supplierGoods.goodsType || "1" == supplierGoods.goodsType) && !couldReplenishment) {
            // Only runs for goodsType "0" and "1" and only when not replenishing. Type "0" keeps
            // AppState.cartGoods with stockType "0", and type "1" keeps every other stockType.
            val goodsList = AppState.cartGoods.filter {  if (supplierGoods.goodsType == "0") it.stockType == "0" else it.stockType != "0" }
            for (recommendGoods in goodsList) {
                // An expireDate equal to the current millisecond still counts as unexpired.
                // Recommended items use plain price as validPrice and are listed in both itemNos
                // and recommendNos.
                if (DateUtils.parseMillis(recommendGoods.expireDate, DateUtils.millisPattern) >= System.currentTimeMillis()) {
                    noBuffer.append(recommendGoods.itemNo + ",")
                    recommendItemNoBuffer.append(recommendGoods.itemNo + ",")
                    try {
                        val itemJson = JSONObject()
                        itemJson.put("itemNo", recommendGoods.itemNo)
                        itemJson.put("realQty", recommendGoods.count)
                        itemJson.put("sourceNo", recommendGoods.sourceNo)
                        itemJson.put("origPrice", recommendGoods.origPrice)
                        itemJson.put("validPrice", recommendGoods.price)
                        itemJson.put("sourceType", recommendGoods.sourceType)
                        itemJson.put("specType", recommendGoods.specType)
                        itemJson.put("createDate", recommendGoods.createDate)
                        itemJson.put("branchNo", AppState.admin.branchNo)
                        itemJson.put("parentItemNo", recommendGoods.parentItemNo)
                        itemArray.put(itemJson)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
        val bundle = Bundle()
        bundle.putString("items", itemArray.toString())
        // Drops the trailing comma, so "A,B," becomes "A,B", and an empty buffer gives an empty
        // string.
        val itemNos = noBuffer.toString().removeSuffix(",")
        bundle.putString("itemNos", itemNos)
        var result = ""
        // Same trimming for recommendNos, which stays "" when nothing was recommended.
        if (recommendItemNoBuffer.length > 0) {
            val addGoodsNos = recommendItemNoBuffer.toString().substring(0, recommendItemNoBuffer.toString().length - 1)
            result = addGoodsNos
        }
        bundle.putString("recommendNos", result)
        bundle.putString("stockType", supplierGoods.goodsType)
        // The first goods is always present here, because the any() check above has already
        // ensured the list is not empty.
        bundle.putString("sourceNo", supplierGoods.goodsList[0].sourceNo)
        // The flag is inverted when stored: true is saved as "0" and false as "1".
        bundle.putString("couldReplenishment", if (couldReplenishment) "0" else "1")
        // replenishSheet is set only for types "0" and "1", so other types go to PayAct without
        // it.
        if ("0" == supplierGoods.goodsType) {
            bundle.putString("replenishSheet", this.fragment.presenter.getNormalReplenishSheet())
        } else if ("1" == supplierGoods.goodsType) {
            bundle.putString("replenishSheet", this.fragment.presenter.getColdReplenishSheet())
        }
        this.fragment.openActivity(PayAct::class.java, bundle)
    }

    @SuppressLint("SetTextI18n")
    override fun q0(holder: d.h.a.d.a, groupPosition: Int) {
        val supplierGoods = this.groupList[groupPosition]
        holder.d(R.id.tv_souceName, supplierGoods.sourceName)
        // goodsType "1" and "0" pick their own icon and v_line color, and any other value falls
        // back to the third pair.
        if (supplierGoods.goodsType == "1") {
            holder.c(R.id.iv_groupType, R.mipmap.cart_refrigeration)
            holder.b(R.id.v_line, ContextCompat.getColor(this.fragment.rxActivity, R.color.coldStorage))
        } else if (supplierGoods.goodsType == "0") {
            holder.c(R.id.iv_groupType, R.mipmap.cart_normal)
            holder.b(R.id.v_line, ContextCompat.getColor(this.fragment.rxActivity, R.color.normal))
        } else {
            holder.c(R.id.iv_groupType, R.mipmap.cart_rection)
            holder.b(R.id.v_line, ContextCompat.getColor(this.fragment.rxActivity, R.color.fresh))
        }
        // startMoney is shown through NumberUtils.formatDouble, the same threshold settleGroup
        // checks before paying.
        holder.d(R.id.tv_startMoney, NumberUtils.formatDouble(supplierGoods.startMoney))
        val addGoods = holder.a(R.id.tv_addGoods) as TextView
        addGoods.setOnClickListener {
            // Supplier groups ("2") open the supplier page for sourceNo. Other types pass
            // "to_goods" to EventBus.getDefault().post.
            if (supplierGoods.goodsType == "2") {
                val bundleSupplier = Bundle()
                bundleSupplier.putString("title", "入驻商")
                bundleSupplier.putString("supplierNo", supplierGoods.sourceNo)
                this.fragment.openActivity(SupplierAct::class.java, bundleSupplier)
            } else {
                EventBus.getDefault().post("to_goods")
            }
        }
    }
}
