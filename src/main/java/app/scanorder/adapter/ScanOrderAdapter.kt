/*
 * Binds a two-level list for the scan-order screen: each GoodsGroup becomes a header row with a
 * type icon and line color, and each goods entry becomes a horizontal item row with its picture,
 * price, stock state and quantity controls. Child binding reads the item's count, chooses between
 * a restocking state and editable quantity, picks one of three price displays, then attaches click
 * listeners. Plus, minus and the count popup all change the count through GoodsUtil and call
 * refreshCount to redraw only the count area. The autoAdjusted flag is shared by every row, so
 * once it is set, later binds skip the automatic increase. When the only remaining item is
 * unavailable, binding also writes a ScanGoods record through LitePal.
 */
package app.scanorder.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionHelper
import app.util.DateUtils
import app.util.NumberUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import d.f.a.a.c.s
import org.litepal.LitePal

/**
 * autoAdjusted is a mutable flag shared by all rows; activity is used both as the context for
 * colors and as the starter of the detail screens.
 */
class ScanOrderAdapter(
    var activity: ScanOrderAct,
    var groupList: List<GoodsGroup>,
    var autoAdjusted: Boolean
) : d.h.a.c.a(activity) {

    init {
        var attribute = TypedValue()
        activity.theme.resolveAttribute(R.attr.baseTheme, attribute, true)
        ContextCompat.getColor(activity, attribute.resourceId)

        attribute = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, attribute, true)
        ContextCompat.getColor(activity, attribute.resourceId)
    }

    /**
     * Child count is the size of the group's goodsList; a groupPosition outside groupList throws
     * IndexOutOfBoundsException.
     */
    override fun N(groupPosition: Int): Int {
        return groupList.get(groupPosition).goodsList.size
    }

    override fun O(parent: ViewGroup): View {
        return LayoutInflater.from(f).inflate(R.layout.layout_empty, parent, false)
    }

    override fun R(): Int {
        return groupList.size
    }

    override fun P(viewType: Int): Int {
        return 0
    }

    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        // groupPosition and childPosition select the goods entry; the cast throws
        // ClassCastException if the element is not a Goods.
        val group = groupList[groupPosition]
        val item = group.goodsList[childPosition]
        item as Goods
        val context = activity

        // Runs before count is read below, so the visibility choices and count text use the synced
        // value.
        GoodsUtil.syncCountFromSource(item)
        // A positive count passes VISIBLE for the minus button and count text and GONE for the
        // minimum-order label; zero or below swaps them, the same rule refreshCount applies.
        if (item.count > 0) {
            holder.f(R.id.iv_minus, View.VISIBLE)
            holder.f(R.id.tv_count, View.VISIBLE)
            holder.f(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.f(R.id.iv_minus, View.GONE)
            holder.f(R.id.tv_count, View.GONE)
            holder.f(R.id.tv_minSupplyQty, View.VISIBLE)
        }
        holder.d(R.id.tv_itemName, item.appNote + item.itemName)
        holder.d(R.id.tv_itemSize, item.itemSize)
        holder.d(R.id.tv_unit, "/" + item.unit)
        holder.d(R.id.tv_price, item.price.toString())
        // minSupplyQty is truncated, so 5.0 shows 起订5 and 2.9 shows 起订2.
        holder.d(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())
        val iv_pic = holder.a(R.id.iv_pic) as ImageView
        GoodsViewHelper.loadGoodsPic(context, iv_pic, item)
        GoodsViewHelper.setEnReturnGoodsVisibility(
            holder.a(R.id.tv_enReturnGoods) as TextView,
            item
        )
        GoodsViewHelper.setProhibitVisibility(
            holder.a(R.id.tv_isProhibit) as TextView,
            item
        )
        GoodsViewHelper.setStockType(
            context,
            holder.a(R.id.tv_stockType) as TextView,
            item
        )
        GoodsViewHelper.setProductionDate(
            item,
            holder.a(R.id.ll_productionDate) as LinearLayout,
            holder.a(R.id.tv_productionDate) as TextView
        )
        GoodsViewHelper.setStockQty(
            item,
            holder.a(R.id.tv_stockQty) as TextView
        )
        // 补货状态显示逻辑
        holder.d(R.id.tv_state, "补货中")
        // Either fillState "1" or stock below the minimum order marks the item unavailable, e.g.
        // stockQty 3 with minSupplyQty 5; the restocking label then replaces the quantity
        // controls.
        if (item.fillState == "1" || item.stockQty < item.minSupplyQty) { //缺货时
            holder.f(R.id.tv_state, View.VISIBLE)
            holder.f(R.id.ll_changeCount, View.GONE)
            // Only when the list holds one group with one goods entry is a ScanGoods record built
            // with realQty 1.0 and the current date; deleting rows with the same itemSubno and
            // date first leaves one record per item per day. This runs on every bind of that row.
            if (groupList.size == 1 && group.goodsList.size == 1) { //只剩一件缺货商品时
                val scanGoods = ScanGoods().apply {
                    itemSubno = item.itemSubno
                    itemName = item.itemName
                    salePrice = NumberUtils.toScaledDouble(item.salePrice)
                    unit = item.unit
                    realQty = 1.0
                    date = DateUtils.getCurrentDate()
                }
                LitePal.deleteAll(
                    ScanGoods::class.java,
                    "itemSubno = ? and date = ?",
                    scanGoods.itemSubno,
                    scanGoods.date
                )
                scanGoods.save()
                s.g("补货商品已保存到自采商品列表")
            }
        } else {
            holder.f(R.id.tv_state, View.GONE)
            holder.f(R.id.ll_changeCount, View.VISIBLE)
            // 仅首次绑定时自动增加一次数量
            if (!autoAdjusted && item.count != GoodsUtil.increaseCount(item)) {
                refreshCount(item, holder)
                autoAdjusted = true
            }
        }
        // 价格显示（优先级：多规格 > 组合促销 > 普通商品）
        val priceTextView = holder.a(R.id.tv_price) as TextView
        val oldPriceTextView = holder.a(R.id.tv_oldPrice) as TextView
        // Assigning flags replaces the paint's flags with strike-through plus anti-aliasing. The
        // old price and both labels are reset to GONE on every bind so only the matching branch
        // below shows them.
        oldPriceTextView.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
        oldPriceTextView.visibility = View.GONE
        holder.f(R.id.tv_imgTopRight, View.GONE)
        holder.f(R.id.tv_ms, View.GONE)

        // Branches are tested in order, so an item with specType "2" gets the multi-spec label
        // even when isBind is also "1"; only the plain branch hands promotion and price views to
        // PromotionHelper.
        when {
            // 1. 多规格商品
            item.specType == "2" -> {
                holder.f(R.id.tv_imgTopRight, View.VISIBLE)
                holder.d(R.id.tv_imgTopRight, "多规格")
                holder.f(R.id.ll_promotion, View.GONE)
            }
            // 2. 绑定商品
            item.isBind == "1" -> {
                oldPriceTextView.text = "¥" + item.bdPsPrice
                oldPriceTextView.visibility = View.VISIBLE
                holder.f(R.id.tv_imgTopRight, View.VISIBLE)
                holder.d(R.id.tv_imgTopRight, "组合促销")
                holder.f(R.id.ll_promotion, View.GONE)
            }
            // 3. 普通商品
            else -> {
                // 使用PromotionHelper处理促销显示
                PromotionHelper.bindPromotionVisibility(holder, item)
                // 更新价格显示（包括促销价和原价）
                PromotionHelper.updatePriceViews(item, priceTextView, oldPriceTextView)
            }
        }

        // 选购数量
        val tv_count = holder.a(R.id.tv_count) as TextView
        // Weighted items (measureFlag "1") show the full Double, e.g. 2.5; others show the
        // truncated integer, so 3.0 shows 3 and 2.7 shows 2.
        val measureFlag = item.measureFlag
        val isWeightBased = measureFlag == "1"
        if (isWeightBased) { //是计重商品
            tv_count.setText(item.count.toString())
        } else {
            tv_count.setText(item.count.toInt().toString())
        }
        // Listeners are recreated on every bind and capture this item and holder. The goods is put
        // as a Serializable into a bundle sent under the extra key "bundle"; bound items open
        // BDGoodsDetailAct, all others GoodsDetailAct.
        iv_pic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val bundle = Bundle().apply {
                    putSerializable("goods", item)
                }
                if (item.isBind == "1") {
                    activity.startActivity(
                        Intent(
                            activity,
                            BDGoodsDetailAct::class.java
                        ).apply { putExtra("bundle", bundle) })
                } else {
                    activity.startActivity(
                        Intent(
                            activity,
                            GoodsDetailAct::class.java
                        ).apply { putExtra("bundle", bundle) })
                }
            }
        })
        val iv_plus = holder.a(R.id.iv_plus) as ImageView
        val iv_minus = holder.a(R.id.iv_minus) as ImageView

        // Plus and minus redraw through refreshCount only when GoodsUtil returns a count different
        // from the one read before the call.
        iv_plus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (item.count != GoodsUtil.increaseCount(item)) {
                    refreshCount(item, holder)
                }
            }
        })
        iv_minus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (item.count != GoodsUtil.decreaseCount(item)) {
                    refreshCount(item, holder)
                }
            }
        })
        // 修改数量
        tv_count.setOnClickListener(CountClickListener(this, item, holder))
    }

    override fun K(viewType: Int): Int {
        return R.layout.item_goods_horizontal
    }

    override fun b0(groupPosition: Int): Boolean {
        return false
    }

    override fun c0(groupPosition: Int): Boolean {
        return true
    }

    override fun p0(holder: d.h.a.d.a, groupPosition: Int) {

    }

    override fun T(viewType: Int): Int {
        return R.layout.item_cart_group_header
    }

    /**
     * Every header passes GONE for ll_startMoney and shows the group's sourceName. goodsType "0"
     * and "1" each get their own icon and line color; any other value, including null, falls to
     * the cart_rection icon with the fresh color.
     */
    override fun q0(holder: d.h.a.d.a, groupPosition: Int) {
        val group = groupList.get(groupPosition)
        holder.f(R.id.ll_startMoney, View.GONE)
        holder.d(R.id.tv_souceName, group.sourceName)
        when (group.goodsType) {
            "0" -> { //普通商品
                holder.c(
                    R.id.iv_groupType,
                    R.mipmap.cart_normal
                )
                holder.b(
                    R.id.v_line,
                    ContextCompat.getColor(activity, R.color.normal)
                )
            }
            "1" -> { //冷藏商品
                holder.c(
                    R.id.iv_groupType,
                    R.mipmap.cart_refrigeration
                )
                holder.b(
                    R.id.v_line,
                    ContextCompat.getColor(activity, R.color.coldStorage)
                )
            }
            else -> {
                holder.c(
                    R.id.iv_groupType,
                    R.mipmap.cart_rection
                )
                holder.b(
                    R.id.v_line,
                    ContextCompat.getColor(activity, R.color.fresh)
                )
            }
        }
    }

    /**
     * Redraws only the count text and the minus, count and minimum-order visibility, using the
     * same formatting and positive-count rule as binding, so a count change needs no rebind.
     * Called from plus, minus, the first automatic increase and the count popup.
     */
    fun refreshCount(item: Goods, holder: d.h.a.d.a) {
        val isWeightBased = item.measureFlag == "1"
        holder.d(
            R.id.tv_count,
            if (isWeightBased) item.count.toString() else item.count.toInt().toString()
        )
        if (item.count > 0) {
            holder.f(R.id.iv_minus, View.VISIBLE)
            holder.f(R.id.tv_count, View.VISIBLE)
            holder.f(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.f(R.id.iv_minus, View.GONE)
            holder.f(R.id.tv_count, View.GONE)
            holder.f(R.id.tv_minSupplyQty, View.VISIBLE)
        }
    }


    /**
     * Keeps the adapter, goods and holder together so the popup callback can change and redraw the
     * same row.
     */
    class CountClickListener(
        val adapter: ScanOrderAdapter,
        val goods: Goods,
        val holder: d.h.a.d.a
    ) : View.OnClickListener {

        /**
         * The popup is prefilled with the current count formatted as in the row, and receives 2
         * for weighted goods and 1 for all others.
         */
        override fun onClick(v: View) {
            val popup = InputPopup(adapter.activity, CountInputListener(this))

            popup.show(
                "请输入购买数量",
                if (goods.measureFlag == "1") 2 else 1,
                if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt()
                    .toString()
            )
        }

        // 内部类实现输入回调接口
        class CountInputListener(
            private val clickListener: CountClickListener
        ) : InputPopup.InputCallback {

            /**
             * Text is parsed with NumberUtils.parseScaledDouble and passed to
             * GoodsUtil.setCountWithLimits; the row is redrawn only when the resulting count
             * differs from the count before the call.
             */
            override fun onInput(inputText: String, inputType: Int) {
                val inputCount = NumberUtils.parseScaledDouble(inputText)

                if (clickListener.goods.count != GoodsUtil.setCountWithLimits(clickListener.goods, inputCount)) {
                    // 使用适配器引用调用方法
                    clickListener.adapter.refreshCount(clickListener.goods, clickListener.holder)
                }
            }
        }
    }
}
