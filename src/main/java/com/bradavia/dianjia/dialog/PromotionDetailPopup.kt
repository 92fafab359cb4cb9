/*
 * Shows a bottom popup describing one promotion on one product: a title, a row per tier with its
 * condition text and, for gift promotions, a nested list of gifts. The sheetNo of pGoods decides
 * both which list on goods feeds the rows and how each row's condition is worded, using the same
 * substring checks in the same order in both places. A filterType of "0" picks the lists whose
 * names start with "a" and hides the all-goods link. Any other filterType picks the other lists
 * and lets that link open GoodsPoolAct.
 */
package com.bradavia.dianjia.dialog

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.mvp.goods.goods_pool.GoodsPoolAct
import d.e.a.a.a.b
import d.n.b.e_2

class PromotionDetailPopup(val activity: RxAppCompatActivity) {

    fun showPromotionDetail(goods: Goods, pGoods: PromotionGoods) {
        val popup = e_2.a(activity).e(MyBottomPopupView(goods,pGoods))
        popup.L()
    }

    inner class MyBottomPopupView (var goods: Goods,var pGoods: PromotionGoods): BottomPopupView(activity) {
        override fun getImplLayoutId(): Int = R.layout.popup_promotion_detail

        /**
         * Height is half of q(context), so 1920 gives 960.
         */
        override fun getPopupHeight(): Int = (d.n.b.j.e_2.q(context) * 0.5f).toInt()

        override fun G() {
            findViewById<TextView>(R.id.tv_title).text = pGoods.promotionName

            // 获取对应的促销明细列表
            val aszPromotionGoods = if(pGoods.sheetNo.contains("SZ")) {
                if(pGoods.filterType == "0") goods.aszPromotionGoods else goods.szPromotionGoods
            } else if(pGoods.sheetNo.contains("BF"))
                if(pGoods.filterType == "0") goods.abfPromotionGoods else goods.bfPromotionGoods
            else if(pGoods.sheetNo.contains("BG"))// 买M赠N
                goods.bgPromotionGoods
            else if(pGoods.sheetNo.contains("MJ"))// 满减
                if(pGoods.filterType == "0") goods.amjPromotionGoods else goods.mjPromotionGoods
            else if(pGoods.sheetNo.contains("MQ"))// 满减
                goods.mqPromotionGoods
            else arrayListOf()
            RecyclerViewHelper.setBaseVertical(activity,findViewById(R.id.rcv_detail))
            findViewById<RecyclerView>(R.id.rcv_detail).run { RecyclerViewHelper.setItemDecoration(this,5,5,0,0) }

            val goodsListAdapter = object: b<PromotionGoods,BaseViewHolder>(R.layout.item_goods_detail_promotion_detial,aszPromotionGoods) {
                override fun K(holder: BaseViewHolder, item: PromotionGoods) {
                    val rcvGift =  holder.getView<RecyclerView>(R.id.rcvGift)// 赠品列表
                    // SZ and BF tiers are both worded as a spend threshold in yuan, with the gifts
                    // listed below.
                    if(pGoods.sheetNo.contains("SZ") || pGoods.sheetNo.contains("BF")) {// 满额送赠品
                        rcvGift.visibility = View.VISIBLE
                        holder.setText(R.id.tv_condition,"购买满${item.reachVal}元送赠品：")
                        setGiftAdapter(rcvGift, item)
                    }else if(pGoods.sheetNo.contains("BG")){// 买M赠N
                        rcvGift.visibility = View.VISIBLE
                        // For weighed goods (measureFlag "1") the quantity is shown as stored;
                        // otherwise only its integer form is shown, so a fractional part never
                        // appears.
                        val isWeight = goods.measureFlag == "1" // 是否称重
                        val buyQty = if(isWeight) "${item.buyQty}" else "${item.buyQty.toInt()}"
                        // A bgType of "1" words the tier as repeating for each purchased quantity;
                        // any other value words it as a single threshold.
                        if(item.bgType == "1") holder.setText(R.id.tv_condition,"每买${buyQty}${goods.unit}送赠品：")
                        else holder.setText(R.id.tv_condition,"买满${buyQty}${goods.unit}送赠品：")
                        // giftListQty is overwritten with the integer form of giftQty, which
                        // contains no "/", so setGiftAdapter always builds a single gift row for
                        // BG tiers. This changes the item held in the goods list.
                        item.giftListQty = "${item.giftQty.toInt()}"
                        setGiftAdapter(rcvGift, item)
                    }else if(pGoods.sheetNo.contains("MJ")){// 满减
                        // MJ and MQ tiers have no gifts. Row views are recycled, so each branch
                        // sets the gift list's visibility itself.
                        rcvGift.visibility = View.GONE
                        if(item.bgType == "1") holder.setText(R.id.tv_condition,"每买${item.reachVal}元减${item.subMoney}元")
                        else holder.setText(R.id.tv_condition,"买满${item.reachVal}元减${item.subMoney}元")
                    }else if(pGoods.sheetNo.contains("MQ")) {// 满减
                        rcvGift.visibility = View.GONE
                        val buyQty = if(goods.measureFlag == "1") "${item.buyQty}" else "${item.buyQty.toInt()}"
                        if(item.bgType == "1") holder.setText(R.id.tv_condition,"每买${buyQty}${goods.unit}减${item.subMoney}元")
                        else holder.setText(R.id.tv_condition,"买满${buyQty}${goods.unit}减${item.subMoney}元")
                    }

                    if(pGoods.filterType == "0") holder.setGone(R.id.tv_allGoods,true)
                    else {
                        holder.setGone(R.id.tv_allGoods,false)
                        // The click passes the tapped tier, plus the product's sourceType and
                        // sourceNo, inside a Bundle stored under the "bundle" extra.
                        holder.getView<TextView>(R.id.tv_allGoods).setOnClickListener {
                            val bundle = Bundle()
                            bundle.putSerializable("promotionGoods",item)
                            bundle.putString("sourceType",goods.sourceType)
                            bundle.putString("sourceNo",goods.sourceNo)

                            val intent = Intent(activity,GoodsPoolAct::class.java)
                            intent.putExtra("bundle",bundle)
                            activity.startActivity(intent)
                        }
                    }

                }
            }
            findViewById<RecyclerView>(R.id.rcv_detail).adapter = goodsListAdapter
        }

        // 设置赠品列表
        fun setGiftAdapter(rcvGift: RecyclerView, pGoods: PromotionGoods) {
            val giftGoodsList = arrayListOf<PromotionGoods>()
            if(pGoods.giftListQty.contains("/")) {// 说明是多个赠品
                val giftNameList = pGoods.giftName.split("/")
                val giftQtyList = pGoods.giftListQty.split("/")
                val giftUnitNoList = pGoods.giftUnitNo.split("/")
                for(position in giftQtyList.indices) {
                    val gift = PromotionGoods()
                    gift.let {
                        it.giftName = giftNameList[position]
                        it.giftListQty = giftQtyList[position]
                        it.giftUnitNo = giftUnitNoList[position]
                    }
                    giftGoodsList.add(gift)
                }
            }else giftGoodsList.add(pGoods)

            RecyclerViewHelper.setBaseVertical(activity,rcvGift)
            rcvGift.adapter = PromotionGiftAdapter(giftGoodsList,R.layout.item_goods_detail_promotion_gift,giftGoodsList)
        }
    }

}
