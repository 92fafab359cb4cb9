/*
 * Shows each Goods as a group row with one child row per entry of its child list, and lets the
 * user edit each child's return type, production date and return count in place. The group row
 * derives its money and count totals from the children each time it binds. Every edit is written
 * straight into the child Goods object held by goodsList. Each count change is followed by
 * activity.updateTotals and n0 for the group, so values elsewhere are recomputed from those same
 * objects.
 */
package app.mine.returns.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.goods.list.GoodsViewHelper
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.mine.return_add.ReturnAddAct
import d.f.a.a.c.s
import d.h.a.c.a
import d.n.b.e_2
import com.bradavia.dianjia.dialog.InputPopup

/**
 * 退货商品适配器 - 按商品分组，子项为各单据明细
 */
class GoodsReturnAdapter(
    val activity: ReturnAddAct,
    private val goodsList: List<Goods>
) : a(activity) {

    /**
     * One group per Goods in goodsList; the adapter only reads the list and never adds or removes
     * entries.
     */
    override fun R(): Int = goodsList.size

    /**
     * A Goods whose child list is empty still gets a group row, but that row has no children.
     */
    override fun N(groupPosition: Int): Int = goodsList[groupPosition].getChildGoodsList().size

    override fun O(parent: ViewGroup): View = activity.createEmptyView()

    override fun c0(groupPosition: Int): Boolean = true

    override fun T(viewType: Int): Int = R.layout.item_mine_return_goods_group

    override fun K(viewType: Int): Int = R.layout.item_mine_return_goods_child

    override fun P(groupPosition: Int): Int = 0

    override fun b0(groupPosition: Int): Boolean = false

    override fun q0(holder: d.h.a.d.a, groupPosition: Int) {
        // The header totals come from the children, not from the group Goods' own count or price.
        val g = goodsList[groupPosition]
        // 图片
        GoodsViewHelper.instance.loadGoodsPic(activity, holder.a(R.id.iv_pic), g)
        // 名称
        holder.d(R.id.tv_itemName, g.itemName)
        // 货号
        holder.d(R.id.tv_itemSubNo, g.itemSubno)
        // 条码
        holder.d(R.id.tv_itemNo, g.itemNo)
        // 规格
        holder.d(R.id.tv_itemSize, g.itemSize)
        // 商品类型
        GoodsViewHelper.instance.setStockType(activity, holder.a(R.id.tv_stockType), g)

        // 汇总计算
        var total = 0.0
        // For children (count 2, avgPrice 3.5) and (count 1.5, avgPrice 4), sum is 7 + 6 = 13 and
        // total is 3.5.
        var sum = 0.0
        g.getChildGoodsList().forEach { c ->
            val money: Double = NumberUtils.instance.multiplyDoubles(c.count, c.avgPrice)
            sum += money
            total += c.count
        }
        holder.d(R.id.tv_itemPrice, NumberUtils.instance.formatDouble(sum))
        // toInt truncates, so the 3.5 total above is shown as "3" even when weighed children carry
        // fractions.
        holder.d(R.id.tv_returnCount, "${total.toInt()}")
    }

    override fun p0(holder: d.h.a.d.a, groupPosition: Int) {
        // 无需绑定
    }

    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        // childG is the same object the listeners below change, so edits persist in the group's
        // child list after rebinding.
        val childG = goodsList[groupPosition].getChildGoodsList()[childPosition]

        // 1. 绑定单号

        holder.d(R.id.tv_sheetNo, childG.sheetNo)
        // 2. 日期
        holder.d(R.id.tv_date, DateUtils.instance.extractDatePart(childG.createDate))

        // 3. 订货数量
        val isByWeight = childG.measureFlag == "1"
        // Weighed lines show the raw Double (2.5 gives "2.5", 2.0 gives "2.0"); other lines
        // truncate (2.7 gives "2").
        val realQtyValue = childG.realQty // Java double -> Kotlin Double
        holder.d(R.id.tv_realQty, if (isByWeight) realQtyValue.toString() else realQtyValue.toInt().toString())

        // 4. 含税价
        holder.d(R.id.tv_itemPrice, NumberUtils.instance.formatDouble(childG.avgPrice))

        // 5. 退货数量
        holder.d(R.id.tv_count, if (isByWeight) {
            childG.count.toString()
        } else {
            childG.count.toInt().toString()
        })

        // 6. 含税小计
        holder.d(R.id.tv_money, NumberUtils.instance.formatDouble(
            NumberUtils.instance.multiplyDoubles(childG.count, childG.avgPrice)
        ))

        // 7. 生产日期
        holder.d(R.id.tv_productionDate, childG.productionDate)

        // 8. 退货类型
        val returnTypeView = holder.a<TextView>(R.id.tv_returnType)
        // getReturnTypeName yields "" for a keyId that has no match in returnTypes.
        holder.d(R.id.tv_returnType, activity.presenter.getReturnTypeName(childG.returnType))

        // 退货类型点击
        returnTypeView.setOnClickListener {
            // Names are read in returnTypes order when the click happens, so the callback's
            // position indexes the same list to get the keyId.
            val typeNames = activity.presenter.returnTypes.map { it.keyCnValue }.toTypedArray()
            val popup = e_2.a(activity)
            popup.k(returnTypeView)
            popup.a(typeNames, intArrayOf()) { position, text ->
                holder.d(R.id.tv_returnType, text)
                childG.returnType = activity.presenter.returnTypes[position].keyId
            }.L()
        }

        // 生产日期点击
        val dateView = holder.a<TextView>(R.id.tv_productionDate)
        dateView.setOnClickListener {
            // Only dates up to the current moment are kept; a future date leaves both the field
            // and childG unchanged and calls s.g with the warning.
            val pickerView = d.c.a.g.a(activity, d.c.a.i.e_2 { date, _ ->
                if (date.time <= System.currentTimeMillis()) {
                    // The same formatted string is both displayed and stored, so a later submit
                    // sends exactly what the row shows.
                    val dateStr = DateUtils.instance.formatDate(date, DateUtils.instance.datePattern)
                    holder.d(R.id.tv_productionDate, dateStr)
                    childG.productionDate = dateStr
                } else {
                    s.g("日期不能超过今天")
                }
            }).a()
            pickerView.t()
        }

        // 退货数量减
        holder.a<ImageView>(R.id.iv_minus).setOnClickListener {
            // Minus acts only while count is above zero and subtracts a whole 1.0, even for
            // weighed items, never going below zero.
            val count = childG.count
            if (count > 0) {
                childG.count = maxOf(count - 1.0, 0.0)
                holder.d(R.id.tv_count, if (isByWeight) {
                    childG.count.toString()
                } else {
                    childG.count.toInt().toString()
                })
                holder.d(R.id.tv_money, NumberUtils.instance.formatDouble(
                    NumberUtils.instance.multiplyDoubles(childG.count, childG.avgPrice)
                ))
                activity.updateTotals()
                // Every count change in this row ends with the same steps: refresh count text and
                // line money, then call activity.updateTotals, then n0 with the group position.
                n0(groupPosition)
            }
        }

        // 退货数量加
        holder.a<ImageView>(R.id.iv_plus).setOnClickListener {
            val count = childG.count
            val realQty = childG.realQty
            // The check uses a whole step: with count 4 and realQty 5 the count rises to 5, but
            // with count 4.5 the step to 5.5 is refused even though 0.5 remains.
            if (count + 1.0 > realQty) {
                s.g("不能超过最大退货数量")
                return@setOnClickListener
            }
            childG.count = count + 1.0
            holder.d(R.id.tv_count, if (isByWeight) {
                childG.count.toString()
            } else {
                childG.count.toInt().toString()
            })
            holder.d(R.id.tv_money, NumberUtils.instance.formatDouble(
                NumberUtils.instance.multiplyDoubles(childG.count, childG.avgPrice)
            ))
            activity.updateTotals()
            n0(groupPosition)
        }

        // 退货数量输入
        val countView = holder.a<TextView>(R.id.tv_count)
        countView.setOnClickListener {
            // Weighed lines use input type 2 and others type 1; the value passed to show is the
            // current count in the same format as the row.
            val inputType = if (isByWeight) 2 else 1
            InputPopup(activity, object : InputPopup.InputCallback {
                override fun onInput(text: String, inputType: Int) {
                    // Blank input becomes 0.0, and text that does not parse, such as "abc", makes
                    // onInput return without any change.
                    val value = if (StringUtil.instance.isBlank(text)) 0.0 else (text.toDoubleOrNull() ?: return)
                    val realQty = childG.realQty

                    // A value equal to realQty is accepted; only values above it are refused.
                    if (value > realQty) {
                        s.g("不能超过最大退货数量")
                        return
                    } else {
                        // 仅当没有超额时更新
                        childG.count = value
                        // 刷新 UI
                        holder.d(R.id.tv_count, if (isByWeight) {
                            childG.count.toString()
                        } else {
                            childG.count.toInt().toString()
                        })
                        holder.d(R.id.tv_money, NumberUtils.instance.formatDouble(
                            NumberUtils.instance.multiplyDoubles(childG.count, childG.avgPrice)
                        ))
                        activity.updateTotals()
                        n0(groupPosition)
                    }
                }
            }).show("请输入退货数量", inputType, if (isByWeight) {childG.count.toString()} else {childG.count.toInt().toString()} )
        }
    }
}
