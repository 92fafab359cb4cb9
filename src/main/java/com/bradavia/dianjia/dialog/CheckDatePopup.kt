/*
 * Shows an attach-style popup listing the given DateInfo entries in a vertical RecyclerView, with
 * a check icon on rows whose dateTime equals selectDate's dateTime. Tapping a row calls
 * CheckDateCallback.onDateChecked only when the tapped entry is not equal to selectDate, then
 * calls u() in both cases. The check icon compares dateTime strings, while the tap test uses
 * DateInfo equality.
 */
package com.bradavia.dianjia.dialog

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.DateInfo
import d.e.a.a.a.b

/**
 * 日期选择弹窗
 */
class CheckDatePopup(context: Context, var selectDate: DateInfo, var dateInfoList: List<DateInfo>, var iCheckDate: CheckDateCallback) : AttachPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.popup_date_screen

    override fun G() {
        super.G()
        val rcv = findViewById<RecyclerView>(ViewIds.rcv_date)
        RecyclerViewHelper.setBaseVertical(context,rcv)
        RecyclerViewHelper.setItemDecoration(rcv, 5, 5, 0, 0)
        var adapter = object : b<DateInfo, BaseViewHolder>(R.layout.item_goods_scan_goods_date,dateInfoList){
            override fun K(holder: BaseViewHolder, item: DateInfo) {
                holder.setText(R.id.tv_week,item.week)
                holder.setText(R.id.tv_date,item.dateTime)
                // setGone(true) hides the icon, so it shows only on rows whose dateTime matches
                // selectDate.dateTime. Changing selectDate later only affects rows bound after the
                // change.
                holder.setGone(R.id.iv_checked,item.dateTime != selectDate.dateTime)
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // Tapping the already-selected entry skips the callback but still reaches u()
                    // below.
                    if (selectDate != item) {
                        iCheckDate.onDateChecked(item)
                    }
                    this@CheckDatePopup.u()
                }
            }
        }
        rcv.adapter = adapter
    }
    /**
     * Implemented by the caller to receive the newly tapped DateInfo.
     */
    interface CheckDateCallback {
        fun onDateChecked(dateInfo: DateInfo)
    }

}
