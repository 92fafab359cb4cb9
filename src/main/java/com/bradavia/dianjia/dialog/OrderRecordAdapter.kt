/*
 * Binds one OrderRecord into a timeline row: the row's icon and its upper and lower connector
 * lines depend on the row's adapter position, and the record's add_date, sale_price, optional
 * specifications and sup_name fill the row's text views.
 */
package com.bradavia.dianjia.dialog

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.OrderRecord

import app.util.StringUtil
import d.e.a.a.a.b

class OrderRecordAdapter(layoutResId: Int, data: MutableList<OrderRecord>) : b<OrderRecord, BaseViewHolder>(layoutResId, data) {
    override fun K(holder: BaseViewHolder, item: OrderRecord) {
        // The first record is marked, the timeline line is cut at both ends
        if (holder.adapterPosition == 0) {
            holder.setImageResource(R.id.iv, R.mipmap.round)
            holder.setVisible(R.id.v_lineUp, false)
        } else {
            holder.setVisible(R.id.v_lineUp, true)
            holder.setImageResource(R.id.iv, R.mipmap.check_off)
        }
        // The lower line is hidden only at position S().size - 1, so with three rows only row 2
        // hides it, and a single row hides both lines.
        if (holder.adapterPosition == S().size - 1) {
            holder.setVisible(R.id.v_lineDwon, false)
        } else {
            holder.setVisible(R.id.v_lineDwon, true)
        }
        holder.setText(R.id.tv_date,item.add_date)
        holder.setText(R.id.tv_price,item.sale_price)
        // A blank specifications value clears the unit text; otherwise it is shown after a slash,
        // so "box" is displayed as "/box".
        if(StringUtil.isBlank(item.specifications)){
            holder.setText(R.id.tv_unit,"")
        }else{
            holder.setText(R.id.tv_unit,"/"+item.specifications)
        }
        holder.setText(R.id.tv_dBranchName,item.sup_name)
    }
}
