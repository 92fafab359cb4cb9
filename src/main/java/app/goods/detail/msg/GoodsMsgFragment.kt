/*
 * Shows the detail panel for one product that the host GoodsDetailAct already holds. It fills in
 * the picture banner, title, tags, prices, a grid of basic facts and a list of the promotions that
 * apply. The call chain is fixed: initViews runs showGoodsInfo, which ends in showPrice. showPrice
 * then calls showBaseMsg, either directly or through requestSaleQty. Only then does initViews run
 * showPromotions. Every step reads the one goods field. showPromotions also writes names and
 * explanations into the promotion objects that goods holds.
 */
package app.goods.detail.msg

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.text.TextPaint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.stx.xhb.androidx.XBanner
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.dialog.PromotionDetailPopup
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.config.AppState
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionHelper
import app.mvp.base.BaseFragment
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.GlideImageLoader
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.fragment_goods_msg.*
import org.json.JSONObject

/**
 * Fragment that renders goods into the layout's views, which are reached through Kotlin synthetic
 * properties, so those views exist only between view creation and destruction.
 */
class GoodsMsgFragment : BaseFragment() {
    /**
     * Shared with the host activity, not copied, so the promotion text that showPromotions writes
     * stays visible to anything else holding the same Goods.
     */
    lateinit var goods: Goods

    override fun getLayoutId() = R.layout.fragment_goods_msg

    override fun initViews(savedInstanceState: Bundle?, rootView: View) {
        // Requires the host to be a GoodsDetailAct whose currentGoods is set before this view is
        // built; otherwise the cast or the !! throws.
        goods = (activity as GoodsDetailAct).currentGoods!!
        // Must come before showPromotions, because showGoodsInfo reaches showPrice and
        // showBaseMsg, which need tv_price already filled.
        showGoodsInfo()
        showPromotions()
    }

    /**
     * Fetches the sales count only to add it as a row in the basic-info grid. Every outcome ends
     * in showBaseMsg, so the grid is drawn even when the request fails.
     */
    fun requestSaleQty() {
        val params =
            ApiUrls.getCommonParams().apply {
                put("branchNo", goods.sourceNo)
                put("itemNo", goods.itemNo)
            }
        NetManager.request(requireRxActivity(), ApiUrls.branchSlaeUrl, params,
            object : BaseObserver() {
                override fun onServerError(baseBean: BaseBean) {
                    // Without an argument, saleQty is blank and the sales row is left out.
                    showBaseMsg()
                }

                override fun onFailure(errorCode: Int, errorMeg: String) {
                    showBaseMsg()
                }

                override fun onSuccess(baseBean: BaseBean) {
                    // The whole data payload becomes the row value as its toString form; if that
                    // string is blank, showBaseMsg still omits the row.
                    showBaseMsg(baseBean.data.toString())
                }
            })
    }

    /**
     * Used for linked goods to show a per-base-unit price next to the main price.
     */
    fun loadBasePrice() {
        val params =
            ApiUrls.getCommonParams().apply {
                put("bindItemNo", goods.itemNo)
            }
        NetManager.request(requireRxActivity(), ApiUrls.itemMapByBindUrl, params,
            object : BaseObserver() {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(baseBean: BaseBean) {
                    // Round-trips data through Gson so it can be read as a JSONObject whatever
                    // type it was deserialised to.
                    val data = JSONObject(NetManager.gson.toJson(baseBean.data))
                    val itemQty = data.getDouble("itemQty")
                    val basicUnit = data.getString("basicUnit")

                    // Price per base unit is currentPrice divided by the pack quantity. For
                    // example, currentPrice 24.0 and itemQty 12 gives 2.0 before NumberUtils
                    // scales it.
                    val basePrice = NumberUtils.toScaledDouble(goods.currentPrice / itemQty)

                    tv_basePrice.text = "(¥" + basePrice + "/" + basicUnit + ")"
                }

                // On a server error or failure tv_basePrice is simply left as it was.
                override fun onServerError(baseBean: BaseBean) {

                }

                override fun onFailure(errorCode: Int, errorMeg: String) {

                }
            })
    }

    @SuppressLint("SetTextI18n")
    fun showBaseMsg(saleQty: String = "") {
        val baseMsgList = ArrayList<String>()
        baseMsgList.add("条码")
        baseMsgList.add("编号")
        baseMsgList.add("规格")
        baseMsgList.add("单位")
        baseMsgList.add("品牌")
        // The shelf-life row appears only when validDay has text.
        if (!StringUtil.isBlank(goods.validDay)) {
            baseMsgList.add("保质期")
        }
        baseMsgList.add("订货组数")
        // Chooses one limit row by comparing prices exactly. A current price equal to the seckill
        // price picks the seckill limit. A price equal to promotionPrice picks the special-price
        // limit, but only when a daily or first-order promotion exists. Every other case uses the
        // plain maxSupplyQty limit.
        if (goods.currentPrice == goods.msPromotionPrice) {
            baseMsgList.add("秒杀限购")
        } else if (goods.currentPrice == goods.promotionPrice) {
            if (goods.sdPromotionGoods == null) {
                if (goods.fsPromotionGoods == null) {
                    baseMsgList.add("限购")
                } else {
                    baseMsgList.add("特价限购")
                }
            } else {
                baseMsgList.add("特价限购")
            }
        } else {
            baseMsgList.add("限购")
        }
        baseMsgList.add("起订金额")
        baseMsgList.add("起订数量")
        //商品库存
        if (AppState.commonSetting.isShowStock == "1") {
            if (goods.specType != "2") {
                baseMsgList.add("库存")
            }
        }
        //显示销量
        if (!StringUtil.isBlank(saleQty)) {
            baseMsgList.add("销量")
        }
        // Grid setup runs on every call. The decoration guard below keeps repeated calls from
        // stacking extra spacing on the same RecyclerView.
        RecyclerViewHelper.setGridBase(requireRxActivity(), rcv_baseMsg, 2)

        if (rcv_baseMsg.itemDecorationCount == 0) RecyclerViewHelper.setItemDecoration(rcv_baseMsg, 2, 2, 2, 2)

        // A new adapter is built each time, so the grid always reflects the labels and saleQty of
        // the latest call.
        val baseMsgAdapter = object :
            BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_goods_detail_basemsg,
                baseMsgList) {
            override fun convert(helper: BaseViewHolder, item: String) {
                helper.setText(R.id.tv_title, item)

                val value: String = when (item) {
                    "条码" -> goods.itemSubno
                    "编号" -> goods.itemNo
                    "规格" -> goods.itemSize
                    "品牌" -> {
                        goods.itemBrandname
                    }
                    "库存" -> {
                        // Negative stock shows "0". Stock above AppEnvironment.pageLimit shows
                        // only the in-stock text, not a number. Anything else is truncated, so 7.9
                        // shows as 7.
                        if (goods.stockQty < 0) "0"
                        else if (goods.stockQty > AppEnvironment.pageLimit) "有库存" else goods.stockQty.toInt()
                            .toString()
                    }
                    "单位" -> {
                        goods.unit
                    }
                    "限购" -> {
                        // Quantities are doubles, and toInt truncates toward zero before display.
                        goods.maxSupplyQty.toInt().toString()
                    }
                    "特价限购" -> {
                        goods.limitedQty.toInt().toString()
                    }
                    "秒杀限购" -> {
                        goods.msLimitedQty.toInt().toString()
                    }
                    "保质期" -> goods.validDay + "天"
                    "销量" -> {
                        saleQty
                    }
                    "起订数量" -> {
                        goods.minSupplyQty.toInt().toString()
                    }
                    "起订金额" -> {
                        "¥" + NumberUtils.formatDouble(
                            NumberUtils.multiplyDoubles(
                                goods.minSupplyQty,
                                NumberUtils.parseScaledDouble(tv_price.text.toString())
                            )
                        )
                    }
                    "订货组数" -> {
                        goods.supplySpec.toInt().toString()
                    }
                    else -> {
                        ""
                    }
                }
                helper.setText(R.id.tv_value, value)
            }
        }
        rcv_baseMsg.adapter = baseMsgAdapter
    }

    @SuppressLint("SetTextI18n")
    fun showPrice() {
        tv_price.text = "${goods.price}"
        tv_priceUnit.text = "/${goods.unit}"
        // The struck-through old price starts hidden; for goods whose specType is not "2",
        // PromotionHelper.updatePriceViews decides whether to reveal it.
        tv_oldPrice.visibility = View.GONE

        if (goods.specType != "2") {
            PromotionHelper.updatePriceViews(goods, tv_price, tv_oldPrice)
        }
        //联动商品显示基础价格
        if ("5" == goods.combineSta) {
            // combineSta "5" triggers the asynchronous per-base-unit price lookup; its text
            // arrives later and does not block the grid.
            loadBasePrice()
        }
        if (goods.msPromotionGoods != null) {
            ll_mslimitedQty.visibility = View.VISIBLE
            // Both counts come from the seckill promotion and are truncated to Int. They print as
            // "null" if a field is missing.
            val buyQty = goods.msPromotionGoods?.buyQty?.toInt()
            val orderQty = goods.msPromotionGoods?.orderQty?.toInt()
            tv_mslimitedQty.text = "$buyQty(已购$orderQty)"
        } else {
            ll_mslimitedQty.visibility = View.GONE
        }
        //开启商品销量
        if ("1" == AppState.commonSetting.branchSaleFlag) {
            // When branch sales are enabled, the grid is drawn from the network callback instead
            // of right away.
            requestSaleQty()
        } else {
            showBaseMsg()
        }
    }

    /**
     * Builds the promotion list in a fixed order: seckill, first-order, daily, discount, then the
     * gift, full-gift, buy-gift and reduction kinds, and finally reward points. Each entry gets a
     * display name and, usually only when its explain is blank, a default explanation. For
     * list-valued kinds only the first element is shown. When nothing applies, the section is
     * hidden.
     */
    fun showPromotions() {

        val promotionGoods = java.util.ArrayList<PromotionGoods>()
        if (goods.msPromotionGoods != null) {
            goods.msPromotionGoods!!.promotionName = "限时秒杀"
            if (StringUtil.isBlank(goods.msPromotionGoods!!.explain)) {
                goods.msPromotionGoods!!.explain = "数量有限，先到先得，赶快抢购吧！"
            }
            promotionGoods.add(goods.msPromotionGoods!!)
        }
        if (goods.fsPromotionGoods != null) {
            goods.fsPromotionGoods!!.promotionName = "首单特价"
            if (StringUtil.isBlank(goods.fsPromotionGoods!!.explain)) {
                goods.fsPromotionGoods!!.explain = "活动期内，首次购买享受特价优惠，赶快抢购吧！"
            }
            promotionGoods.add(goods.fsPromotionGoods!!)
        }
        if (goods.sdPromotionGoods != null) {
            goods.sdPromotionGoods!!.promotionName = "每日特价"
            if (StringUtil.isBlank(goods.sdPromotionGoods!!.explain)) {
                goods.sdPromotionGoods!!.explain = "活动期内，每天都可享受特价优惠，赶快抢购吧！"
            }
            promotionGoods.add(goods.sdPromotionGoods!!)
        }
        if (goods.zkPromotionGoods != null) {
            // Converts a fractional discount into the local "N 折" style by multiplying by ten,
            // kept to three decimals. For example, 0.85 becomes 8.5.
            val discountValue =
                NumberUtils.toScaledDouble(goods.zkPromotionGoods!!.discount * 10.0, 3)
            // filterType "1", "2" and "3" select the category, brand and single-item wording; any
            // other value, null included, means store-wide. Unlike the other kinds, the discount
            // explanation is always overwritten.
            when (goods.zkPromotionGoods!!.filterType) {
                "1" -> {
                    goods.zkPromotionGoods!!.promotionName = "类别折扣"
                    goods.zkPromotionGoods!!.explain =
                        "活动期内，该类别商品享受" + discountValue + "折优惠，赶快抢购吧！"
                }

                "2" -> {
                    goods.zkPromotionGoods!!.promotionName = "品牌折扣"
                    goods.zkPromotionGoods!!.explain =
                        "活动期内，该品牌商品享受" + discountValue + "折优惠，赶快抢购吧！"
                }

                "3" -> {
                    goods.zkPromotionGoods!!.promotionName = "商品折扣"
                    goods.zkPromotionGoods!!.explain =
                        "活动期内，该商品享受" + discountValue + "折优惠，赶快抢购吧！"
                }

                else -> {
                    goods.zkPromotionGoods!!.promotionName = "全场折扣"
                    goods.zkPromotionGoods!!.explain =
                        "活动期内，全场商品享受" + discountValue + "折优惠，赶快抢购吧！"
                }
            }
            promotionGoods.add(goods.zkPromotionGoods!!)
        }
        if (!CollectionUtils.isEmptyList(goods.szPromotionGoods)) {
            // Only the first gift promotion is listed, even when the list holds several.
            val promotionGoodsTmp = goods.szPromotionGoods.first()
            promotionGoodsTmp.promotionName = when (promotionGoodsTmp.filterType) {
                "1" -> {
                    "类别首赠"
                }

                "2" -> {
                    "品牌首赠"
                }

                "3" -> {
                    "商品首赠"
                }

                else -> {
                    "全场首赠"
                }
            }
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = when (promotionGoodsTmp.filterType) {
                    "1" -> {
                        "活动期内，首次购买此类别商品可获得赠品，赶快下单吧！"
                    }

                    "2" -> {
                        "活动期内，首次购买此品牌商品可获得赠品，赶快下单吧！"
                    }

                    "3" -> {
                        "活动期内，首次购买指定商品可获得赠品，赶快下单吧！"
                    }

                    else -> {
                        "活动期内，首次购买可获得赠品，赶快下单吧！"
                    }
                }
            }
            promotionGoods.add(promotionGoodsTmp)
        }
        if (!CollectionUtils.isEmptyList(goods.aszPromotionGoods)) {
            val promotionGoodsTmp = goods.aszPromotionGoods.first()
            promotionGoodsTmp.promotionName = "全场首赠"
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，首次购买可获得赠品，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }

        if (!CollectionUtils.isEmptyList(goods.bfPromotionGoods)) {
            val promotionGoodsTmp = goods.bfPromotionGoods.first()
            promotionGoodsTmp.promotionName = when (promotionGoodsTmp.filterType) {
                "1" -> {
                    "类别满赠"
                }

                "2" -> {
                    "品牌满赠"
                }

                "3" -> {
                    "商品满赠"
                }

                else -> {
                    "全场满赠"
                }
            }
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，购买此商品可获得赠品，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }
        if (!CollectionUtils.isEmptyList(goods.abfPromotionGoods)) {
            val promotionGoodsTmp = goods.abfPromotionGoods.first()
            promotionGoodsTmp.promotionName = "全场满赠"
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，购买全场商品可获得赠品，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }

        if (!CollectionUtils.isEmptyList(goods.bgPromotionGoods)) {
            val promotionGoodsTmp = goods.bgPromotionGoods.first()
            promotionGoodsTmp.promotionName = when (promotionGoodsTmp.filterType) {
                "1" -> {
                    "类别买赠"
                }

                "2" -> {
                    "品牌买赠"
                }

                "3" -> {
                    "商品买赠"
                }

                else -> {
                    "全场买赠"
                }
            }
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = when (promotionGoodsTmp.filterType) {
                    "1" -> {
                        "活动期内，购买此类别商品可获得赠品，赶快下单吧！"
                    }

                    "2" -> {
                        "活动期内，购买此品牌商品可获得赠品，赶快下单吧！"
                    }

                    "3" -> {
                        "活动期内，购买此商品可获得赠品，赶快下单吧！"
                    }

                    else -> {
                        "活动期内，购买全场商品可获得赠品，赶快下单吧！"
                    }
                }
            }
            promotionGoods.add(promotionGoodsTmp)
        }

        // isMjGoods is true when the reduction list is empty, so the block below runs only when a
        // reduction promotion exists.
        val isMjGoods = CollectionUtils.isEmptyList(goods.mjPromotionGoods)
        if (!isMjGoods) {
            val promotionGoodsTmp = goods.mjPromotionGoods.first()
            promotionGoodsTmp.promotionName = when (promotionGoodsTmp.filterType) {
                "1" -> {
                    "类别满减"
                }

                "2" -> {
                    "品牌满减"
                }

                "3" -> {
                    "商品满减"
                }

                else -> {
                    "全场满减"
                }
            }
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，购买此商品可享受金额满减优惠，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }
        if (!CollectionUtils.isEmptyList(goods.amjPromotionGoods)) {
            val promotionGoodsTmp = goods.amjPromotionGoods.first()
            promotionGoodsTmp.promotionName = "全场满减"
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，全场商品可享受金额满减优惠，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }

        if (!CollectionUtils.isEmptyList(goods.mqPromotionGoods)) {
            val promotionGoodsTmp = goods.mqPromotionGoods.first()
            // Quantity-based reductions reuse the same names as amount-based ones; only the
            // default explanation tells them apart.
            promotionGoodsTmp.promotionName = when (promotionGoodsTmp.filterType) {
                "1" -> {
                    "类别满减"
                }

                "2" -> {
                    "品牌满减"
                }

                "3" -> {
                    "商品满减"
                }

                else -> {
                    "全场满减"
                }
            }
            if (StringUtil.isBlank(promotionGoodsTmp.explain)) {
                promotionGoodsTmp.explain = "活动期内，购买此商品可享受数量满减优惠，赶快下单吧！"
            }
            promotionGoods.add(promotionGoodsTmp)
        }

        // Reward points have no promotion object on goods, so one is built here. It has no endDate
        // or sheetNo from the server. For example, buyQty 2.0 with rewardPoint 5 reads as buy 2 of
        // the unit to earn 5 points.
        if (goods.rewardPoint > 0) {
            val promotionGoodsTmp = PromotionGoods()
            promotionGoodsTmp.promotionName = "积分促销"
            promotionGoodsTmp.explain =
                "购买满" + goods.buyQty.toInt() + goods.unit + "可获得" + goods.rewardPoint + "积分，赶快下单吧！"
            promotionGoods.add(promotionGoodsTmp)
        }

        // Returns before any RecyclerView setup, so an empty list leaves rcv_promotion without an
        // adapter.
        if (CollectionUtils.isEmptyList(promotionGoods)) {
            ll_promotion.visibility = View.GONE
            return
        }

        RecyclerViewHelper.setBaseVertical(
            requireRxActivity(),
            rcv_promotion
        )
        // Unlike the grid, this decoration is added without a count check, which matters only if
        // showPromotions ran again on the same view.
        RecyclerViewHelper.setItemDecoration(
            rcv_promotion,
            5,
            5,
            0,
            0
        )
        val promotionAdapter = object :
            BaseQuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_goods_detail_promotion,
                promotionGoods) {
            override fun convert(helper: BaseViewHolder, item: PromotionGoods) {
                helper.setText(R.id.tv_promotionName, item.promotionName)
                // The reward-point entry is recognised by its name; it has no end date, so that
                // line is hidden. Both branches set visibility because item views are recycled.
                if (item.promotionName != "积分促销") {
                    helper.setText(
                        R.id.tv_endDate,
                        "截止时间：${DateUtils.extractBeforeDot(item.endDate)}"
                    )
                    helper.setGone(R.id.tv_endDate, false)
                } else {
                    helper.setGone(R.id.tv_endDate, true)
                }
                helper.setText(R.id.tv_explain, item.explain)

                val tv_detail = helper.getView<TextView>(R.id.tv_detail)
                // The detail link appears only when sheetNo contains one of these five codes as a
                // substring, and all five bind the same popup. Seckill, first-order, daily,
                // discount and reward entries fall to the else branch and hide it.
                if (item.sheetNo.contains("SZ")) {
                    bindDetailClick(tv_detail, item)
                } else if (item.sheetNo.contains("BF")) {
                    bindDetailClick(tv_detail, item)
                } else if (item.sheetNo.contains("BG")) {
                    bindDetailClick(tv_detail, item)
                } else if (item.sheetNo.contains("MJ")) {
                    bindDetailClick(tv_detail, item)
                } else if (item.sheetNo.contains("MQ")) {
                    bindDetailClick(tv_detail, item)
                } else {
                    tv_detail.visibility = View.GONE
                }
            }
        }

        rcv_promotion.adapter = promotionAdapter
    }

    @SuppressLint("SetTextI18n")
    fun showGoodsInfo() {
        // Split the comma separated picture list, dropping blank entries
        var picList: List<String> = if (goods.picUrl.contains(",")) {
            goods.picUrl.split(",").filter { !StringUtil.isBlank(it) }
        } else {
            mutableListOf(goods.picUrl)
        }
        if (picList.isEmpty()) {
            picList = mutableListOf(goods.picUrl)
        }
        xb_pic.setData(picList, null)

        xb_pic.loadImage { _, _, view, position ->
            val draweeView = view as ImageView
            draweeView.scaleType = ImageView.ScaleType.CENTER_CROP
            // The image base URL depends on source: sourceType "0" uses the bind path for bound
            // items or type "2", or else the plain item path; any other sourceType uses the
            // supplier path.
            val url = if (goods.sourceType == "0") {
                if (goods.isBind == "1" || goods.type == "2") {
                    ApiUrls.spBindItemPicUrl
                } else {
                    ApiUrls.bdItemPicUrl
                }
            } else {
                ApiUrls.bdSupplierItemPicUrl
            } +
                    goods.itemNo + "/" + picList[position].replace("-0", "-2")
            Glide.with(requireRxActivity())
                .load(url)
                .placeholder(R.mipmap.loading_pic)
                .error(R.mipmap.erro)
                .into(draweeView)
        }
        // Tapping a banner image builds the same URL as the loader and opens it in a full-screen
        // XPopup viewer with a save button.
        xb_pic.setOnItemClickListener { _, _, view, position ->
            run {
                val imgApi = if (goods.sourceType == "0") {
                    if (goods.isBind == "1" || goods.type == "2") {
                        ApiUrls.spBindItemPicUrl
                    } else {
                        ApiUrls.bdItemPicUrl
                    }
                } else {
                    ApiUrls.bdSupplierItemPicUrl
                }
                // Both branches build the identical string, so sourceType has no further effect
                // here.
                val url = if (goods.sourceType == "0") {
                    imgApi +
                            goods.itemNo + "/" + picList[position].replace("-0", "-2")
                } else {
                    imgApi +
                            goods.itemNo + "/" + picList[position].replace("-0", "-2")
                }
                LogUtils.info("商品图片", url)
                val builder = XPopup.Builder(requireRxActivity())
                    .asImageViewer(
                        view as ImageView,
                        url,
                        GlideImageLoader(1)
                    )
                builder.isShowSaveButton(true)
                builder.show()
            }
        }
        //退货标签
        GoodsViewHelper
            .setEnReturnGoodsVisibility(tv_enReturnGoods, goods)
        //禁止购买
        GoodsViewHelper
            .setProhibitVisibility(tv_isProhibit, goods)

        // appNote is prepended directly with no separator.
        tv_itemName.text = goods.appNote + goods.itemName
        //显示营销提示
        if (StringUtil.isBlank(goods.attachInfo)) {
            // Blank marketing text hides the view; otherwise the view keeps its layout visibility.
            tv_attachInfo.visibility = View.GONE
        } else {
            tv_attachInfo.text = goods.attachInfo
        }
        GoodsViewHelper.setStockType(requireRxActivity(), tv_stockType, goods)
        //生产日期
        GoodsViewHelper
            .setProductionDate(goods, ll_productionDate, tv_productionDate)
        tv_salePrice.text = "${goods.salePrice}"
        val originPaint: TextPaint = tv_oldPrice.paint
        // Setting flags replaces every existing paint flag with just strike-through and
        // anti-aliasing; PromotionHelper can later fill this view with the old price.
        originPaint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        //显示价格
        showPrice()
    }

    /**
     * Shows the detail link and makes it open the promotion popup for the fragment's goods
     * together with this row's promotion. The listener is reassigned on every bind, so a recycled
     * row never keeps another promotion's listener.
     */
    fun bindDetailClick(tv_detail: TextView, pGoods: PromotionGoods) {
        tv_detail.visibility = View.VISIBLE
        tv_detail.setOnClickListener {
            PromotionDetailPopup(requireRxActivity()).showPromotionDetail(
                goods,
                pGoods
            )
        }
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
