/*
 * Builds the goods-list adapter and the flows it triggers. createAdapter picks a row layout and
 * returns a GoodsAdapter, whose convert binds a Goods to its row and wires the plus, minus and
 * count taps to GoodsUtil count changes. After each count change, checkPriceChange compares the
 * price resolved before the change with the one resolved after, and warns the user when a
 * promotion price is gained or lost. For multi-spec goods (specType "2") those taps call
 * loadSubGoods instead, whose SubGoodsCallback filters, sorts and prices the child items, then
 * shows them in a SelectPopup. When that popup is triggered, the parent row is refreshed and
 * onReload is called.
 */
package app.goods.list

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.popup.ActionCallback
import app.popup.ConfirmDialog
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_pool.GoodsPoolAct
import common.util.ToastUtil
import org.json.JSONObject

object GoodsAdapterHelper {

    /**
     * 按 serialNo 排序，serialNo 为空的排在最后
     */
    class SerialNoComparator<T> : Comparator<T> {

        /**
         * A null or blank serialNo maps to Double.MAX_VALUE, so such goods sort after every
         * numbered one; for example, serials "3", null and "1" order as 1.0, 3.0, then the null
         * one.
         */
        private fun sortKey(goods: Goods): Double {
            return goods.serialNo?.takeIf { !StringUtil.isBlank(it) }
                ?.let { NumberUtils.parseScaledDouble(it) }
                ?: Double.MAX_VALUE
        }

        /**
         * Both arguments are cast to Goods, so this comparator only works on lists whose elements
         * are Goods, whatever T is declared as.
         */
        override fun compare(lhs: T, rhs: T): Int {
            return compareValues(
                sortKey(lhs as Goods),
                sortKey(rhs as Goods),
            )
        }
    }

    /**
     * 创建适配器
     *
     * @param type 列表类型，1 和 3 使用横向布局，3 为运营池商品列表
     */
    @SuppressLint("SetTextI18n")
    fun createAdapter(
        activity: RxAppCompatActivity,
        type: Int,
        listener: GoodsImageListener? = null
    ): BaseQuickAdapter<Goods, BaseViewHolder> {
        // Types 1 and 3 get the horizontal row layout and every other type gets the vertical one;
        // for example, type 2 falls to item_goods_vertical.
        val layoutId = if (type == 1 || type == 3) {
            R.layout.item_goods_horizontal
        } else {
            R.layout.item_goods_vertical
        }
        // The same layout id fills both layout parameters, and the list starts empty; callers fill
        // it later through the adapter.
        return GoodsAdapter(type, activity, listener, layoutId, layoutId, ArrayList())
    }

    /**
     * 异步请求接口加载子商品
     */
    fun loadSubGoods(
        goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>,
        position: Int,
        activity: RxAppCompatActivity,
        listener: GoodsImageListener?
    ) {
        val list = ArrayList<Goods>()
        // The parent's itemNo narrows the item search to its children, and one page of up to 2000
        // rows is requested so that every child arrives in a single response.
        val params = ApiUrls.commonParams
        params["parentItemNo"] = goodsAdapter.data[position].itemNo
        params["pageIndex"] = "1"
        params["pageSize"] = 2000.toString()
        // The response is handled by SubGoodsCallback, which fills the local list and needs the
        // adapter position to find the parent row again later.
        NetManager.request(
            activity, ApiUrls.itemSearchUrl, params,
            SubGoodsCallback(list, activity, goodsAdapter, position, listener)
        )
    }

    /**
     * @param addedPrice 上次计算好的现价(设置新件数之前的现价)
     * @param adapter    用于刷新界面
     */
    fun checkPriceChange(
        item: Goods, holder: BaseViewHolder, addedPrice: Double,
        adapter: BaseQuickAdapter<Goods, BaseViewHolder>,
        context: Context
    ) {
        // Goods with measureFlag "1" show the raw Double count, and all others show it truncated;
        // for example, 2.5 shows as "2.5" with flag "1" and as "2" otherwise.
        holder.setText(
            R.id.tv_count,
            (if (item.measureFlag == "1") item.count else item.count.toInt()).toString()
        )
        // A positive count shows the minus button and count and hides the minimum-order label;
        // zero or less does the reverse, matching the rule used in convert.
        if (item.count > 0) {
            holder.setGone(R.id.iv_minus, false)
            holder.setGone(R.id.tv_count, false)
            holder.setGone(R.id.tv_minSupplyQty, true)
        } else {
            holder.setGone(R.id.iv_minus, true)
            holder.setGone(R.id.tv_count, true)
            holder.setGone(R.id.tv_minSupplyQty, false)
        }
        // This is the price after the count change; addedPrice was resolved by the caller before
        // the change, so the two can differ only because of it.
        val currentPrice = PromotionHelper.resolvePrice(item)
        //刷新后现价与刷新前不一样,反馈用户
        if (addedPrice != currentPrice) {
            adapter.notifyItemChanged(holder.getLayoutPosition())
            // The tip stays empty unless a limit-exceeded case below sets it; restore cases only
            // show a toast.
            var tip = ""
            //现价=秒杀价,下单不生效
            if (addedPrice == item.msPromotionPrice) {
                //现价=特价,特价限购有余量,恢复特价
                if (currentPrice == item.promotionPrice && item.msLimitedQty > item.limitedQty) {
                    // Example: the old price 8.0 equals msPromotionPrice, the new price equals
                    // promotionPrice, and msLimitedQty 5 is greater than limitedQty 3, so this
                    // toast reports the special price restored with limit 3.
                    ToastUtil.showWarning("该商品已恢复特价，限购数量${item.limitedQty.toInt()}")
                } else {
                    // Any other new price after a flash-sale price, such as the original price,
                    // yields the dialog saying the flash-sale limit was exceeded.
                    tip =
                        "购买数量超过了秒杀限购数量${item.msLimitedQty.toInt()},下单不再享受秒杀特价"
                }
                //现价=特价,特价限购无余量
            } else if (addedPrice == item.promotionPrice) {
                // 现价=秒杀价,秒杀价限购有余量,恢复秒杀价
                if (currentPrice == item.msPromotionPrice && item.limitedQty > item.msLimitedQty) {
                    // This mirrors the flash-sale branch with the roles of the two promotion
                    // prices and their limits swapped.
                    ToastUtil.showWarning("该商品已恢复秒杀价，限购数量${item.msLimitedQty.toInt()}")
                } else {
                    tip =
                        "购买数量超过了特价限购数量${item.limitedQty.toInt()},下单不再享受特价"
                }
                //现价=原价,特价或秒杀价有余量,提示恢复秒杀价或特价
            } else if (addedPrice == item.price) {
                // Moving up from the original price never raises a dialog; the toast names
                // whichever promotion price now applies, checking the flash-sale price first.
                if (currentPrice == item.msPromotionPrice) {
                    ToastUtil.showWarning("该商品已恢复秒杀价，限购数量${item.msLimitedQty.toInt()}")
                } else if (currentPrice == item.promotionPrice) {
                    ToastUtil.showWarning("该商品已恢复特价，限购数量${item.limitedQty.toInt()}")
                }
            }
            if (!StringUtil.isBlank(tip)) {
                // The dialog is shown only for the two limit-exceeded tips.
                ConfirmDialog(context).showSimple(tip, "我知道了", true)
            }
        }
    }

    /**
     * 子商品接口回调
     */
    class SubGoodsCallback(
        private val list: MutableList<Goods>,
        private val activity: RxAppCompatActivity,
        private val adapter: BaseQuickAdapter<Goods, BaseViewHolder>,
        private val position: Int,
        private val callback: GoodsImageListener?
    ) : BaseObserver() {

        /**
         * A server-side error shows the message carried in the response.
         */
        override fun onServerError(baseBean: BaseBean) {
            ToastUtil.showToast(baseBean.msg)
        }

        /**
         * A transport or request failure shows the error text as an error toast.
         */
        override fun onFailure(code: Int, errorMsg: String) {
            ToastUtil.showError(errorMsg)
        }

        override fun onSuccess(baseBean: BaseBean) {
            try {
                // The data payload is serialized back to JSON with Gson so that the "itemData"
                // array can be read with JSONObject.
                JSONObject(NetManager.gson.toJson(baseBean.data))
                    .getJSONArray("itemData")
                    .let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            val goods = NetManager.gson.fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java)
                            // Children with status "0" or shopStewardDisplay "0" are skipped, and
                            // only those with pubStatus "0" are kept.
                            if ("0"== goods.status) continue
                            if ("0"== goods.shopStewardDisplay) continue
                            if ("0"!= goods.pubStatus) continue
                            // Each kept child is tagged with the admin's branch number and source
                            // type "0" before normalization.
                            goods.sourceNo = AppState.admin.dbBranchNo
                            goods.sourceType = "0"
                            GoodsUtil.normalizeGoods(goods)
                            list.add(goods)
                        }
                    }
            } catch (e: Exception) {
                // A parse failure is only printed; children added before it stay in the list, and
                // the empty check below still runs.
                e.printStackTrace()
            }
            if (CollectionUtils.isEmptyList(list)) {
                ToastUtil.showToast("未找到子商品")
            } else {
                // Children are sorted by serialNo, with unnumbered ones last, before promotions
                // are applied.
                if (list.size > 1) list.sortWith(SerialNoComparator())
                PromotionApplier.applyPromotionsToList(list)
                // The child list uses type 1 (horizontal rows) and gets no listener, so taps
                // inside it do not notify the calling page directly.
                val subAdapter = createAdapter(activity, 1)
                subAdapter.setNewData(list)
                /**
                 * 自定义弹窗
                 */
                SelectPopup<Goods>(activity,object :ActionCallback{
                    override fun onTriggered() {
                        // The position was captured when the request was made, so this refreshes
                        // whatever row sits there now, and onReload lets the page recompute
                        // totals.
                        adapter.notifyItemChanged(position)
                        callback?.onReload()
                    }
                }).show2(adapter.data[position].itemName, subAdapter, true)
            }
        }
    }

    /**
     * 商品适配器
     *
     * @param type           商品列表采用的模式
     * @param activity       加载子商品和运营池页面会用到
     * @param listener       数量变化时通知调用页面
     */
    class GoodsAdapter(
        private val type: Int,
        private val activity: RxAppCompatActivity,
        private val listener: GoodsImageListener?,
        itemLayoutId: Int, layoutResId: Int, data: MutableList<Goods>
    ) : BaseQuickAdapter<Goods, BaseViewHolder>(layoutResId, data) {

        override fun convert(holder: BaseViewHolder, item: Goods) {
            // The count is synced first because the visibility rules just below and the count text
            // read item.count.
            GoodsUtil.syncCountFromSource(item)
            if (item.count > 0) {
                holder.setGone(R.id.iv_minus, false)
                holder.setGone(R.id.tv_count, false)
                holder.setGone(R.id.tv_minSupplyQty, true)
            } else {
                holder.setGone(R.id.iv_minus, true)
                holder.setGone(R.id.tv_count, true)
                holder.setGone(R.id.tv_minSupplyQty, false)
            }
            // appNote is prefixed directly to the item name with no separator.
            holder.setText(R.id.tv_itemName, item.appNote + item.itemName)
            holder.setText(R.id.tv_itemSize, item.itemSize)
            holder.setText(R.id.tv_unit, "/" + item.unit)
            holder.setText(R.id.tv_price, item.price.toString())
            holder.setText(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())
            val imgView = holder.getView<ImageView>(R.id.iv_pic)
            GoodsViewHelper.loadGoodsPic(context, imgView, item)
            GoodsViewHelper.setEnReturnGoodsVisibility(
                holder.getView<TextView>(R.id.tv_enReturnGoods), item
            )
            GoodsViewHelper.setProhibitVisibility(holder.getView<TextView>(R.id.tv_isProhibit), item)
            GoodsViewHelper.setStockType(context, holder.getView<TextView>(R.id.tv_stockType), item)
            GoodsViewHelper.setProductionDate(
                item,
                holder.getView<LinearLayout>(R.id.ll_productionDate),
                holder.getView<TextView>(R.id.tv_productionDate)
            )
            GoodsViewHelper.setStockQty(item, holder.getView<TextView>(R.id.tv_stockQty))
            holder.setText(R.id.tv_state, "补货中")
            // The restock label replaces the count controls when fillState is "1" or the stock
            // cannot cover the minimum order; for example, stock 2 with a minimum of 5 shows the
            // label.
            if ("1" == item.fillState || item.stockQty < item.minSupplyQty) {
                holder.setGone(R.id.tv_state, false)
                holder.setGone(R.id.ll_changeCount, true)
            } else {
                holder.setGone(R.id.tv_state, true)
                holder.setGone(R.id.ll_changeCount, false)
            }

            /**
             *  现价和原价显示
             */
            val tvPrice = holder.getView<TextView>(R.id.tv_price)
            val tvOldPrice = holder.getView<TextView>(R.id.tv_oldPrice)
            // Rows are recycled, so the strikethrough old price and both corner tags are reset to
            // hidden on every bind before the branches below reveal what applies.
            tvOldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            tvOldPrice.visibility = View.GONE
            holder.setGone(R.id.tv_imgTopRight, true)
            holder.setGone(R.id.tv_ms, true)
            /**
             * specType 为 2 是多规格商品, isBind 为 1 是组合促销商品
             */
            if ("2" == item.specType) {
                holder.setGone(R.id.tv_imgTopRight, false)
                holder.setText(R.id.tv_imgTopRight, "多规格")
                holder.setGone(R.id.ll_promotion, true)
            } else if ("1" == item.isBind) {
                //组合模式商品,原价为组合价格
                tvOldPrice.text = "¥" + item.bdPsPrice
                tvOldPrice.visibility = View.VISIBLE
                holder.setGone(R.id.tv_imgTopRight, false)
                holder.setText(R.id.tv_imgTopRight, "组合促销")
                holder.setGone(R.id.ll_promotion, true)
            } else {
                PromotionHelper.bindPromotionTags(holder, item)
                if (type != 3) {
                    PromotionHelper.updatePriceViews(item, tvPrice, tvOldPrice)
                }
            }
            // 运营池专用
            if (type == 3) {
                // In type 3 the adapter must belong to a GoodsPoolAct, because the activity is
                // cast to it to read the current promotion sheet number.
                val curSheetNo = (activity as GoodsPoolAct).promotionGoods.sheetNo
                if (StringUtil.isBlank(item.currentPromotionNo)) {
                    // Goods without a promotion number adopt the current sheet number, which
                    // changes the item itself, so later binds treat it as belonging to the current
                    // sheet.
                    item.currentPromotionNo = curSheetNo
                }
                //是当前单号
                if (item.currentPromotionNo == curSheetNo) {
                    holder.setGone(R.id.ll_poolPromotionWarn, true)
                } else {
                    holder.setGone(R.id.ll_poolPromotionWarn, false)
                    //设置提示语
                    PromotionHelper.showPromotionLabel(
                        item, holder.getView<TextView>(R.id.tv_currentPromotionName))
                }
            }
            val countView = holder.getView<TextView>(R.id.tv_count)
            countView.text = (if (item.measureFlag == "1") item.count else item.count.toInt()).toString()
            imgView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val bundle = Bundle()
                    // The goods travel as a Serializable under "goods" inside a Bundle extra named
                    // "bundle"; combination goods open BDGoodsDetailAct and all others open
                    // GoodsDetailAct.
                    bundle.putSerializable("goods", item)
                    if ("1" == item.isBind) {
                        activity.startActivity(Intent(activity,BDGoodsDetailAct::class.java)
                                .putExtra("bundle", bundle))
                    } else {
                        activity.startActivity(Intent(activity,GoodsDetailAct::class.java)
                                .putExtra("bundle", bundle))
                    }
                }
            })
            val plusView = holder.getView<ImageView>(R.id.iv_plus)
            plusView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if ("2" == item.specType) {
                        loadSubGoods(
                            this@GoodsAdapter, holder.getLayoutPosition(),
                            activity, listener
                        )
                    } else {
                        // The price is captured before the count changes so that checkPriceChange
                        // can compare it with the price after the change.
                        val currentPrice = PromotionHelper.resolvePrice(item)
                        //数量有变化时通知调用页面并检查价格变化
                        if (item.count != GoodsUtil.increaseCount(item)) {
                            // Only the plus button and typed input pass the image view to
                            // onImageLoaded; the minus path calls onReload alone.
                            listener?.onImageLoaded(imgView)
                            listener?.onReload()
                            checkPriceChange(
                                item, holder, currentPrice,
                                this@GoodsAdapter, context
                            )
                        }
                    }
                }
            })
            val minusView = holder.getView<ImageView>(R.id.iv_minus)
            minusView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if ("2" == item.specType) {
                        loadSubGoods(
                            this@GoodsAdapter, holder.getLayoutPosition(),
                            activity, listener
                        )
                    } else {
                        val currentPrice = PromotionHelper.resolvePrice(item)
                        // As with plus, the old count is read before decreaseCount runs, and the
                        // rest of the branch only runs when the count changed.
                        if (item.count != GoodsUtil.decreaseCount(item)) {
                            listener?.onReload()
                            checkPriceChange(
                                item, holder, currentPrice,
                                this@GoodsAdapter, context
                            )
                        }
                    }
                }
            })
            // A new listener is attached on every bind, so it always holds this row's current
            // item, holder and image.
            countView.setOnClickListener(QuantityClickListener(item, holder, imgView))
        }

        /**
         * Shares the plus-button rules for typed quantities: multi-spec goods open the sub-goods
         * popup, and other goods open a number input.
         */
        inner class QuantityClickListener(
            private val goods: Goods,
            private val holder: BaseViewHolder,
            private val imageView: ImageView
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                if ("2" == goods.specType) {
                    loadSubGoods(
                        this@GoodsAdapter, holder.getLayoutPosition(),
                        activity, listener
                    )
                } else {
                    // The input is pre-filled with the current count in the same format the row
                    // shows, and the second argument is 2 or 1 depending on measureFlag.
                    InputPopup(context, QuantityInputListener()).show(
                        "请输入购买数量",
                        (if (goods.measureFlag == "1") 2 else 1),
                        (if (goods.measureFlag == "1") goods.count else goods.count.toInt())
                            .toString()
                    )
                }
            }

            inner class QuantityInputListener : InputPopup.InputCallback {
                override fun onInput(text: String, count: Int) {
                    // The typed text is parsed with parseScaledDouble and passed to
                    // setCountWithLimits, and the count argument of onInput is not read; as with
                    // the buttons, a changed count notifies the listener and runs the price check.
                    val currentPrice = PromotionHelper.resolvePrice(goods)
                    //数量有变化时通知调用页面并检查价格变化
                    if (goods.count != GoodsUtil.setCountWithLimits(
                            goods,
                            NumberUtils.parseScaledDouble(text)
                        )
                    ) {
                        listener?.onImageLoaded(imageView)
                        listener?.onReload()
                        checkPriceChange(
                            goods, holder, currentPrice,
                            this@GoodsAdapter, context
                        )
                    }
                }
            }
        }
    }
}
