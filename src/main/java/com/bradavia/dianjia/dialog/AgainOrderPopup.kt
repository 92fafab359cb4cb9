/*
 * Shows a bottom sheet listing the goods of an existing sheet so the user can tick items and
 * reorder them. The ticks live only in each Goods' isSelected flag. The row handlers, the
 * select-all toggle and the submit path all read and write that same flag, so the header icon has
 * to be recomputed wherever the flag changes. On submit, the selected goods become a JSON array
 * that is posted to the shopping cart endpoint. On success the local cart is reloaded and a
 * refresh event is broadcast. Then the user is either offered a jump to the cart or, after a
 * minimum amount check, sent to the payment screen.
 */
package com.bradavia.dianjia.dialog

import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.dianjia.mvp.settlement.pay.PayAct

import d.f.a.a.c.s

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.goods.list.GoodsViewHelper
import app.popup.ConfirmDialog
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.config.AppState
import app.widget.RecyclerViewHelper

import kotlinx.android.synthetic.main.popup_again_order.view.*

import org.greenrobot.eventbus.EventBus

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the host sheet-detail screen, which supplies the theme, the loading indicator, the current
 * sheet and navigation; both tint colors are resolved once, when this object is built.
 */
class AgainOrderPopup(
    val activity: SheetDetailAct,
) {

    /**
     * Resolves the theme attribute to a resource id and then to a color int; this requires the
     * attribute to point at a color resource. The result tints ticked icons, while normalColor
     * tints unticked ones.
     */
    val selectedColor: Int = run {
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        ContextCompat.getColor(activity, typedValue.resourceId)
    }
    val normalColor: Int = run {
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, typedValue, true)
        ContextCompat.getColor(activity, typedValue.resourceId)
    }

    /**
     * The list is handed to the popup as is, and ticking mutates isSelected on these same Goods
     * objects, so the caller sees the selection that was left when the popup closes; each call
     * builds a new popup view.
     */
    fun showPopup(goodsList: MutableList<Goods>) {
        XPopup.Builder(activity)
            .asCustom(MyBottomPopupView(goodsList))
            .L()
    }

    /**
     * Declared inner so the views and handlers can reach the activity and the two colors of the
     * enclosing object.
     */
    inner class MyBottomPopupView(var goodsList: MutableList<Goods>) : BottomPopupView(activity) {
        override fun getImplLayoutId(): Int = R.layout.popup_again_order

        /**
         * Height is 0.7 times the value returned by q for this context, truncated to an Int.
         */
        override fun getPopupHeight(): Int = (d.n.b.j.e.q(context) * 0.7f).toInt()

        /**
         * Sets the header icon from the current selection, attaches the adapter over goodsList,
         * then wires the row, select-all and two submit handlers.
         */
        override fun G() {
            // all() is true for an empty list, so an empty popup starts with the header ticked.
            if (goodsList.all { it.isSelected }) {
                iv_selectAll.setImageResource(R.mipmap.check_on)
                iv_selectAll.setColorFilter(selectedColor)
            } else {
                iv_selectAll.setImageResource(R.mipmap.check_off)
                iv_selectAll.setColorFilter(normalColor)
            }
            RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
            RecyclerViewHelper.setItemDecoration(rcv_goods, 5, 5, 0, 0)
            val adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_sheet_goods, goodsList) {
                override fun convert(holder: BaseViewHolder, item: Goods) {
                    GoodsViewHelper.loadGoodsPic(activity, holder.getView<ImageView>(R.id.iv_pic), item)
                    holder.setGone(R.id.tv_gift, true)
                    holder.setText(R.id.tv_itemName, item.itemName)
                    holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                    holder.setText(R.id.tv_itemNo, item.itemNo)
                    holder.setText(R.id.tv_itemSize, item.itemSize)
                    holder.setText(R.id.tv_itemPrice, NumberUtils.formatDouble(item.subAmt))
                    // When measureFlag is "1" the decimal quantity is shown, so 1.5 stays "1.5";
                    // otherwise the quantity is truncated toward zero, so 2.7 shows "2".
                    val num = if (item.measureFlag == "1") {
                        item.yhQty.toString()
                    } else {
                        item.yhQty.toInt().toString()
                    }
                    holder.setText(R.id.tv_yhQty, num)
                    // The line total is the unit subAmt times yhQty, e.g. 12.5 × 2 = 25.0 before
                    // formatting.
                    holder.setText(R.id.tv_yhAmt, NumberUtils.formatDouble(item.subAmt * item.yhQty))
                    holder.setGone(R.id.ll_doMsg, true)
                    if (StringUtil.isBlank(item.memo)) {
                        holder.setGone(R.id.ll_memo, true)
                    } else {
                        holder.setGone(R.id.ll_memo, false)
                        holder.setText(R.id.tv_memo, item.memo)
                    }
                    // The icon reference is captured here so the click listener below can retint
                    // this row without rebinding it.
                    val ivSelect = holder.getView<ImageView>(R.id.iv_select)
                    if (item.isSelected) {
                        holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                        ivSelect.setColorFilter(selectedColor)
                    } else {
                        holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                        ivSelect.setColorFilter(normalColor)
                    }
                    //选取商品
                    holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                        // Only this item flips, and only its own icon is redrawn directly; the
                        // header is then recomputed from the whole list so it stays consistent.
                        item.isSelected = !item.isSelected
                        if (item.isSelected) {
                            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                            ivSelect.setColorFilter(selectedColor)
                        } else {
                            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                            ivSelect.setColorFilter(normalColor)
                        }
                        if (goodsList.all { it.isSelected }) {
                            iv_selectAll.setImageResource(R.mipmap.check_on)
                            iv_selectAll.setColorFilter(selectedColor)
                        } else {
                            iv_selectAll.setImageResource(R.mipmap.check_off)
                            iv_selectAll.setColorFilter(normalColor)
                        }
                    }
                }
            }
            rcv_goods.adapter = adapter
            //全选
            ll_selectAll.setOnClickListener {
                // If every item is ticked, all are cleared; otherwise, even when only some are
                // ticked, all become ticked. The rows are redrawn through the adapter afterwards.
                if (goodsList.all { it.isSelected }) {
                    iv_selectAll.setImageResource(R.mipmap.check_off)
                    iv_selectAll.setColorFilter(normalColor)
                    for (item in goodsList) {
                        item.isSelected = false
                    }
                } else {
                    iv_selectAll.setImageResource(R.mipmap.check_on)
                    iv_selectAll.setColorFilter(selectedColor)
                    for (item in goodsList) {
                        item.isSelected = true
                    }
                }
                adapter.j()
            }
            //加入购物车
            tv_addCart.setOnClickListener {
                // Both buttons need at least one ticked item: mode 0 only adds to the cart, while
                // mode 1 adds and then heads to checkout.
                if (goodsList.any { it.isSelected }) {
                    submitCart(0)
                } else {
                    s.g("请选择商品")
                }
            }
            tv_pay.setOnClickListener {
                if (goodsList.any { it.isSelected }) {
                    submitCart(1)
                } else {
                    s.g("请选择商品")
                }
            }
        }

        /**
         * The loading indicator shown here is hidden by each of the three callbacks, so every
         * outcome clears it.
         */
        fun submitCart(mode: Int) {
            MobclickAgent.onEvent(activity, "againOrder")
            val map = ApiUrls.getCommonParams()
            activity.showLoading("请稍后...")
            // The JSON is built once and reused in the payment bundle, so the cart request and the
            // payment screen get the same snapshot of items and timestamps.
            val items = cartItems
            map["items"] = items
            NetManager.request(activity, ApiUrls.shoppingCartInfoUrl, map, object : BaseObserver() {
                override fun onSuccess(baseBean: BaseBean) {
                    activity.hideLoading()
                    // For sheets whose source is "yewuyuan" with approveFlag "0", the activity's
                    // cancelOrder is called after the items reach the cart.
                    if (activity.sheet!!.sheetSource == "yewuyuan"
                        && activity.sheet!!.approveFlag == "0"
                    ) {
                        activity.cancelOrder()
                    }
                    // The local goods are reloaded from the response and "refresh_cart" is posted
                    // before any dialog, so the cart is up to date whichever path follows.
                    GoodsUtil.loadGoods(baseBean.data)
                    EventBus.getDefault().post("refresh_cart")
                    if (mode == 0) {
                        ConfirmDialog(activity) {
                            if (it == 1) {
                                activity.openActivity(MainAct::class.java)
                                EventBus.getDefault().post("to_cart")
                            }
                        }.showWithLeft("已加入购物车，是否立即查看？", "再看看", "前往购物车", 1)
                    } else {
                        // The minimum comes from the sheet's own minDeliveryMomey for sheet
                        // numbers starting with "ZC"; otherwise it is the common setting's normal
                        // value when stockType is "0" and its refrigeration value for any other
                        // stockType.
                        val minmal = if (activity.sheet!!.sheetNo.startsWith("ZC")) {
                            NumberUtils.toScaledDouble(activity.sheet!!.minDeliveryMomey)
                        } else {
                            if ("0" == activity.sheet!!.stockType) {
                                NumberUtils.scaleDouble(AppState.getCommonSetting().normal)
                            } else {
                                NumberUtils.scaleDouble(AppState.getCommonSetting().refrigeration)
                            }
                        }
                        // The amount uses validPrice, not the subAmt shown in the rows: 3 × 4.0 =
                        // 12.0 against a 20.0 minimum opens the dialog instead of the payment
                        // screen.
                        val orderAmt = goodsList.filter { it.isSelected }.sumOf { it.yhQty * it.validPrice }
                        if (orderAmt < minmal) {
                            ConfirmDialog(activity) {
                                if (it == 1) {
                                    activity.openActivity(MainAct::class.java)
                                    EventBus.getDefault().post("to_cart")
                                }
                            }.showWithLeft("已加入购物车，商品总价未达到起送价¥$minmal,不能下单", "再看看", "前往购物车", 1)
                        } else {
                            s.f("已同步加入购物车")
                            val bundle = Bundle()
                            bundle.putString("items", items)
                            bundle.putString("itemNos", getItemNos())
                            // "ZC" sheets always pass stockType "2" to the payment screen; other
                            // sheets pass their own stockType.
                            bundle.putString("stockType", if (activity.sheet!!.sheetNo.startsWith("ZC")) {
                                "2"
                            } else {
                                activity.sheet!!.stockType
                            })
                            // first{} needs a ticked item; the buttons only call submitCart after
                            // any() has confirmed that one exists.
                            bundle.putString("sourceNo", goodsList.first { it.isSelected }.sourceNo)
                            activity.openActivity(PayAct::class.java, bundle)
                        }
                    }
                }

                // On failure the cart is not reloaded and no event is posted; only the message is
                // reported and loading is hidden.
                override fun onFailure(code: Int, errorMsg: String) {
                    s.b(errorMsg)
                    activity.hideLoading()
                }

                override fun onServerError(baseBean: BaseBean) {
                    s.c(baseBean.msg)
                    activity.hideLoading()
                }
            })
        }

        /**
         * Joins the itemNo of each ticked item with commas and drops the trailing one, so A1 and
         * B2 give "A1,B2" and no selection gives "".
         */
        private fun getItemNos(): String {
            val sb = StringBuffer()
            for (goods in goodsList) {
                if (goods.isSelected) {
                    sb.append(goods.itemNo + ",")
                }
            }
            return if (!StringUtil.isBlank(sb.toString())) {
                sb.toString().substring(0, sb.toString().length - 1)
            } else {
                ""
            }
        }

        /**
         * 获取订单项
         */
        private val cartItems: String
            /**
             * Each ticked item becomes one object: origPrice is filled from validPrice and
             * validPrice from price. createDate is the current time, formatted separately for each
             * item, specType is always "0" and branchNo comes from the admin. If building one
             * object throws, that item is logged and left out while the rest are still sent.
             */
            private get() {
                val jsonArray = JSONArray()
                goodsList.forEach {
                    if (it.isSelected) {
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put("itemNo", it.itemNo)
                            jsonObject.put("realQty", it.yhQty)
                            jsonObject.put("sourceNo", it.sourceNo)
                            jsonObject.put("origPrice", it.validPrice)
                            jsonObject.put("validPrice", it.price)
                            jsonObject.put("createDate",
                                DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.dateTimePattern))
                            jsonObject.put("sourceType", it.sourceType)
                            jsonObject.put("specType", "0")
                            jsonObject.put("branchNo", AppState.getAdmin().branchNo)
                            jsonArray.put(jsonObject)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                return jsonArray.toString()
            }
    }
}
