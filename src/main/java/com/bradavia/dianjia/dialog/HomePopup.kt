/*
 * Shows a centered popup of images taken from popupHomeList, with a close icon. Each image is
 * loaded with Glide from a base URL plus the item's picUrl. Tapping an image whose popupType is
 * "0" sends a coupon claim for that item's batch number, and ClaimCallback passes the server's
 * answer to s.
 */
package com.bradavia.dianjia.dialog

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.PopupHome
import d.e.a.a.a.b
import d.f.a.a.c.s
import d.n.b.f.c_2
import d.n.b.j.e_2
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.widget.RecyclerViewHelper

/**
 *
 * 首页弹窗
 */
class HomePopup(val activity: RxAppCompatActivity, val popupHomeList: MutableList<PopupHome>) {

    /**
     * Returns the popup view so the caller can keep a handle on it.
     */
    fun showPopup(): BasePopupView {
        val builder = d.n.b.e_2.a(activity);
        builder.m(false);
        builder.l(false)

        val basePopupView = MyCenterPopupView()
        builder.e(basePopupView);
        basePopupView.L()
        return basePopupView
    }

    inner class MyCenterPopupView() : CenterPopupView(
        activity
    ) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_home
        }

        override fun getPopupWidth(): Int {
            return (e_2.s(context) * 0.9f).toInt()
        }

        override fun getMaxWidth(): Int {
            return (e_2.s(context) * 0.9f).toInt()
        }

        override fun getMaxHeight(): Int {
            return (e_2.q(context) * 0.8f).toInt()
        }

        override fun getPopupAnimator(): c_2? {
            return super.getPopupAnimator()
        }

        override fun G() {
            val rcv = findViewById<RecyclerView>(R.id.rcv)
            val iv_close = findViewById<ImageView>(R.id.iv_close)
            // The adapter wraps popupHomeList directly, so the rows follow that list's contents.
            val homeListAdapter = object : b<PopupHome, BaseViewHolder>(R.layout.item_home_popup, popupHomeList) {
                override fun K(holder: BaseViewHolder, item: PopupHome) {
                    // Plain concatenation with no separator added: a prefix "P" and picUrl "x.png"
                    // load "Px.png".
                    val picUrl = "${ApiUrls.instance.homePopupPicUrl}${item.picUrl}"
                    val iv_pic = holder.getView<ImageView>(R.id.iv_pic)
                    // The placeholder shows while loading, and the error image shows if the load
                    // fails.
                    Glide.with(activity).load(picUrl).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(iv_pic)
                    // Only popupType "0" gets a tap action; other types are display-only.
                    if (item.popupType == "0")
                        iv_pic.setOnClickListener { claimBatch(item.batchNo) }
                }
            }
            RecyclerViewHelper.setBaseVertical(context, rcv)
            RecyclerViewHelper.setItemDecoration(rcv, 5, 5, 0, 0)
            rcv.adapter = homeListAdapter
            // The close icon is the only exit wired here.
            iv_close.setOnClickListener { u() }
        }
    }

    /**
     *
     * 按批次领取
     */
    fun claimBatch(batchNo: String) {
        // Adds giveOutBatch to the shared request parameters and posts them to
        // couponsByBatchNoUrl; the popup stays open while the request runs.
        val baseParams = ApiUrls.instance.getCommonParams()
        baseParams.put("giveOutBatch", batchNo)
        NetManager.request(activity, ApiUrls.instance.couponsByBatchNoUrl, baseParams, ClaimCallback())
    }

    /**
     * Each outcome goes to a different s method: a fixed success text, the failure message, or the
     * msg field of the server's BaseBean.
     */
    class ClaimCallback : BaseObserver() {
        override fun onSuccess(baseBean: BaseBean) {
            s.f("领取成功")
        }

        override fun onFailure(code: Int, errorMeg: String) {
            s.b(errorMeg)
        }

        override fun onServerError(baseBean: BaseBean) {
            s.c(baseBean.msg)
        }
    }
}
