/*
 * Shows a centered list popup with a title, a RecyclerView driven by a caller-supplied adapter, a
 * close icon, and an optional confirm button that fires the optional callback. show2 stores title
 * and isSureVisible on the SelectPopup instance before building the view. The inner popup reads
 * those fields when it wires its views, so they must be set first. The popup is sized at 90% of
 * XPopupUtils.s and 80% of XPopupUtils.q.
 */
package com.bradavia.dianjia.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.widget.RecyclerViewHelper
import app.popup.ActionCallback
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.dianjia.R

/**
 * T is only the adapter's item type. The class holds no items, so any item click handling must
 * live in the adapter the caller passes.
 */
class SelectPopup<T>(private val context: Context,val  callback: ActionCallback? = null) {
    var isSureVisible:Boolean=false
    var title:String="请选择"
    fun show2(
        title: String,
        adapter: BaseQuickAdapter<T, BaseViewHolder>,
        isSureVisible:Boolean=false
    ): BasePopupView {
        this.title=title
        this.isSureVisible=isSureVisible
        // Both builder flags receive !isSureVisible, so they are true only when the confirm button
        // is hidden.
        val dialog = XPopup.Builder(context)
            .m(!isSureVisible)
            .l(!isSureVisible)
            .asCustom(MyCenterPopupView(adapter))
        dialog.show()
        return dialog
    }

    inner class MyCenterPopupView(var adapter: BaseQuickAdapter<T, BaseViewHolder>) : CenterPopupView(this@SelectPopup.context) {
        override fun G() {
            // The title and the confirm visibility come from the outer fields that show2 just set.
            findViewById<TextView>(ViewIds.tv_title).text = title
            findViewById<TextView>(ViewIds.tv_sure).visibility = if (isSureVisible) View.VISIBLE else View.GONE
            RecyclerViewHelper.setBaseVertical(context, findViewById<RecyclerView>(ViewIds.rcv))
            findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
            // The listener is attached even when the button is GONE. If callback is null, a tap
            // only calls u().
            findViewById<TextView>(ViewIds.tv_sure).setOnClickListener {
                callback?.onTriggered()
                u()
            }
            findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
                u()
            }
        }

        /**
         * Height and max height use the same 80% ratio (for example, 2000 gives 1600), while width
         * and max width use 90%.
         */
        override fun getPopupHeight(): Int {
            return (XPopupUtils.q(context) * 0.8F).toInt()
        }

        override fun getPopupWidth(): Int {
            return (XPopupUtils.s(context) * 0.9F).toInt()
        }

        override fun getMaxHeight(): Int {
            return (XPopupUtils.q(context) * 0.8F).toInt()
        }

        override fun getMaxWidth(): Int {
            return (XPopupUtils.s(context) * 0.9F).toInt()
        }

        override fun getPopupAnimator(): PopupAnimator {
           return super.getPopupAnimator()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_select
        }
    }
}
