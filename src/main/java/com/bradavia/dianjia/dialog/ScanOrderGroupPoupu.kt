/*
 * Shows a bottom popup that lists the rows of a given ScanOrderAdapter in a vertical RecyclerView.
 * The popup keeps no data of its own, and its close icon and confirm button run the same two
 * steps: they ask the ScanOrderAct to refresh its list and then call u().
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct

import app.ViewIds
import app.scanorder.adapter.ScanOrderAdapter
import d.n.b.j.e_2

class ScanOrderGroupPoupu(val activity: ScanOrderAct) {

    fun showGroupPopup(adapter: ScanOrderAdapter): BasePopupView {
        return XPopup.Builder(activity)
            .m(false)
            .l(false)
            .n(false)
            .asCustom(MyBottomPopupView(adapter)).show()
    }

    inner class MyBottomPopupView(var adapter: ScanOrderAdapter) :
        BottomPopupView(activity) {
        // At most 80% of the window height
        override fun getMaxHeight(): Int {
            // The value from e_2.q(context) is scaled by 0.8 and truncated, so 1000 gives 800.
            return (e_2.q(context) * 0.8).toInt()
        }


        override fun getImplLayoutId(): Int {
            return R.layout.popup_scan_order_group
        }

        override fun G() {
            findViewById<RecyclerView>(ViewIds.rcv_goods).layoutManager = LinearLayoutManager(activity)
            // The caller's own adapter instance is attached as it is, and no data is set here.
            findViewById<RecyclerView>(ViewIds.rcv_goods).adapter = adapter
            findViewById<ImageView>(ViewIds.iv_close).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View) {
                    // The refresh comes before u(), and closing does exactly what confirming does.
                    activity.refreshList()
                    u()
                }
            })
            findViewById<TextView>(ViewIds.tv_sure).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View) {
                    activity.refreshList()
                    u()
                }
            })
        }

    }
}
