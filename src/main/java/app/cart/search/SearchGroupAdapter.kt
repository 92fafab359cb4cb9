/*
 * Binds goods search results as groups: each GoodsGroup gets a header row (q0) and one horizontal
 * goods row per entry in its goodsList (o0). Each child row shows the name, price, promotion and
 * stock state. Its plus, minus and count taps go one of two ways. Multi-spec goods (specType "2")
 * go to loadChildItems. All other goods change their count and then go to updateGoodsCount.
 * loadChildItems sends a network request, and ChildItemsCallback filters, sorts and prices the
 * returned children before showing them in a SelectPopup. The click handlers capture the same
 * Goods objects held in groups. Each count change that reaches updateGoodsCount also asks the
 * activity to refresh the cart summary.
 */
package app.cart.search

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.config.AppState
import app.goods.list.GoodsAdapterHelper
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionApplier
import app.goods.list.PromotionHelper
import app.popup.ActionCallback
import app.popup.ConfirmDialog
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import d.f.a.a.c.s
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class SearchGroupAdapter(activity: SearchGoodsAct, groups: List<GoodsGroup>) :
    d.h.a.c.a(activity){

    val activity = activity
    /**
     * Indexed directly by groupPosition and childPosition in the overrides and in the click
     * handlers, so those positions must stay within these lists.
     */
    var groups :List<GoodsGroup> = groups //关联采购组信息及商品信息

    init {
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        ContextCompat.getColor(activity, typedValue.resourceId)

        val typ = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, typ, true)
        ContextCompat.getColor(activity, typ.resourceId)
    }

    override fun c0(groupPosition: Int): Boolean {
        return true
    }

    override fun N(groupPosition: Int): Int {
        // Returns the size of the group's goodsList; an out-of-range groupPosition throws
        // IndexOutOfBoundsException.
        return groups[groupPosition].goodsList.size
    }

    override fun b0(groupPosition: Int): Boolean {
        return false
    }

    override fun O(parent: ViewGroup): View {
        return LayoutInflater.from(f).inflate(R.layout.layout_empty, parent, false)
    }

    override fun T(groupPosition: Int): Int {
        return R.layout.item_cart_group_header
    }

    override fun K(groupPosition: Int): Int {
        return R.layout.item_goods_horizontal
    }

    override fun R(): Int {
        return groups.size
    }

    override fun P(groupPosition: Int): Int {
        return 0
    }

    override fun p0(holder: d.h.a.d.a, groupPosition: Int) {

    }

    @SuppressLint("SetTextI18n")
    override fun o0(holder: d.h.a.d.a, groupPosition: Int, childPosition: Int) {
        // Looked up at bind time; the click lambdas below capture this same Goods instance
        // together with the positions passed in.
        val item: Goods = groups[groupPosition].goodsList[childPosition]
        // Runs before the count checks below, which read item.count.
        GoodsUtil.syncCountFromSource(item)

        // A positive count shows the minus button and count and hides the minimum order text; zero
        // or a negative count does the reverse. updateGoodsCount repeats this rule after a change.
        if(item.count>0){
            holder.f(R.id.iv_minus, View.VISIBLE) // 显示减号
            holder.f(R.id.tv_count, View.VISIBLE) // 显示件数
            holder.f(R.id.tv_minSupplyQty, View.GONE)
        }else{
            holder.f(R.id.iv_minus, View.GONE) // 不显示减号
            holder.f(R.id.tv_count, View.GONE) // 不显示件数
            holder.f(R.id.tv_minSupplyQty, View.VISIBLE)
        }

        holder.d(R.id.tv_itemName, item.getAppNote() + item.itemName) // 设置名称
        holder.d(R.id.tv_itemSize, item.getItemSize()) // 设置规格
        holder.d(R.id.tv_unit, "/" + item.getUnit()) // 设置单位
        holder.d(R.id.tv_price, item.getPrice().toString()) //价格

        // 设置起订数量
        holder.d(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())

        val itemImage = holder.a(R.id.iv_pic) as ImageView
        GoodsViewHelper.loadGoodsPic(activity, itemImage, item) //加载商品图片

        val enReturnGoods = holder.a(R.id.tv_enReturnGoods) as TextView // UI 控件
        GoodsViewHelper.setEnReturnGoodsVisibility(enReturnGoods, item) // 退货标志

        val isProhibit = holder.a(R.id.tv_isProhibit) as TextView // UI 控件
        GoodsViewHelper.setProhibitVisibility(isProhibit, item) // 禁订标志

        val goodsType = holder.a(R.id.tv_stockType) as TextView // UI 控件
        GoodsViewHelper.setStockType(activity, goodsType, item) //加载商品类型

        // 获取生产日期 LinearLayout
        val prodDateContainer = holder.a(R.id.ll_productionDate) as LinearLayout
        // 获取TextView对象
        val prodDateTextView = holder.a(R.id.tv_productionDate) as TextView
        GoodsViewHelper.setProductionDate(item, prodDateContainer, prodDateTextView) // 生产日期

        val stockQty = holder.a(R.id.tv_stockQty) as TextView // UI 控件
        GoodsViewHelper.setStockQty(item, stockQty) // 剩余库存

        // The restocking text is always set, and only visibility decides whether it appears.
        // Example: stockQty 3 with minSupplyQty 5 shows it and hides the quantity controls even
        // when fillState is not "1".
        holder.d(R.id.tv_state, "补货中")
        if(item.fillState == "1" || item.stockQty < item.minSupplyQty){
            holder.f(R.id.tv_state, View.VISIBLE)
            holder.f(R.id.ll_changeCount, View.GONE)
        }else{
            holder.f(R.id.tv_state, View.GONE)
            holder.f(R.id.ll_changeCount, View.VISIBLE)
        }

        val tvPrice = holder.a(R.id.tv_price) as TextView
        val tvOldPrice = holder.a(R.id.tv_oldPrice) as TextView
        // Assigns rather than ORs the flags, so any other paint flags on this view are replaced.
        tvOldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG //加上删除线, 并抗锯齿
        // Old price, top-right badge and tv_ms start hidden on every bind; only the branches below
        // show them again.
        tvOldPrice.visibility = View.GONE
        holder.f(R.id.tv_imgTopRight, View.GONE)
        holder.f(R.id.tv_ms, View.GONE)
        // Multi-spec wins over bound: an item with specType "2" and isBind "1" gets the multi-spec
        // badge and no bound-price display.
        if (item.specType == "2") {
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, "多规格") // 显示多规格标识
            holder.f(R.id.ll_promotion, View.GONE)
        } else if (item.isBind == "1") {
            // Bound items show bdPsPrice struck through as the old price, while tv_price keeps
            // item.getPrice().
            tvOldPrice.text = "¥${item.bdPsPrice}"
            tvOldPrice.visibility = View.VISIBLE
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, "组合促销") // 显示组合标识
            holder.f(R.id.ll_promotion, View.GONE)
        } else {
            PromotionHelper.bindPromotionVisibility(holder, item)
            PromotionHelper.updatePriceViews(item, tvPrice, tvOldPrice)
        }

        val goodsCount = holder.a(R.id.tv_count) as TextView
        // Weighted goods (measureFlag "1") show the raw Double, e.g. 1.5. Others are truncated, so
        // 2.0 shows as 2.
        goodsCount.setText(
            if (item.measureFlag == "1") item.count.toString()
            else item.count.toInt().toString()
        )

        // Bound items open BDGoodsDetailAct and all others open GoodsDetailAct. Both get the Goods
        // stored under "goods" inside an extra named "bundle".
        itemImage.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("goods", item)

            if (item.isBind == "1") {
                val intent = Intent(activity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                activity.startActivity(intent)
            } else {
                val intent = Intent(activity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                activity.startActivity(intent)
            }
        }

        (holder.a(R.id.iv_plus) as ImageView).setOnClickListener {
            // Multi-spec rows never change their own count here; they open the child-item picker
            // instead.
            if(item.specType == "2") {
                loadChildItems(item, childPosition)
            }else {
                // The price is captured before the count changes so updateGoodsCount can compare
                // it with the price afterwards.
                val oldPrice = PromotionHelper.resolvePrice(item)
                // item.count is read before increaseCount runs, so the update and the fly-to-cart
                // call happen only when the returned count differs from the earlier one.
                if(item.count != GoodsUtil.increaseCount(item)){
                    updateGoodsCount(item, groupPosition, childPosition, holder, oldPrice)
                    activity.flyToCart(itemImage)
                }
            }
        }

        (holder.a(R.id.iv_minus) as ImageView).setOnClickListener {
            if(item.specType == "2") {
                loadChildItems(item, childPosition)
            }else {
                val oldPrice = PromotionHelper.resolvePrice(item)
                // Same before-and-after comparison as plus, but with no fly-to-cart call.
                if(item.count != GoodsUtil.decreaseCount(item)){
                    updateGoodsCount(item, groupPosition, childPosition, holder, oldPrice)
                }
            }
        }

        // A new listener on each bind carries this row's positions and holder for the
        // typed-quantity path.
        goodsCount.setOnClickListener(QuantityClickListener(item, childPosition, groupPosition, holder))

    }


    override fun q0(holder: d.h.a.d.a, groupPosition: Int) {
        val group : GoodsGroup = groups[groupPosition]
        holder.d(R.id.tv_souceName, group.getSourceName()) // 设置采购商名称
        // Any goodsType other than "1" or "0", including null, falls through to the third icon and
        // the fresh color.
        when (group.goodsType) {
            "1" -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_refrigeration)
                holder.b(R.id.v_line, ContextCompat.getColor(activity, R.color.coldStorage))
            }
            "0" -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_normal)
                holder.b(R.id.v_line, ContextCompat.getColor(activity, R.color.normal))
            }
            else -> {
                holder.c(R.id.iv_groupType, R.mipmap.cart_rection)
                holder.b(R.id.v_line, ContextCompat.getColor(activity, R.color.fresh))
            }
        }

        holder.d(R.id.tv_startMoney, NumberUtils.formatDouble(group.startMoney)) // 设置起订
        (holder.a(R.id.tv_addGoods) as TextView).setOnClickListener {
            // goodsType "2" opens the supplier page for this group's sourceNo. Any other type
            // posts "to_goods" on the default EventBus and finishes the search activity.
            if (group.getGoodsType() == "2") {
                val bundle = Bundle()
                bundle.putString("title", "入驻商")
                bundle.putString("supplierNo", group.getSourceNo())
                activity.openActivity(SupplierAct::class.java, bundle)
            } else {
                EventBus.getDefault().post("to_goods")
                activity.finish()
            }
        }
    }

    /**
     * Requests up to 2000 children of item in one page by parentItemNo. The result arrives
     * asynchronously in ChildItemsCallback, which fills the list created here.
     */
    fun loadChildItems(item: Goods, index: Int) {
        val list = ArrayList<Goods>()
        val apiUrls = ApiUrls
        val params: MutableMap<String, String> = apiUrls.commonParams
        params["parentItemNo"] = item.itemNo
        params["pageIndex"] = "1"
        params["pageSize"] = 2000.toString()
        OpickLoader.request(activity, apiUrls.itemSearchUrl, params,
            ChildItemsCallback(list, index, item))
    }

    /**
     * Holds the list to fill, the row index handed to the confirm action and the parent goods
     * whose name titles the popup.
     */
    private inner class ChildItemsCallback(
        private val list: MutableList<Goods>,
        private val index: Int,
        private val item: Goods
    ) : BaseObserver() {

        override fun onFailure(code: Int, errorMeg: String) {
            s.b(errorMeg)
        }

        override fun onServerError(baseBean: BaseBean) {
            s.c(baseBean.msg)
        }

        override fun onSuccess(baseBean: BaseBean) {
            // 解析商品数据
            try {
                // The response data is turned back into JSON with Gson so its itemData array can
                // be walked with org.json.
                val jsonObject = JSONObject(OpickLoader.getGson().toJson(baseBean.data))
                val jsonArray = jsonObject.getJSONArray("itemData")
                for (i in 0 until jsonArray.length()) {
                    val goods = OpickLoader.getGson().fromJson(
                        jsonArray.getJSONObject(i).toString(),
                        Goods::class.java
                    )
                    // 过滤无效商品
                    if (goods.status != "0" && goods.shopStewardDisplay != "0" && goods.pubStatus == "0") {
                        // Only goods whose status and shopStewardDisplay are not "0" and whose
                        // pubStatus is "0" reach here. Each is tagged with the admin's branch
                        // number and source type "0".
                        goods.sourceNo = AppState.admin.dbBranchNo // 设置店铺编号
                        goods.sourceType = "0"
                        GoodsUtil.normalizeGoods(goods)
                        list.add(goods)
                    }
                }
            } catch (e: Exception) {
                // A parse failure ends the loop but keeps the goods already added, and the code
                // below still runs on that partial list.
                e.printStackTrace()
            }

            when {
                // An empty list, whether caused by filtering or by a parse error, calls s.c with a
                // not-found message and opens no popup.
                CollectionUtils.isEmptyList(list) -> {
                    s.c("未找到子商品")
                }
                else -> {
                    // Sorting happens before promotions are applied and before the list goes to a
                    // new adapter created with argument 1.
                    if (list.size > 1) list.sortWith(SerialNoComparator())
                    PromotionApplier.applyPromotionsToList(list)

                    val adapter = GoodsAdapterHelper.createAdapter(activity, 1)
                    adapter.v0(list)

                    SelectPopup<Goods>(activity, ConfirmCallback()).show2(item.itemName, adapter, true)
                }
            }
        }

        // 无序号的商品排在最后
        private inner class SerialNoComparator<T> : Comparator<T> {
            /**
             * Blank serial numbers map to Double.MAX_VALUE so they sort last; for example, serials
             * "2", "", "1" end up ordered "1", "2", "". Because sortWith is stable, ties keep
             * their order.
             */
            override fun compare(o1: T?, o2: T?): Int {
                val serial1 = if (StringUtil.isBlank((o1 as Goods).serialNo)) {
                    Double.MAX_VALUE
                } else {
                    NumberUtils.parseScaledDouble(o1.serialNo)
                }

                val serial2 = if (StringUtil.isBlank((o2 as Goods).serialNo)) {
                    Double.MAX_VALUE
                } else {
                    NumberUtils.parseScaledDouble(o2.serialNo)
                }

                return compareValues(serial1, serial2)
            }
        }

        private inner class ConfirmCallback : ActionCallback{
            override fun onTriggered() {
                // Calls the outer adapter's k with the row index captured when the lookup started.
                this@SearchGroupAdapter.k(index)
            }
        }
    }

    // 点击数量变化监听器
    private inner class QuantityClickListener(
        private val goods: Goods,
        private val childPosition: Int,
        private val groupPosition: Int,
        private val holder: d.h.a.d.a
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // Multi-spec goods open the child picker rather than the input popup.
            if (goods.specType == "2") {
                loadChildItems(goods, childPosition)
            } else {
                val popupContext = activity
                val callback = QuantityInputListener()
                // The second argument is 2 for weighted goods and 1 otherwise. The prefilled value
                // uses the same Double-or-integer formatting as the row.
                InputPopup(popupContext,callback).show(
                    "请输入购买数量",
                    if (goods.measureFlag == "1") 2 else 1,
                    if (goods.measureFlag == "1") {
                        goods.count.toString()
                    } else {
                        goods.count.toInt().toString()
                    }
                )
            }
        }

        private inner class QuantityInputListener : InputPopup.InputCallback {
            override fun onInput(text: String, count: Int) {
                val oldPrice = PromotionHelper.resolvePrice(goods)
                // The typed text is parsed and passed through setCountWithLimits. updateGoodsCount
                // runs only if the returned count differs from the current one.
                val newCount = NumberUtils.parseScaledDouble(text)

                if (goods.count != GoodsUtil.setCountWithLimits(goods, newCount)) {
                    updateGoodsCount(goods, groupPosition, childPosition, holder, oldPrice)
                }
            }
        }
    }

    /**
     * Refreshes one row in place after a count change: cart summary, count text and visibility,
     * then a promotion message if the resolved price moved. oldPrice must be the price resolved
     * before the change.
     */
    fun updateGoodsCount(item: Goods, groupPosition: Int, childPosition: Int, holder: d.h.a.d.a, oldPrice: Double) {

        activity.updateCartSummary();


        val isWeighted = item.measureFlag == "1"
        val displayCount = if (isWeighted) {
            item.count.toString()
        } else {
            item.count.toInt().toString()
        }
        holder.d(R.id.tv_count, displayCount)

        if (item.count > 0) {
            holder.f(R.id.iv_minus, View.VISIBLE)
            holder.f(R.id.tv_count, View.VISIBLE)
            holder.f(R.id.tv_minSupplyQty, View.GONE)
        }else{
            holder.f(R.id.iv_minus, View.GONE)
            holder.f(R.id.tv_count, View.GONE)
            holder.f(R.id.tv_minSupplyQty, View.VISIBLE)
        }

        val newPrice = PromotionHelper.resolvePrice(item)
        // Equal prices end here with no message. When they differ, l0 is called with the group
        // position before the message is chosen.
        if (oldPrice != newPrice) {
            val msg = run {
                var text = ""
                l0(groupPosition)

                // Leaving the seckill price: if the new price is promotionPrice and msLimitedQty
                // exceeds limitedQty, s.e is called and text stays empty. Otherwise the text says
                // the seckill limit was passed. Example: with msLimitedQty 5 and limitedQty 3, a
                // move to promotionPrice takes the s.e branch.
                if (oldPrice == item.msPromotionPrice) {
                    text = if (newPrice == item.promotionPrice && item.msLimitedQty > item.limitedQty) {
                        s.e("该商品已恢复特价，限购数量${item.limitedQty.toInt()}")
                        ""
                    } else {
                        "购买数量超过了秒杀限购数量${item.msLimitedQty.toInt()},下单不再享受秒杀特价"
                    }
                } else if (oldPrice == item.promotionPrice) {
                    // Mirror case for leaving the special price: moving to the seckill price with
                    // limitedQty above msLimitedQty goes to s.e. Any other new price builds the
                    // special-limit text.
                    text = if (newPrice == item.msPromotionPrice && item.limitedQty > item.msLimitedQty) {
                        s.e("该商品已恢复秒杀价，限购数量${item.msLimitedQty.toInt()}")
                        ""
                    } else {
                        "购买数量超过了特价限购数量${item.limitedQty.toInt()},下单不再享受特价"
                    }
                } else if (oldPrice == item.price) {
                    // Starting from the regular price, only s.e is called and text stays empty, so
                    // no dialog follows.
                    if (newPrice == item.msPromotionPrice) {
                        s.e("该商品已恢复秒杀价，限购数量${item.msLimitedQty.toInt()}")
                    } else if (newPrice == item.promotionPrice) {
                        s.e("该商品已恢复特价，限购数量${item.limitedQty.toInt()}")
                    }
                }
                text
            }

            // Only the limit-exceeded cases leave a non-blank message, so only they open the
            // confirm dialog.
            if (!StringUtil.isBlank(msg)) {
                ConfirmDialog(activity).showSimple(msg, "我知道了", true)
            }
        }
    }

}
