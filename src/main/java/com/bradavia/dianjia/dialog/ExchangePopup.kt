/*
 * Shows a centered popup listing exchangeable goods, where the user raises or lowers each item's
 * exchange count within 0 and its coupon quantity. Counts are written straight into the shared
 * Goods objects of exchangeList, and raised goods are appended once to the caller's
 * exchangeGoodsList, so both lists reflect the choices after the popup closes. Items with specType
 * "2" instead open ExchangeGoodsPopup, whose callback refreshes that row. The exchanged flag
 * records any change, and the confirm button calls iSelectFinish only when it is true.
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import d.e.a.a.a.b
import d.f.a.a.c.s
import d.n.b.f.c_2
import d.n.b.j.e_2
import app.popup.ActionCallback
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.popup_szbf_gift.view.*

/**
 *
 * 商品兑换
 */
class ExchangePopup(val activity: RxAppCompatActivity, val iSelectFinish: ActionCallback) {

    // Set to true by every accepted decrement, increment or detail callback; the confirm button
    // reads it to decide whether iSelectFinish.onTriggered() runs.
    var exchanged: Boolean = false

    // exchangeList supplies the rows; exchangeGoodsList is mutated in place by
    // IncreaseClickListener and passed on to ExchangeGoodsPopup, so the caller should keep its
    // reference to read the selection.
    fun showExchangeDialog(exchangeList: MutableList<Goods>, exchangeGoodsList: MutableList<Goods>): BasePopupView {
        val builder = d.n.b.e_2.a(activity);
        builder.m(false);
        builder.l(false)
        val basePopupView = MyCenterPopupView(exchangeList, exchangeGoodsList)
        builder.e(basePopupView);
        basePopupView.L()
        return basePopupView
    }

    inner class MyCenterPopupView(
        var exchangeList: MutableList<Goods>,var exchangeGoodsList: MutableList<Goods>
    ) : CenterPopupView(
        activity
    ) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_szbf_gift
        }

        /**
         * Width is 90% of e_2.s(context), truncated; for example 1080 gives 972. The height below
         * uses 80% of e_2.q(context) the same way.
         */
        override fun getPopupWidth(): Int {
            return (e_2.s(context) * 0.9f).toInt()
        }

        override fun getPopupHeight(): Int {
            return (e_2.q(context) * 0.8f).toInt()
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
            tv_title.text = "商品兑换"
            tv_explain.visibility = View.GONE
            ll_exchangeGoods.visibility = View.GONE
            // u() runs whether or not anything changed; only the callback depends on exchanged.
            tv_sure.setOnClickListener {
                if (exchanged)
                    iSelectFinish.onTriggered()
                u()
            }
            RecyclerViewHelper.setBaseVertical(activity, rcv)
            RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 0, 0)
            // The adapter is given exchangeList itself, not a copy, so count edits land on the
            // caller's Goods objects.
            val exchangeGoodsAdapter = ExchangeGoodsAdapter(R.layout.popup_item_exchange, exchangeList)
            rcv.adapter = exchangeGoodsAdapter
        }

        inner class ExchangeGoodsAdapter(layoutResId: Int, data: MutableList<Goods>) :
            b<Goods, BaseViewHolder>(
                layoutResId, data
            ) {
            override fun K(helper: BaseViewHolder, item: Goods) {
                helper.setText(R.id.tv_batchNo, item.batchNo)
                helper.setText(R.id.tv_couponsQnty, item.couponsQnty.toInt().toString())
                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemSize, item.itemSize)
                helper.setText(R.id.tv_endDate, DateUtils.instance.extractDatePart(item.validEndDate))
                helper.setText(R.id.tv_price, NumberUtils.instance.formatPrice(item.price))
                // setGone hides a view when its condition is true: specType "2" rows hide the
                // plus/minus block and show the detail link, and all other rows do the reverse.
                helper.setGone(R.id.ll_change, item.specType == "2")
                helper.setGone(R.id.ll_detail, item.specType != "2")
                helper.setGone(R.id.tv_specType,item.specType != "2")
                // Both count views start from exchangeCount; toInt() drops any fraction, so 2.0
                // shows as "2".
                helper.setText(R.id.tv_count, item.exchangeCount.toInt().toString())
                helper.setText(R.id.tv_exchangeCount, item.exchangeCount.toInt().toString())
                // New listeners are built on each bind, tying them to this item and holder so a
                // recycled row never edits the goods it showed before.
                helper.getView<ImageView>(R.id.iv_minus).setOnClickListener(DecreaseClickListener(item, helper))
                helper.getView<ImageView>(R.id.iv_plus).setOnClickListener(IncreaseClickListener(item, helper))
                helper.getView<TextView>(R.id.tv_detial).setOnClickListener(DetailClickListener(helper, item))
            }

            /**
             * 减少
             */
            inner class DecreaseClickListener(private val goods: Goods, private val holder: BaseViewHolder) : View.OnClickListener {
                override fun onClick(v: View) {
                    // Stops at 0; the goods stays in exchangeGoodsList even when brought back to
                    // 0.
                    if (goods.exchangeCount > 0) {
                        exchanged = true
                        goods.exchangeCount--
                        holder.setText(R.id.tv_count, goods.exchangeCount.toInt().toString())
                    }
                }
            }

            /**
             * 增加
             */
            inner class IncreaseClickListener(private val goods: Goods, private val holder: BaseViewHolder) : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Caps the count at couponsQnty: with couponsQnty 3, a count of 2 becomes 3,
                    // and a further tap at 3 only passes the limit message to s.g.
                    if (goods.exchangeCount < goods.couponsQnty) {
                        exchanged = true
                        goods.exchangeCount++
                        holder.setText(R.id.tv_count, goods.exchangeCount.toInt().toString())
                        //添加到已选列表
                        val match =
                            exchangeGoodsList.firstOrNull { it.itemNo == goods.itemNo && it.batchNo == goods.batchNo && it.flowNo == goods.flowNo }
                        // Goods are matched on itemNo, batchNo and flowNo together, so repeated
                        // taps add the same item only once, and the list holds this same object,
                        // whose count keeps changing.
                        if (match == null)
                            exchangeGoodsList.add(goods)
                    } else {
                        s.g("不能超过最大兑换数量${goods.couponsQnty.toInt()}")
                    }
                }
            }

            /**
             * 详情
             */
            inner class DetailClickListener(private val holder: BaseViewHolder, private val goods: Goods) :
                View.OnClickListener {
                override fun onClick(v: View) {
                    ExchangeGoodsPopup(activity, ExchangeCallback()).showExchangePopup(goods, exchangeGoodsList)
                }

                inner class ExchangeCallback : ActionCallback {
                    override fun onTriggered() {
                        // Re-reads goods.exchangeCount, so the row shows whatever the detail popup
                        // left on the shared goods object.
                        exchanged = true
                        holder.setText(R.id.tv_exchangeCount, goods.exchangeCount.toInt().toString())
                    }
                }
            }
        }
    }


}
