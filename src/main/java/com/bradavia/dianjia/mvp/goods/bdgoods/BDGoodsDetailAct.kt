/*
 * Shows a bundled set of goods passed in through the intent: an image banner, prices, stock
 * limits, a quantity stepper with a running total, and a list of the goods inside the set.
 * initData reads the Goods once and fills the fixed views. It then builds the adapter, wires the
 * listeners, and finally calls loadChildGoods, which fetches current prices for the child items
 * asynchronously. Every method reads and mutates the same goods object: quantity changes write its
 * count, and the search response writes its children's schemePrice before the sale price is
 * summed.
 */
package com.bradavia.dianjia.mvp.goods.bdgoods

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.mvp.main.MainAct

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.goods.list.GoodsViewHelper
import app.config.AppEnvironment
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.GlideImageLoader
import app.widget.RecyclerViewHelper

import kotlinx.android.synthetic.main.act_goods_bdgoods.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class BDGoodsDetailAct : BaseActivity() {

    /**
     * Mutated in place for the life of the screen: count by the quantity controls and each child's
     * schemePrice by the search response.
     */
    lateinit var goods: Goods

    /**
     * Assigned in initAdapter; the network callbacks in loadChildGoods use it, so initAdapter must
     * run before that request starts.
     */
    lateinit var adapter: BaseQuickAdapter<Goods, BaseViewHolder>


    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "组合套餐"

        // Throws if the intent has no "bundle" extra, and throws ClassCastException if "goods" is
        // not a Goods.
        goods = intent.getBundleExtra("bundle")!!.get("goods") as Goods

        //购物车
        GoodsUtil.syncCountFromSource(goods)

        //商品图片
        val images = if (goods.picUrl.contains(","))
            // A picUrl without commas becomes a one-element list, so "a.jpg" gives one banner page
            // and "a.jpg,b.jpg" gives two.
            goods.picUrl.split(",") else mutableListOf(goods.picUrl)

        xb_pic.setData(images, null)
        // Base URL choice: sourceType "0" uses the bind URL when isBind is "1" or type is "2", and
        // the plain URL otherwise; any other sourceType uses the supplier URL. The click listener
        // below repeats this choice, so the viewer loads the same file as the banner.
        xb_pic.setmAdapter { xBanner, any, view, position ->
            val picUrl = if (goods.sourceType == "0") {
                if (goods.isBind == "1" || goods.type == "2") {
                    ApiUrls.spBindItemPicUrl
                } else {
                    ApiUrls.bdItemPicUrl
                }
            } else {
                ApiUrls.bdSupplierItemPicUrl
            }
            // The path is base + itemNo + "/" + file name with every "-1" replaced by "-0", so
            // item "A1" with "p-1.jpg" gives base + "A1/p-0.jpg".
            val pic = picUrl + goods.itemNo + "/" + images[position].replace("-1", "-0")
            Glide.with(activity)
                .load(pic)
                .placeholder(R.mipmap.loading_pic) //加载成功之前占位图
                .error(R.mipmap.erro) //加载失败后的错误图片
                .into(view as ImageView)
        }

        xb_pic.setOnItemClickListener { banner, o, view, position ->
            val url = if (goods.sourceType == "0") {
                if (goods.isBind == "1" || goods.type == "2") {
                    ApiUrls.spBindItemPicUrl
                } else {
                    ApiUrls.bdItemPicUrl
                }
            } else {
                ApiUrls.bdSupplierItemPicUrl
            }
            val pic = url + goods.itemNo + "/" + images[position].replace("-1", "-0")
            // Opens a full-screen viewer that starts from the tapped ImageView and loads through
            // GlideImageLoader(1).
            XPopup.Builder(activity).asImageViewer(view as ImageView,pic, GlideImageLoader(1)).run {
                W(false)
                show()
            }
        }

        //设置商品详情
        tv_itemName.text = goods.itemName

        // A blank attachInfo leaves the row at its layout-default visibility; only a non-blank
        // value shows it.
        if (!StringUtil.isBlank(goods.attachInfo)) {
            tv_attachInfo.text = goods.attachInfo
            tv_attachInfo.visibility = View.VISIBLE
        }

        tv_price.text = goods.price.toString()
        tv_oldPrice.text = "¥${goods.bdPsPrice}" //原价
        // Assigning flags replaces any other paint flags, leaving only strike-through and
        // anti-aliasing.
        tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

        tv_endDate.text = DateUtils.extractBeforeDot(goods.endDate)
        GoodsViewHelper.setStockType(activity, tv_stockType, goods)

        tv_itemNo.text = goods.itemNo

        // Shows the smaller of maxSupplyQty and stockQty, truncated; with a max of 50 and stock of
        // 12.7 it shows 12.
        tv_maxSupplyQty.text = goods.maxSupplyQty.coerceAtMost(goods.stockQty).toInt().toString()//订货上限
        tv_stockQty.text = goods.stockQty.toInt().toString()//库存
        tv_supplySpec.text = 1.toString()//规格
        tv_minSupplyQty.text = goods.minSupplyQty.toInt().toString()//起订

        //库存不足
        if (goods.stockQty <= 0 || goods.stockQty < goods.minSupplyQty) {
            // Stock of zero or less, or below the minimum order (stock 3 with a minimum of 5),
            // hides the quantity controls and shows the state label.
            tv_state.visibility = View.VISIBLE
            ll_changeCount.visibility = View.GONE
        }

        // The adapter must exist before loadChildGoods. The total uses the count synced above.
        initAdapter()
        bindListeners()
        updateTotalMoney()

        //购买数量
        tv_count.text = if (goods.measureFlag == "1")
            // With measureFlag "1" the count keeps decimals (2.5 shows "2.5"); otherwise it is
            // truncated (3.0 shows "3").
            goods.count.toString()
        else goods.count.toInt().toString()

        // Runs last and asynchronously; the child list and sale price fill in when a callback
        // fires.
        loadChildGoods()
    }

    fun initAdapter() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)

        // Each row binds one child Goods from the bundle.
        adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_goods_bdgoods, mutableListOf()) {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                GoodsViewHelper.loadGoodsPic(context, holder.getView(R.id.iv_pic), item)
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_itemQty, item.itemQty.toInt().toString())
                // Both branches set the visibility of the price row explicitly, so a recycled
                // holder never keeps the other state.
                if (AppEnvironment.isStagingEnv()) {
                    holder.setGone(R.id.ll_price, true)
                } else {
                    holder.setGone(R.id.ll_price, false)
                    holder.setText(R.id.tv_price, item.schemePrice.toString())
                }

                // Set again on every bind, so a recycled row opens the detail screen for its
                // current itemNo.
                holder.getView<TextView>(R.id.tv_detail).setOnClickListener {
                    val bundle = Bundle().apply {
                        putString("itemNo", item.itemNo)
                    }
                    openActivity(GoodsDetailAct::class.java, bundle)
                }
            }
        }

        rcv_goods.adapter = adapter
    }

    fun loadChildGoods() {
        // Builds "A,B," and then drops the trailing comma to send "A,B"; an empty child list sends
        // an empty string.
        val stringBuffer = StringBuffer()
        goods.childGoodsList.forEach { stringBuffer.append(it.itemNo).append(",") }

        val url = ApiUrls.itemSearchUrl
        val params = ApiUrls.getCommonParams().apply {
            put("searchItemNos", stringBuffer.removeSuffix(",").toString())
            put("pageIndex", "1")
            // A single page of up to 2000 results; matches past that are not read.
            put("pageSize", 2000.toString())
        }

        NetManager.request(activity, url, params, object : BaseObserver() {
            // Failure paths still show the children and sum them using whatever schemePrice they
            // already hold.
            override fun onFailure(code: Int, errorMeg: String) {
                adapter.v0(goods.childGoodsList)
                updateSalePrice()
            }

            override fun onServerError(baseBean: BaseBean) {
                adapter.v0(goods.childGoodsList)
                updateSalePrice()
            }

            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // Any parse error is caught here and the code falls through to display the
                    // list, as on failure.
                    val itemArray = JSONObject(NetManager.gson.toJson(baseBean.data)).getJSONArray("itemData")
                    for (i in 0 until itemArray.length()) {
                        val item = NetManager.gson.fromJson(
                            itemArray.getJSONObject(i).toString(),
                            Goods::class.java
                        )

                        // Matches by itemNo: every child with that number takes the search
                        // result's price, and children with no match keep their earlier
                        // schemePrice.
                        goods.childGoodsList.forEach {
                            if (it.itemNo == item.itemNo) {
                                it.schemePrice = item.price
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                adapter.v0(goods.childGoodsList)
                updateSalePrice()
            }
        })
    }

    fun bindListeners() {
        iv_back.setOnClickListener { finish() }

        tv_toCart.setOnClickListener {
            // Opens the main screen and then posts "to_cart" on the default EventBus.
            openActivity(MainAct::class.java)
            EventBus.getDefault().post("to_cart")
        }

        //增加
        iv_plus.setOnClickListener {
            // goods.count is read before the call runs, so the label and total refresh only when
            // the returned count differs from the previous one.
            if (goods.count != GoodsUtil.increaseCount(goods)) {
                tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                updateTotalMoney()
            }
        }
        //减少
        iv_minus.setOnClickListener {
            if (goods.count != GoodsUtil.decreaseCount(goods)) {
                tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                updateTotalMoney()
            }
        }

        tv_count.setOnClickListener {
            InputPopup(activity, object : InputPopup.InputCallback {
                override fun onInput(text: String, option: Int) {
                    val qty: Double = NumberUtils.parseScaledDouble(text)
                    if (goods.count != GoodsUtil.setCountWithLimits(goods, qty)) {
                        tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                        updateTotalMoney()
                    }
                }
            }).show("请输入购买数量", if (goods.measureFlag == "1") 2
            else 1, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
        }
    }

    /** 更新总价*/
    fun updateTotalMoney() {
        // Total = count × price, so 3 × 9.9 gives the product from multiplyDoubles, then
        // formatted.
        tv_money.text = NumberUtils.formatDouble(NumberUtils.multiplyDoubles(goods.count, goods.price))
    }

    /** 更新售价*/
    fun updateSalePrice() {
        // Sums itemQty × schemePrice over the children, so 2×5 + 1×3 = 13. An empty list shows the
        // formatted 0.0.
        var countPrice = 0.0
        goods.childGoodsList.forEach { countPrice += NumberUtils.multiplyDoubles(it.itemQty, it.schemePrice) }
        tv_salePrice.text = NumberUtils.formatDouble(countPrice)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts "count_cart" every time the screen is destroyed, after the base class teardown.
        EventBus.getDefault().post("count_cart")
    }

    override fun getLayoutId(): Int = R.layout.act_goods_bdgoods

}
