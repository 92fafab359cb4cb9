/*
 * Shows the goods that belong to one promotion, which is passed in through the starting intent,
 * and keeps a running item count and money total for them. initData reads the promotion, labels
 * its type, sets up the goods list and asks the presenter to search either supplier items or
 * general items. Results arrive through onGoodsSelected, which tags each goods with the
 * promotion's sheet number, fills the list and calls onReload. onReload recomputes the totals from
 * presenter.goodsList, and onRestart repeats that refresh when the screen returns to the
 * foreground.
 */
package com.bradavia.dianjia.mvp.goods.goods_pool

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import d.e.a.a.a.b
import app.ViewIds
import app.goods.list.GoodsAdapterHelper
import app.goods.list.GoodsImageListener
import app.scanorder.callback.GoodsSelectedCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper

class GoodsPoolAct : BaseMvpActivity<GoodsSelectedCallback, GoodsPoolPresenter>(), GoodsSelectedCallback, GoodsImageListener{
    /**
     * Assigned in initData; onGoodsSelected and onRestart use it, so they must not run before
     * initData or a lateinit access error is thrown.
     */
    lateinit var goodsAdapter: b<Goods, BaseViewHolder>
    /**
     * Read from the intent in initData; its sheetNo is stamped onto each goods that arrives in
     * onGoodsSelected.
     */
    lateinit var promotionGoods:PromotionGoods

    override fun getLayoutId(): Int {
        return R.layout.act_goods_pool
    }

    /**
     * Totals are taken from presenter.goodsList rather than from the adapter. Example: counts 1.5
     * and 2.0 sum to 3.5, shown as "3" because toInt truncates; with prices 4.0 and 3.0 the money
     * is 1.5×4.0 + 2.0×3.0 = 12.0 before formatting.
     */
    override fun onReload() {
        if (!CollectionUtils.isEmptyList(presenter.goodsList)) {
            // Runs on every item before the sums are taken, so any change it makes to count is
            // included in both totals.
            presenter.goodsList.forEach{
                GoodsUtil.syncCountFromSource(it)
            }
            val ll_count = findViewById<LinearLayout>(ViewIds.ll_count)
            // ll_count starts hidden in initData and is shown here only once the list has items.
            ll_count.visibility = View.VISIBLE

            val tv_count = findViewById<TextView>(ViewIds.tv_count)
            tv_count.text = presenter.goodsList.sumByDouble{ it.count}.toInt().toString()

            val tv_money = findViewById<TextView>(ViewIds.tv_money)
            tv_money.text = NumberUtils.formatDouble(presenter.goodsList.sumByDouble { NumberUtils.multiplyDoubles(it.count, it.price) })
        } else {
            // On an empty list the totals are reset to zero, but ll_count keeps whatever
            // visibility it already had.
            val tv_count = findViewById<TextView>(ViewIds.tv_count)
            tv_count.text = "0"

            val tv_money = findViewById<TextView>(ViewIds.tv_money)
            tv_money.text = "0.0"
        }
    }


    override fun initData(savedInstanceState: Bundle?) {
        val tv_topTitle = findViewById<TextView>(ViewIds.tv_topTitle)
        tv_topTitle.text = "合购商品"
        bindBackButton()

        // The starting intent must carry a Bundle under "bundle" that holds a PromotionGoods under
        // "promotionGoods"; otherwise the lookup or the cast throws and the screen fails to open.
        val bundle = intent.getBundleExtra("bundle")
        promotionGoods = bundle["promotionGoods"] as PromotionGoods // 把map的key的Object取出
        val sourceType = bundle.getString("sourceType", "0")    //是否是供应商的
        // sourceNo is used only by the supplier search below, that is, when sourceType is "1".
        val sourceNo = bundle.getString("sourceNo", "")

        val tv_endDate = findViewById<TextView>(ViewIds.tv_endDate)
        tv_endDate.text = DateUtils.extractBeforeDot(promotionGoods.endDate)

        val tv_promotionExplain = findViewById<TextView>(ViewIds.tv_promotionExplain)
        tv_promotionExplain.text = promotionGoods.explain

        // The first code found in sheetNo picks the promotion family, checked in the order SZ, BF,
        // BG, MJ, MQ, and filterType "1", "2" or "3" then picks the category, brand or goods
        // label. Any other filterType, or a sheetNo with none of these codes, leaves
        // tv_promotionType as the layout sets it.
        if(promotionGoods.sheetNo.contains("SZ")){
            when(promotionGoods.filterType) {
                "1" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "类别首赠"
                }
                "2" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "品牌首赠"
                }
                "3" ->{
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "商品首赠"
                }
            }
        }else if(promotionGoods.sheetNo.contains("BF")){
            when(promotionGoods.filterType) {
                "1" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "类别满赠"
                }
                "2" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "品牌满赠"
                }
                "3" ->{
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "商品满赠"
                }
            }
        }else if(promotionGoods.sheetNo.contains("BG")){
            when(promotionGoods.filterType) {
                "1" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "类别买赠"
                }
                "2" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "品牌买赠"
                }
                "3" ->{
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "商品买赠"
                }
            }
        }else if(promotionGoods.sheetNo.contains("MJ")){
            when(promotionGoods.filterType) {
                "1" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "类别满减"
                }
                "2" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "品牌满减"
                }
                "3" ->{
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "商品满减"
                }
            }
        }else if(promotionGoods.sheetNo.contains("MQ")){
            // MQ sheets get the same labels as MJ sheets.
            when(promotionGoods.filterType) {
                "1" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "类别满减"
                }
                "2" -> {
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "品牌满减"
                }
                "3" ->{
                    val tv_promotionType = findViewById<TextView>(ViewIds.tv_promotionType)
                    tv_promotionType.text = "商品满减"
                }
            }
        }

        val rcv_goods = findViewById<RecyclerView>(ViewIds.rcv_goods)
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
        RecyclerViewHelper.setItemDecoration(rcv_goods, 2, 2, 0, 0)
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 3, this)
        // The loading view is handed to the adapter before the adapter is attached and before the
        // search is started below.
        goodsAdapter.t0(createLoadingView())
        rcv_goods.adapter = goodsAdapter

        val ll_count = findViewById<LinearLayout>(ViewIds.ll_count)
        // Hidden until onReload finds at least one item.
        ll_count.visibility = View.GONE


        // Only the exact value "1" selects the supplier search scoped by sourceNo; the default "0"
        // and any other value run the general search.
        if(sourceType == "1"){
            presenter.searchSupplierItems(promotionGoods.filterType, promotionGoods.filterValue, sourceNo)
        }else {
            presenter.searchItems(promotionGoods.filterType, promotionGoods.filterValue)
        }
    }

    fun createEmptyView(text: String = "没有找到商品..."): View {
        // Inflating against rcv_goods with attachToRoot false gives the view layout params for
        // that parent without adding it to the parent; the caller decides where the view goes.
        val view: View = layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(ViewIds.rcv_goods), false)
        val tv = view.findViewById<TextView>(R.id.tv_notData)
        tv.text = text
        // makes the view clickable without any action
        view.setOnClickListener { }
        return view
    }

    fun createLoadingView(text: String = "正在加载..."): View {
        // Built the same way as createEmptyView, with the loading layout and its own text id.
        val view: View = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(ViewIds.rcv_goods), false)
        val tv = view.findViewById<TextView>(R.id.tv_loading)
        tv.text = text
        // makes the view clickable without any action
        view.setOnClickListener { }
        return view
    }

    override fun createPresenter(): GoodsPoolPresenter {
       // Passes this activity, which implements GoodsSelectedCallback, to the presenter.
       return GoodsPoolPresenter(this);
    }

    fun bindBackButton() {
        val iv_back = this.findViewById<ImageView>(ViewIds.iv_back)
        iv_back.setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    /**
     * Empty results swap in the empty view, while non-empty results are tagged with
     * promotionGoods.sheetNo before being handed to the adapter. onReload runs in both cases, and
     * it totals presenter.goodsList, not the goodsList parameter.
     */
    override fun onGoodsSelected(goodsList: MutableList<Goods>) {
        if(CollectionUtils.isEmptyList(goodsList)){
            goodsAdapter.t0(createEmptyView())
        }else{
            //标记为合购商品
            goodsList.forEach{
                it.currentPromotionNo = promotionGoods.sheetNo
            }
            goodsAdapter.v0(goodsList)
        }
        onReload()
    }

    override fun onImageLoaded(iv_pic: ImageView) {

    }

    override fun onRestart() {
        super.onRestart()
        // Android calls onRestart when the stopped activity comes back to the foreground; every
        // row is redrawn and the totals are recomputed so both reflect the current goods data.
        goodsAdapter.notifyDataSetChanged()
        onReload()
    }
}
