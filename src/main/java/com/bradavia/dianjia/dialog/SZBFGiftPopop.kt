/*
 * Shows a gift-selection dialog for settlement promotions that the caller receives back as a
 * BasePopupView. showGiftPopup picks the title from the promotionType of the first item in the
 * first group, then builds the view with m(false) and l(false). The inner view lists the groups in
 * a three-column grouped grid through SzbfGiftAdapter, which shares the same lists. Confirming
 * checks the isChoose flags on every item.
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.groupedadapter.layoutmanger.GroupedGridLayoutManager
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.SettlementSZBF
import common.util.ToastUtil
import app.popup.ActionCallback
import app.popup.SzbfGiftAdapter

class SZBFGiftPopop(
    val activity: RxAppCompatActivity,
    val iSelectFinish: ActionCallback,
) {

    /**
     * Only showGiftPopup changes this; the inner view reads it in G(), so it shows whatever title
     * was set most recently.
     */
    var title = "请选择赠品"
        private set

    fun showGiftPopup(szbfList: MutableList<MutableList<SettlementSZBF>>, isReselect: Boolean): BasePopupView {

        // first() throws NoSuchElementException when the outer list or its first group is empty.
        // "SZ" selects the first-gift title, "BF" and "RBF" the full-purchase gift title, and
        // anything else the generic one.
        when (szbfList.first().first().promotionType) {
            "SZ" -> {
                title = "请选择首赠赠品"
            }

            "BF","RBF" -> {
                title = "请选择满赠赠品"
            }

            else -> {
                title = "请选择赠品"
            }
        }
        // apply calls L() on the built view and returns that same view to the caller.
        return XPopup.Builder(activity)

            .m(false)
            .l(false)
            .asCustom(MyCenterPopupView(szbfList, isReselect))
            .apply { L() }
    }


    /**
     * Holds the caller's lists, so isChoose changes made through the adapter are seen by the
     * confirm check.
     */
    inner class MyCenterPopupView(var szbfList: MutableList<MutableList<SettlementSZBF>>, var reselect: Boolean) : CenterPopupView(activity) {



        override fun getImplLayoutId(): Int {
            return R.layout.popup_szbf_gift

        }

        override fun getPopupWidth(): Int {
            return (XPopupUtils.s(context) * 0.9f).toInt()
        }

        override fun getPopupHeight(): Int {
            return (XPopupUtils.q(context) * 0.7f).toInt()
        }

        override fun getMaxWidth(): Int {
            return (XPopupUtils.s(context) * 0.9f).toInt()
        }

        override fun getMaxHeight(): Int {
            return (XPopupUtils.q(context) * 0.7f).toInt()
        }

        override fun getPopupAnimator(): PopupAnimator? {
            return super.getPopupAnimator()
        }

        override fun G() {
            findViewById<LinearLayout>(R.id.ll_exchangeGoods).visibility=View.GONE
            findViewById<TextView>(R.id.tv_title).text = title

            val giftAdapter = SzbfGiftAdapter(activity, szbfList,reselect)
            // Three columns; the adapter is also handed to the layout manager.
            findViewById<RecyclerView>(R.id.rcv).layoutManager=GroupedGridLayoutManager(activity,3,giftAdapter)
            findViewById<RecyclerView>(R.id.rcv).adapter = giftAdapter

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                // True if any item in any group has isChoose set.
                val anyChosen = szbfList.any { szbf->
                    szbf.any { it.isChoose }
                }

                if (anyChosen) {
                    // The callback fires only when giftAdapter.anyChosen is also true. u() runs
                    // whenever the list check passes, so the dialog can close without firing the
                    // callback.
                    if (giftAdapter.anyChosen) iSelectFinish.onTriggered()
                    //关闭界面
                    u()
                } else {
                    // With nothing chosen, the dialog stays open.
                    ToastUtil.show("请选择一个赠品套餐")
                }
            }
        }
    }
}
