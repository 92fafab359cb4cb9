/*
 * Shows a centered popup listing PromotionGoods entries, one row each with sheet number, formatted
 * amount, memo and an online-payment marker. showMjDetailPopup wraps the given list in an inner
 * MyCenterPopupView, passes it through the e_2 builder chain and returns that same instance so the
 * caller keeps a handle on it. The inner view sizes itself from d.n.b.j.e_2 measurements of its
 * context. In G it wires the close icon and fills the RecyclerView from the list it was built
 * with.
 */
package com.bradavia.dianjia.dialog

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppEnvironment
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.PromotionGoods
import d.e.a.a.a.b
import d.n.b.e_2
import d.n.b.f.c_2

class MJDetailPopup(val activity: RxAppCompatActivity) {

    fun showMjDetailPopup(mjmqList: List<PromotionGoods>): BasePopupView {
        val popupView= MyCenterPopupView(mjmqList)
        e_2.a(activity).m(false).l(false).e(popupView).L()

        return popupView
    }

    inner class MyCenterPopupView (var mjmqList: List<PromotionGoods>): CenterPopupView(activity) {
        override fun getImplLayoutId(): Int = R.layout.popup_mjdetail

        /**
         * Width and max width are both 90% of the same measurement, so the popup is held at
         * exactly that width; for example, 1080 gives 972.
         */
        override fun getPopupWidth(): Int = (d.n.b.j.e_2.s(context) * 0.9f).toInt()
        override fun getMaxWidth(): Int = (d.n.b.j.e_2.s(context) * 0.9f).toInt()
        /**
         * Height is capped at half of q(context), so 2400 gives 1200 and a longer list scrolls
         * inside rcv.
         */
        override fun getMaxHeight(): Int = (d.n.b.j.e_2.q(context) * 0.5f).toInt()
        override fun getPopupAnimator(): c_2?  = super.getPopupAnimator()

        override fun G() {
            val rcv = findViewById<RecyclerView>(R.id.rcv)
            findViewById<ImageView>(R.id.iv_close).setOnClickListener { u() }
            RecyclerViewHelper.setBaseVertical(activity,rcv)
            val goodsListAdapter = object: b<PromotionGoods, BaseViewHolder>(R.layout.popup_item_mjmq,mjmqList) {
                override fun K(holder: BaseViewHolder, item: PromotionGoods) {
                    // In the sales environment the sheet number view is hidden; otherwise it shows
                    // promotionSheetNo.
                    if(AppEnvironment.isSalesEnv()) holder.setGone(R.id.tv_sheetNo,true)
                    else holder.setText(R.id.tv_sheetNo,item.promotionSheetNo)
                    holder.setText(R.id.tv_money, NumberUtils.formatAmount(item.bonousAmt))
                    holder.setText(R.id.tv_memo,item.memo)
                    
                    // The online-pay marker is visible only when onlinePayFlag is exactly "1"; any
                    // other value hides it.
                    holder.setGone(R.id.tv_onlinePayFlag,!item.onlinePayFlag.equals("1"))
                }
            }
            rcv.adapter = goodsListAdapter
        }
    }
}
