/*
 * Binds groups of SettlementSZBF options for a single choice per group, changing the caller's
 * objects in place. Each option row shows a check mark and theme colour based on its isChoose
 * flag, plus its reachVal and gift count. Tapping an unchosen row clears the group's flags, sets
 * its own flag, sets anyChosen, and calls i0 and k0 for that group. A per-group binding lists the
 * chosen option's giftList in a nested RecyclerView, or shows a prompt and hides that list when
 * nothing is chosen.
 */
package app.popup

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.goods.list.GoodsViewHelper
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.SettlementSZBF
import d.e.a.a.a.b

class SzbfGiftAdapter(val activity: RxAppCompatActivity, val szbfList: List<List<SettlementSZBF>>, var anyChosen: Boolean) :
    d.h.a.c.a(activity) {
    private var selectedTextColor: Int
    private var normalTextColor: Int

    override fun R(): Int {
        return szbfList.size
    }

    override fun N(groupPosition: Int): Int {
        return szbfList[groupPosition].size
    }

    override fun T(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift_header
    }

    override fun P(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift_footer
    }

    override fun K(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift
    }

    override fun p0(holder: d.h.a.d.a, groupPosition: Int) {
        // Takes the first chosen option or null. After any tap, the click handler leaves exactly
        // one option chosen in the group.
        val szbfChosed = szbfList[groupPosition].firstOrNull { it.isChoose }
        if (szbfChosed == null) {
            holder.d(R.id.tv_giftDetail, "请选择一个赠品套餐")
            holder.f(R.id.rcv_gift, View.GONE)
            return
        }
        holder.d(R.id.tv_giftDetail, "套餐详情：")
        holder.f(R.id.rcv_gift, View.VISIBLE)

        val rcv_gift: RecyclerView = holder.a(R.id.rcv_gift)
        RecyclerViewHelper.setBaseVertical(activity, rcv_gift)
        // The nested adapter is rebuilt from the chosen option's giftList on every run, so it
        // follows the latest choice.
        rcv_gift.adapter = object : b<Goods, BaseViewHolder>(
            R.layout.popup_item_szbfgift_detail,
            szbfChosed.giftList
        ) {
            override fun K(helper: BaseViewHolder, item: Goods) {
                val imageView = helper.getView<ImageView>(R.id.iv_pic)
                GoodsViewHelper.loadGoodsPic(activity, imageView, item)
                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemNo, item.itemNo)
                // realQty goes through toInt before toString, so the count is shown as a whole
                // number.
                helper.setText(R.id.tv_count, item.realQty.toInt().toString())
                helper.setText(R.id.tv_unit, item.unit)
            }
        }
    }

    override fun q0(holder: d.h.a.d.a, groupPosition: Int) {
        // groupPosition is zero-based, so the first group passes 1 to digitToChinese.
        holder.d(R.id.tv_group, "赠品套餐" + "第" + StringUtil.digitToChinese(groupPosition + 1) + "组")
    }

    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        val szbf = szbfList[groupPosition][childPosition]
        if (szbf.isChoose) {
            holder.f(R.id.iv_checked, View.VISIBLE)
            holder.e(R.id.tv_condition, selectedTextColor)
            holder.e(R.id.tv_giftCount, selectedTextColor)
        } else {
            holder.f(R.id.iv_checked, View.GONE)
            holder.e(R.id.tv_condition, normalTextColor)
            holder.e(R.id.tv_giftCount, normalTextColor)
        }
        holder.d(R.id.tv_condition, "满" + szbf.reachVal)
        holder.d(R.id.tv_giftCount, "赠送赠品" + szbf.giftList.size + "样")

        val rl_item: RelativeLayout = holder.a(R.id.rl_item)
        rl_item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the row that is already chosen does nothing, so a second tap cannot
                // leave the group with no choice.
                if (szbf.isChoose)
                    return

                // This loop variable shadows the tapped szbf. After the loop ends, szbf again
                // means the tapped option.
                for (szbf in szbfList[groupPosition]) {
                    szbf.isChoose = false
                }
                // anyChosen is set here but never cleared, so it stays true once any group gets a
                // choice.
                anyChosen = true

                szbf.isChoose = true
                i0(groupPosition)
                k0(groupPosition)
            }
        })
    }

    override fun c0(groupPosition: Int): Boolean {
        return true
    }

    override fun b0(groupPosition: Int): Boolean {
        return true
    }

    /**
     * Each attribute is resolved with a fresh TypedValue, with references followed. The theme must
     * map baseTheme and tvSS to colour resources, or getColor throws Resources.NotFoundException.
     */
    init {
        var typedValue = TypedValue()
        activity.getTheme().resolveAttribute(R.attr.baseTheme, typedValue, true)
        selectedTextColor = ContextCompat.getColor(activity, typedValue.resourceId)

        typedValue = TypedValue()
        activity.getTheme().resolveAttribute(R.attr.tvSS, typedValue, true)
        normalTextColor = ContextCompat.getColor(activity, typedValue.resourceId)
    }
}
