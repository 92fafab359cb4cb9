/*
 * Shows a bottom sheet that lists cart groups, each with its own totals, and opens the payment
 * screen for one chosen group. showOrderPopup hands the groups, the two replenish types and the
 * two sheet numbers to an inner popup. That popup's onCreate binds each group to a row showing the
 * selected item count, the total quantity and the money total. The row also decides whether the
 * replenish and pay buttons show, based on the group type and the common ordering-time window.
 * Both buttons call goToPay with the total computed at bind time; goToPay validates the group,
 * packs the selected goods into a Bundle, starts PayAct and dismisses the popup.
 */
package com.bradavia.dianjia.dialog

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.mvp.settlement.pay.PayAct
import d.f.a.a.c.s
import app.goods.list.PromotionHelper
import app.config.AppState
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.popup_cart_order.view.*
import org.json.JSONArray
import org.json.JSONObject

class CartOrderPopup(val activity: RxAppCompatActivity) {
    fun showOrderPopup(
        goodsGroupList: MutableList<GoodsGroup>,
        normalReplenishType:String,
        coldReplenishType:String,
        normalSheetNo:String,
        coldSheetNo:String
    ){
        val xPopup = XPopup.Builder(activity)
        // The popup is an inner class, so it reads the outer activity for its base view, its
        // layout helpers and for starting PayAct.
        val popup = MyBottomPopupView(goodsGroupList,normalReplenishType,coldReplenishType,normalSheetNo,coldSheetNo)
        xPopup.asCustom(popup).show()
    }

    /**
     * Holds the group list and the replenish settings for one showing; the adapter binds directly
     * over the same list reference.
     */
    inner class MyBottomPopupView(
        var goodsGroupList: MutableList<GoodsGroup>,
        var normalReplenishType: String,
        var coldReplenishType: String,
        var normalSheetNo: String,
        var coldSheetNo: String,
    ) : BottomPopupView(activity){
        override fun getImplLayoutId(): Int {
            return R.layout.popup_cart_order
        }

        override fun getMaxHeight(): Int {
            // Caps the sheet at 70% of the window height, so a 2000px window allows at most
            // 1400px.
            return (XPopupUtils.getWindowHeight(context) * .7f).toInt()
        }

        override fun onCreate() {
            RecyclerViewHelper.setBaseVertical(activity,rcv_order)
            RecyclerViewHelper.setItemDecoration(rcv_order,7,7,0,0)
            // Each row is bound from one GoodsGroup; goodsType "0" and "1" select the normal and
            // refrigerated icons, and any other value gets the third icon.
            val goodsAdapter = object : BaseQuickAdapter<GoodsGroup, BaseViewHolder>(R.layout.popup_item_cart_order, goodsGroupList){
                override fun convert(holder: BaseViewHolder,item: GoodsGroup){
                    holder.setText(R.id.tv_souceName,item.sourceName)
                    when(item.goodsType){
                        "0" -> {
                            holder.setImageResource(R.id.iv_groupType,R.mipmap.cart_normal)
                        }
                        "1" -> {
                            holder.setImageResource(R.id.iv_groupType,R.mipmap.cart_refrigeration)
                        }
                        else -> {
                            holder.setImageResource(R.id.iv_groupType,R.mipmap.cart_rection)
                        }
                    }
                    var money = 0.0
                    for (good in item.goodsList) {
                        // Only selected goods add to the total: resolved price times count. This
                        // step also writes the resolved price back into good.currentPrice as a
                        // side effect.
                        money += if(good.isSelected){
                            good.currentPrice = PromotionHelper.resolvePrice(good)
                            (if(good.currentPrice!=good.price) good.currentPrice else good.price) * good.count
                        }else
                            0.0
                    }
                    // The sum is rounded through NumberUtils before it is displayed and before it
                    // is compared with startMoney in goToPay.
                    money = NumberUtils.instance.toScaledDouble(money)

                    holder.setText(R.id.tv_sku, item.goodsList.count { it.isSelected }.toString())
                    // Counts can be fractional and the sum is truncated, so selected counts of 1.5
                    // and 2.0 display as "3".
                    holder.setText(R.id.tv_count, item.goodsList.sumOf { if(it.isSelected) it.count else 0.0 }.toInt().toString())
                    holder.setText(R.id.tv_money, money.toString())
                    // The replenish button starts hidden and is shown only for a group of type "0"
                    // or "1" whose matching replenish type is "0". Other group types never show
                    // it.
                    holder.setGone(R.id.tv_toReplenish, true)
                    when (item.goodsType) {
                        "0" -> {
                            if (normalReplenishType == "0") holder.setGone(R.id.tv_toReplenish, false)
                        }
                        "1" -> {
                            if (coldReplenishType == "0") holder.setGone(R.id.tv_toReplenish, false)
                        }
                    }
                    // Outside the configured ordering window, hide the order buttons and show the allowed times
                    try{
                        // Sets the default of pay visible and time hint hidden; this default also
                        // stands if any time fails to parse below.
                        holder.setGone(R.id.ll_orderTime,true)
                        holder.setGone(R.id.tv_toPay, false)
                        // Equal start and end times disable the window check entirely, leaving
                        // ordering always open.
                        if(AppState.commonSetting.orderStartTime!= AppState.commonSetting.orderEndTime){
                            // Times are compared as plain integers with the colon stripped, so
                            // "08:30" becomes 830 and "17:05" becomes 1705; an order is allowed
                            // only while start <= now <= end, across midnight when the start is later.
                            val nowTime = Integer.parseInt(DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.shortTimePattern).replace(":",""))
                            val orderStartTime = Integer.parseInt(AppState.commonSetting.orderStartTime.replace(":",""))
                            val orderEndTime = Integer.parseInt(AppState.commonSetting.orderEndTime.replace(":",""))
                            // With start 2200 and end 600, a now of 1200 satisfies 1200 > 600 &&
                            // 1200 < 2200, so ordering is blocked; a now of 2300 is allowed.
                            if(if (orderStartTime <= orderEndTime) nowTime > orderEndTime || nowTime < orderStartTime else nowTime > orderEndTime && nowTime < orderStartTime){
                                holder.setGone(R.id.tv_toReplenish, true)
                                holder.setGone(R.id.tv_toPay, true)
                                holder.setGone(R.id.ll_orderTime,false)
                                holder.setText(R.id.tv_orderStartTime,AppState.commonSetting.orderStartTime)
                                holder.setText(R.id.tv_orderEndTime, AppState.commonSetting.orderEndTime)
                            }
                        }
                    }catch (e : Exception){
                        e.printStackTrace()
                        LogUtils.instance.infoDefault("判断下单时间错误")
                    }
                    // Both listeners capture the money value from this bind; they do not recompute
                    // it at click time.
                    holder.getView<TextView>(R.id.tv_toReplenish).setOnClickListener {
                        goToPay(item,money,true)
                    }
                    holder.getView<TextView>(R.id.tv_toPay).setOnClickListener {
                        goToPay(item,money,false)
                    }
                }
            }
            rcv_order.adapter = goodsAdapter
        }

        /**
         * Replenishing skips the minimum-amount check but still requires at least one selected
         * good.
         */
        fun goToPay(group: GoodsGroup,money: Double,replenish: Boolean){
            // This check guarantees the list is non-empty, which the goodsList[0] read further
            // down depends on.
            if(!group.goodsList.any{it.isSelected}){
                s.g("请选商品")
                return
            }
            if(money<group.startMoney && !replenish){
                s.g("未达到起送价")
                return
            }
            val items = JSONArray()
            val itemNosSB = StringBuffer()
            for(good in group.goodsList){
                // Every selected good with a positive count goes into itemNos, but only goods with
                // isChange set are also added to the items JSON.
                if (good.isSelected && good.count > 0) {
                    itemNosSB.append("${good.itemNo},")
                    if(good.isChange){
                        try {
                            val combo = JSONObject()
                            combo.put("itemNo", good.itemNo)
                            combo.put("realQty", good.count)
                            combo.put("sourceNo", good.sourceNo)
                            combo.put("origPrice", good.origPrice)
                            // The price is resolved again here rather than reused from the bind,
                            // so it reflects the promotion state at click time.
                            good.currentPrice = PromotionHelper.resolvePrice(good)
                            combo.put("validPrice", if (good.currentPrice!=good.price) good.currentPrice else good.price)
                            combo.put("sourceType", good.sourceType)
                            combo.put("sourceType", good.sourceType)
                            combo.put("createDate", good.createDate)
                            combo.put("branchNo", AppState.admin.branchNo)
                            combo.put("parentItemNo", good.parentItemNo)
                            items.put(combo)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            val bundle = Bundle()
            bundle.putString("items", items.toString())
            // Drops the trailing comma, so "A,B," becomes "A,B".
            bundle.putString("itemNos", itemNosSB.toString().removeSuffix(","))
            bundle.putString("stockType", group.goodsType)
            // The source number is taken from the group's first good, whether or not that good is
            // selected.
            bundle.putString("sourceNo", group.goodsList[0].sourceNo)
            // The flag is inverted against the argument: "0" means replenish and "1" means a
            // normal order.
            bundle.putString("couldReplenishment", if (replenish) "0" else "1")
            // Groups of any type other than "0" or "1" are sent without a replenishSheet.
            if ("0" == group.goodsType) {
                bundle.putString("replenishSheet", normalSheetNo)
            } else if ("1" == group.goodsType) {
                bundle.putString("replenishSheet", coldSheetNo)
            }
            val intent = Intent(activity, PayAct::class.java)
            intent.putExtra("bundle", bundle)
            activity.startActivity(intent)
            // The popup is dismissed only after PayAct has been started, and only when every check
            // above has passed.
            dismiss()
        }
    }
}
