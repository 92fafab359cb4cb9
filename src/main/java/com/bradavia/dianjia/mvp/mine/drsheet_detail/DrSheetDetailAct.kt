/*
 * Shows a read-only detail screen for one return sheet that is passed in through the launching
 * intent. initData takes the Sheet out of the intent, fills the header fields (number, date, time,
 * status, refund state, count, total, memo), then hands the sheet's detail lines to showGoodsList.
 * showGoodsList binds those lines through the nested GoodsAdapter. No presenter call is made here;
 * all displayed data comes from the intent.
 */
package com.bradavia.dianjia.mvp.mine.drsheet_detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import app.goods.list.GoodsViewHelper
import app.presenter.empty.EmptyPresenter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

/**
 * 退货单详情
 *
 */

class DrSheetDetailAct : BaseMvpActivity<Any, EmptyPresenter>() {


    override fun createPresenter(): EmptyPresenter {
        return EmptyPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_drsheet_detail
    }

    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(ViewIds.tv_topTitle).text = "退货单详情"
        setBackListener()

        // The caller must store a Sheet under the key "drSheet" inside a Bundle passed as the
        // "bundle" extra, or the non-null assertion and the cast both throw.
        val drSheet = intent.getBundleExtra("bundle")!!.get("drSheet") as Sheet
        findViewById<TextView>(ViewIds.tv_sheetNo).text = drSheet.sheetNo
        findViewById<TextView>(ViewIds.tv_date).text = DateUtils.extractDatePart(drSheet.createDate)        //单据创建日期
        findViewById<TextView>(ViewIds.tv_time).text = DateUtils.extractTimePart(drSheet.createDate)        //单据创建时间
        // Turns the status code string into a label; any code outside "2" to "9", including null,
        // falls to else and shows an empty string.
        val operType = when (drSheet.operType) {
            "2" -> "已保存"
            "3" -> "申请提交"
            "4" -> "申请驳回"
            "5" -> "申请通过"
            "6" -> "指配司机"
            "7" -> "退货回收中"
            "8" -> "退货完成"
            "9" -> "退货取消"
            else -> ""
        }
        findViewById<TextView>(ViewIds.tv_operType).text = operType
        findViewById<TextView>(ViewIds.tv_refundState).text = drSheet.refundState
        // The quantity is converted to Int before display, so the count shows no decimal part.
        findViewById<TextView>(ViewIds.tv_count).text = drSheet.sheetQty.toInt().toString()     //数量
        findViewById<TextView>(ViewIds.tv_sheetAmt).text = NumberUtils.formatDouble(drSheet.sheetAmt) //商品总价
        // Visibility is set in both branches, so the layout's default visibility for the memo row
        // never decides the result.
        if (StringUtil.isBlank(drSheet.memo)) {
            findViewById<LinearLayout>(ViewIds.ll_memo).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.ll_memo).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_memo).text = drSheet.memo
        }
        showGoodsList(drSheet.details)
    }

    /**
     * Each call creates a new vertical layout and a new GoodsAdapter, and goodsList becomes the
     * adapter's items.
     */
    fun showGoodsList(goodsList: MutableList<Goods>) {
        findViewById<RecyclerView>(ViewIds.rcv_goods).run {
            RecyclerViewHelper.setBaseVertical(getActivity(), this)
            this.adapter = GoodsAdapter(goodsList, R.layout.item_mine_sheet_goods, goodsList)
        }
    }

    fun setBackListener() {
        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Binds one returned goods line per item_mine_sheet_goods row and hides the select, gift and
     * ll_doMsg parts that this screen does not use.
     */
    class GoodsAdapter(list: MutableList<Goods>, layoutId: Int, items: MutableList<Goods>) :
        BaseQuickAdapter<Goods, BaseViewHolder>(layoutId, items) {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            holder.setGone(R.id.iv_select, true)
            holder.setGone(R.id.tv_gift, true)
            holder.setGone(R.id.ll_doMsg, true)
            GoodsViewHelper.loadGoodsPic(context, holder.getView(R.id.iv_pic), item)
            holder.setText(R.id.tv_itemName, item.itemName)
            holder.setText(R.id.tv_itemSubNo, item.itemSubno)
            holder.setText(R.id.tv_itemNo, item.itemNo)
            holder.setText(R.id.tv_itemSize, item.itemSize)
            holder.setText(R.id.tv_itemPrice, NumberUtils.formatDouble(item.avgPrice)) //单价


            holder.setText(R.id.tv_qytTye, "退货数量：")
            holder.setText(R.id.tv_amtType, "退货小计：")
            // When measureFlag is "1", the quantity keeps its decimal form (1.5 stays "1.5").
            // Otherwise toInt drops the fraction, so 2.0 shows as "2".
            holder.setText(
                R.id.tv_yhQty,
                if (item.measureFlag == "1") item.realQty.toString() else item.realQty.toInt().toString()
            )

            // The subtotal is computed here as unit price times quantity, e.g. 12.5 × 2.0 = 25.0,
            // and is then formatted.
            holder.setText(R.id.tv_yhAmt, NumberUtils.formatDouble(item.avgPrice * item.realQty)) //退货小计



            // The memo row is set in both branches because holders are recycled; a row reused from
            // one that had a memo would otherwise keep showing it.
            if (StringUtil.isBlank(item.memo)) {
                holder.setGone(R.id.ll_memo, true)
            } else {
                holder.setGone(R.id.ll_memo, false)
                holder.setText(R.id.tv_memo, item.memo)
            }

        }

    }


}
