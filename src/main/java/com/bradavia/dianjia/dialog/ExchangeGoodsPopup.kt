/*
 * Shows a centred popup where the user spreads one exchange item's redeemable quantity across its
 * sub-goods. The sub-goods are fetched by parent item number and filtered. Each is stamped with
 * the parent's batch and flow numbers and seeded with counts already in the caller's selected
 * list. The plus and minus buttons on each row change the row count, the parent's exchangeCount
 * and the shared exchangeGoodsList together, and the parent total is capped at couponsQnty. Every
 * change is made on the Goods objects the caller passed in, and the outer hasChanged flag decides
 * whether confirming fires the ActionCallback.
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.goods_utils.GoodsUtil

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.goods.list.GoodsViewHelper
import app.popup.ActionCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.config.AppState
import app.widget.RecyclerViewHelper

import d.f.a.a.c.s
import d.n.b.j.e_2

import kotlinx.android.synthetic.main.popup_szbf_gift.view.*

import org.json.JSONObject

class ExchangeGoodsPopup(
    val activity: RxAppCompatActivity,
    val iSelectFinish: ActionCallback
) {

    /**
     * Set by any plus or minus press in any popup shown by this instance and never reset in this
     * class, so it stays true for later popups too.
     */
    var hasChanged = false

    /**
     * The exchange item and the list are held by reference, so the caller sees every count change
     * and every item added while the popup is open.
     */
    fun showExchangePopup(
        exchange: Goods,
        exchangeGoodsList: MutableList<Goods>
    ): BasePopupView {
        return XPopup.Builder(activity).m(false).l(false)
            .e(MyCenterPopupView(exchange, exchangeGoodsList)).show()
    }

    /**
     * An inner class, so it reads the outer activity, iSelectFinish and hasChanged directly.
     */
    inner class MyCenterPopupView(//指定兑换商品
        var exchange: Goods,
        var exchangeGoodsList: MutableList<Goods>//已选择兑换商品
    ) : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_szbf_gift
        }

        /**
         * Width is 90% of e_2.s(context), truncated; for example, a value of 1080 gives
         * (972.0f).toInt() = 972, and getMaxWidth returns the same figure.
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

        override fun getPopupAnimator(): PopupAnimator? {
            return super.getPopupAnimator()
        }

        override fun G() {
            tv_title.text = "子商品兑换"

            tv_explain.visibility = View.GONE

            tv_batchNo.text = exchange.batchNo
            // toInt() truncates the Double for display, so 3.0 shows as "3".
            tv_couponsQnty.text = exchange.couponsQnty.toInt().toString() + ""

            tv_itemName.text = exchange.itemName
            tv_itemSize.text = exchange.itemSize
            tv_endDate.text = DateUtils.instance.extractDatePart(exchange.validEndDate)

            tv_price.text = NumberUtils.formatDouble(exchange.price)
            tv_exchangeCount.text = exchange.exchangeCount.toInt().toString() + ""

            ll_change.visibility = View.GONE
            ll_detail.visibility = View.VISIBLE
            tv_detial.visibility = View.GONE

            val popupView = this
            // On confirm, the callback runs only when hasChanged is true, and popupView.u() is
            // called in both cases, after the callback.
            tv_sure.setOnClickListener {
                if (hasChanged) {
                    iSelectFinish.onTriggered()
                }
                popupView.u()
            }

            RecyclerViewHelper.setBaseVertical(activity, rcv)
            RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 0, 0)

            // The adapter starts with an empty list and is only filled once loadSubGoods gets a
            // non-empty result.
            val adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(
                R.layout.popup_item_exchange_goods, ArrayList<Goods>()
            ) {
                override fun K(holder: BaseViewHolder, item: Goods) {
                    GoodsViewHelper.loadGoodsPic(activity, holder.getView<ImageView>(R.id.iv_pic), item)

                    holder.setText(R.id.tv_itemName, item.itemName)
                    holder.setText(R.id.tv_itemSize, item.itemSize)
                    holder.setText(R.id.tv_endDate, DateUtils.instance.extractDatePart(item.validEndDate))

                    holder.setText(R.id.tv_price, NumberUtils.formatDouble(item.price))
                    holder.setText(R.id.tv_count, item.exchangeCount.toInt().toString() + "")

                    holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                        // The guard keeps the row count from going below zero. The parent's count
                        // is lowered by the same step, so the two move together.
                        if (item.exchangeCount > 0.0) {
                            hasChanged = true
                            item.exchangeCount--
                            holder.setText(
                                R.id.tv_count,
                                item.exchangeCount.toInt().toString() + ""
                            )

                            exchange.exchangeCount--
                            tv_exchangeCount.text = exchange.exchangeCount.toInt().toString() + ""

                            // Rows are matched on itemNo, batchNo and flowNo. A decrement only
                            // updates an entry that is already there, so an entry brought down to
                            // 0 stays in the list.
                            val find = exchangeGoodsList.find { goods ->
                                goods.itemNo == item.itemNo && goods.batchNo == item.batchNo && goods.flowNo == item.flowNo }
                            if (find != null) {
                                find.exchangeCount = item.exchangeCount
                            }
                        }
                    }

                    holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                        // The cap is checked on the parent total, not on the row. With couponsQnty
                        // 5 and exchangeCount 4, a press raises the row and the parent to 5; the
                        // next press shows the message with 5 and changes nothing.
                        if (exchange.exchangeCount < exchange.couponsQnty) {
                            hasChanged = true
                            item.exchangeCount++
                            holder.setText(
                                R.id.tv_count,
                                item.exchangeCount.toInt().toString() + ""
                            )

                            exchange.exchangeCount++
                            tv_exchangeCount.text = exchange.exchangeCount.toInt().toString() + ""

                            val find = exchangeGoodsList.find { goods ->
                                goods.itemNo == item.itemNo && goods.batchNo == item.batchNo && goods.flowNo == item.flowNo }
                            // On the first increment the adapter's own item object is added, so
                            // later presses on that row already update the list entry.
                            if (find == null) {
                                exchangeGoodsList.add(item)
                            } else {
                                find.exchangeCount = item.exchangeCount
                            }
                        } else {
                            s.g("不能超过最大兑换数量" + exchange.couponsQnty.toInt())
                        }
                    }
                }
            }

            rcv.adapter = adapter

            loadSubGoods(adapter)
        }

        fun loadSubGoods(adapter: BaseQuickAdapter<Goods, BaseViewHolder>) {
            // Filled only inside onSuccess.
            val goodsList = ArrayList<Goods>()

            // A single page of up to 2000 sub-goods is requested, keyed by the parent's itemNo.
            val params = ApiUrls.commonParams
            params["parentItemNo"] = exchange.itemNo
            params["pageIndex"] = "1"
            params["pageSize"] = 2000.toString()
            NetManager.request(activity, ApiUrls.itemSearchUrl, params,
                object : BaseObserver() {
                    public override fun onSuccess(baseBean: BaseBean) {
                        try {
                            // baseBean.data is turned back into JSON with Gson so that its
                            // itemData array can be read, and each element is then parsed into a
                            // Goods.
                            val jsonArray =
                                JSONObject(NetManager.getGson().toJson(baseBean.data))
                                    .getJSONArray("itemData")
                            val size = jsonArray.length()

                            for (i in 0 until size) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val goods = NetManager.getGson().fromJson(
                                    jsonObject.toString(),
                                    Goods::class.java)

                                // An item is skipped when status is "0", when shopStewardDisplay
                                // is "0", or when pubStatus is anything other than "0".
                                if (goods.status == "0"
                                    || goods.shopStewardDisplay == "0"
                                    || goods.pubStatus != "0"
                                ) {
                                    continue
                                }

                                goods.sourceNo = AppState.admin.dbBranchNo
                                goods.sourceType = "0"

                                // batchNo, flowNo and type are set after normalisation, so they
                                // always end up holding the parent's batch and flow and "3",
                                // whatever normalizeGoods does.
                                GoodsUtil.normalizeGoods(goods)

                                goods.batchNo = exchange.batchNo
                                goods.flowNo = exchange.flowNo
                                goods.type = "3"
                                goodsList.add(goods)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // With no usable sub-goods, the adapter is left empty.
                        if (CollectionUtils.isEmptyList(goodsList)) {
                            s.c("未找到子商品")
                        } else {
                            for (goods in exchangeGoodsList) {
                                for (goods1 in goodsList) {
                                    if (goods.itemNo == goods1.itemNo
                                        && goods.batchNo == goods1.batchNo
                                        && goods.flowNo == goods1.flowNo
                                    ) {
                                        goods1.exchangeCount = goods.exchangeCount
                                    }
                                }
                            }
                            adapter.v0(goodsList)
                        }
                    }

                    // On a server error or a network failure the adapter keeps its empty list.
                    public override fun onServerError(baseBean: BaseBean) {
                        s.c(baseBean.msg)
                    }

                    public override fun onFailure(code: Int, errorMeg: String) {
                        s.b(errorMeg)
                    }
                })
        }
    }
}
