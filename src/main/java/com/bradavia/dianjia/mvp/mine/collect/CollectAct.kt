/*
 * Lists the user's collected goods in a two-column grid, with a bar showing the cart's piece count
 * and total. initData first fills the bar from the cart stored in AppState for the current branch.
 * It then builds the adapter through GoodsAdapterHelper with a loading view and a bottom line, and
 * asks the presenter for item numbers. The presenter answers through showGoods. Pull-to-refresh
 * repeats the request, and onRestart recomputes the bar. Leaving through the cart button or being
 * destroyed posts string events on the default EventBus.
 */
package com.bradavia.dianjia.mvp.mine.collect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import app.goods.search3.GoodsSearchPresenter
import app.goods.search3.GoodsSearchView
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.goods.list.GoodsAdapterHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import d.e.a.a.a.b
import d.r.a.b.d.a.f_2
import d.r.a.b.d.d.g_2
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_home_public.*

class CollectAct : BaseMvpActivity<GoodsSearchView, GoodsSearchPresenter>(), GoodsSearchView, GoodsImageListener {

    // Shows the cart's piece count and the total of the items with a positive count
    override fun onReload() {
        // The cart is keyed by the admin's dbBranchNo; a missing entry casts to null and counts as
        // empty.
        val carts = AppState.goodsGroups.get(AppState.admin.dbBranchNo) as List<Goods>?
        if (CollectionUtils.isEmptyList(carts)){
            tv_count.text = "0"
            tv_money.text = "0.0"
        }else{
            // Every count is summed, including zero or negative ones, and the sum is truncated;
            // for example, counts 2.0 and 1.5 give 3.5, shown as "3".
            tv_count.text = carts!!.map { it.count }.sum().toInt().toString()
            val tpList = mutableListOf<Goods>()
            for (goods in carts){
                if (goods.count > 0){
                    tpList.add(goods)
                }
            }
            // For example, a price of 10 × 2 plus a price of 5 × 1 gives 25, formatted for
            // tv_money; items with a count of zero or less add nothing.
            val money = tpList.map {
                NumberUtils.multiplyDoubles(
                    PromotionHelper.resolvePrice(it),
                    it.count
                )
            }.sum()
            tv_money.text = NumberUtils.formatMoney(money)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        MobclickAgent.onEvent(activity, "CollectGoods")
        tv_topTitle.text = "收藏商品"
        initListeners()
        onReload()
        // Two columns, matching the 2 passed to createAdapter below.
        RecyclerViewHelper.setGridBase(activity, rcv, 2)
        RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 10, 10)
        // This assigns the lateinit goodsAdapter, which showGoods and onRestart read, so they rely
        // on initData having run first.
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 2, this)
        val loadingView = createLoadingView()
        goodsAdapter.t0 (loadingView)
        val bottomView = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.G(bottomView)
        rcv.adapter = goodsAdapter
        // The results come back through showGoods.
        presenter.loadItemNos()
    }

    // Shared by every empty view; taps do nothing.
    object CollectEmptyClickListener: View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }

    fun createEmptyView(tip: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(
            R.layout.layout_empty,
            rcv,
            false
        )
        val tv_notData = emptyView.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text = tip
        emptyView.setOnClickListener(CollectEmptyClickListener)
        return emptyView
    }

    // Shared by every loading view; taps do nothing.
    object CollectLoadingClickListener: View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }

    fun createLoadingView(tip: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(
            R.layout.layout_loading,
            rcv,
            false
        )
        val tv_loading = loadingView.findViewById<TextView>(R.id.tv_loading)
        tv_loading.text = tip
        loadingView.setOnClickListener(CollectLoadingClickListener)
        return loadingView
    }

    override fun createPresenter(): GoodsSearchPresenter {
        return GoodsSearchPresenter(this)
    }

    fun initListeners() {
        iv_back.setOnClickListener { finish() }
        // Each pull re-requests the item numbers; showGoods calls refreshLayout.a() on every
        // result.
        refreshLayout.E(object : g_2 {
            override fun e(layout: f_2) {
                presenter.loadItemNos()
            }

        })
        // Finishes this screen and then posts "to_cart" for whoever listens on the default bus.
        tv_toCart.setOnClickListener { finish(); EventBus.getDefault().post("to_cart") }
    }

    override fun showGoods(goodsList: List<Goods>) {
        refreshLayout.a()
        // Unlike BillDetailAct, the empty list is still passed to v0 before the empty view is set.
        if (CollectionUtils.isEmptyList(goodsList)){
            goodsAdapter.v0(goodsList)
            goodsAdapter.t0(createEmptyView())
        }else{
            goodsAdapter.v0(goodsList)
        }
    }

    lateinit var goodsAdapter: b<Goods, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.act_home_public

    // Image-load callbacks from the adapter are ignored here.
    override fun onImageLoaded(iv_pic: ImageView) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted whenever this activity is destroyed, whether by back, the cart button or the
        // system.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // The bar is recomputed from AppState after j(), so it reflects the cart as it stands when
        // the user returns.
        goodsAdapter.j()
        onReload()
    }

}
