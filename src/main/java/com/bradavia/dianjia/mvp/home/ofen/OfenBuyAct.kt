/*
 * Shows goods loaded by ItemPresenter in a two-column grid, with a footer giving the item count
 * and total price of the goods that AppState holds for the current admin's branch. initData wires
 * the listeners, fills the footer through onReload, builds the adapter with a loading placeholder
 * and then asks the presenter for items. The presenter answers through showGoods, showLoading and
 * hideLoading. onRestart recomputes the footer from the shared AppState list. Leaving the screen
 * posts plain-string EventBus events, so subscribers can switch to the cart or recount it.
 */
package com.bradavia.dianjia.mvp.home.ofen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import app.goods.category.CartFlyAnimator
import app.goods.list.GoodsAdapterHelper
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.promotion.item.ItemPresenter
import app.promotion.item.ItemView
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.act_home_public.*
import org.greenrobot.eventbus.EventBus

/**
 * -> 常购商品界面
 */
class OfenBuyAct : BaseMvpActivity<ItemView, ItemPresenter>(), ItemView, GoodsImageListener {

    /**
     * Assigned only in initData; showGoods and onRestart use it, so they depend on initData having
     * run first.
     */
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    override fun getLayoutId(): Int {
        return R.layout.act_home_public
    }

    /**
     * Every goods in the branch list adds to the count, but only those with a positive count are
     * priced. For example, counts 2, 0.5 and 0 give a count text of "2" (2.5 truncated) and money
     * = price1×2 + price2×0.5.
     */
    override fun onReload() {
        val admin = AppState.admin
        val goodsList = AppState.goodsGroups[admin.dbBranchNo]

        if (CollectionUtils.isEmptyList(goodsList)) {
            tv_count.text = "0"
            // An empty or null list shows the raw text "0.0", not the NumberUtils format used for
            // non-empty lists.
            tv_money.text = 0.0.toString()
            return
        }

        var totalCounts = 0.0
        for (goods in goodsList!!) {
            totalCounts += goods.count
        }
        // toInt drops any fractional part of the summed counts.
        tv_count.text = totalCounts.toInt().toString()

        val goodsSelectedList = arrayListOf<Goods>()
        for (goods in goodsList!!) {
            if (goods.count > 0) {
                goodsSelectedList.add(goods)
            }
        }

        var totalMoney = 0.0
        for (goods in goodsSelectedList) {
            val price = PromotionHelper.resolvePrice(goods)
            // Each price is multiplied by its count through NumberUtils before it is added to the
            // running total.
            totalMoney += NumberUtils.instance.multiplyDoubles(price, goods.count)
        }

        tv_money.text = NumberUtils.instance.formatDisplay(totalMoney)
    }

    override fun initData(savedInstanceState: Bundle?) {
        MobclickAgent.onEvent(activity, "ofenBuy")

        tv_topTitle.text = "常购商品"

        initListeners()

        // Only the footer TextViews are touched here, so this can run before goodsAdapter exists.
        onReload()

        RecyclerViewHelper.setGridBase(activity, rcv, 2)
        RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 10, 10)
        // Passes this activity as the GoodsImageListener, so onImageLoaded is where the loaded
        // images end up.
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 2, this)
        goodsAdapter.t0(createLoadingView())
        val inflate = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.G(inflate)
        rcv.adapter = goodsAdapter

        // Uses false for the first load; the pull-to-refresh listener passes true.
        presenter.loadItemNos(false)
    }

    /**
     * Inflated against rcv with attachToRoot false, so the view gets rcv's layout params without
     * being added to it; the click listener does nothing.
     */
    fun createEmptyView(message: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        emptyView.findViewById<View>(R.id.tv_notData).apply {
            (this as TextView).text = message
        }
        emptyView.setOnClickListener(EmptyViewClickListener)
        return emptyView
    }

    /**
     * Built the same way as the empty view; it is set on the adapter in initData before any data
     * arrives.
     */
    fun createLoadingView(message: String = "正在加载..."): View {
        val loadingView: View = layoutInflater.inflate(R.layout.layout_loading, rcv, false)
        loadingView.findViewById<View>(R.id.tv_loading).apply {
            (this as TextView).text = message
        }
        loadingView.setOnClickListener(LoadingViewClickListener)
        return loadingView
    }

    override fun createPresenter(): ItemPresenter {
        return ItemPresenter(this)
    }

    fun initListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        refreshLayout.setOnRefreshListener {
            presenter.loadItemNos(true)
        }

        tv_toCart.setOnClickListener {
            finish()
            // The activity finishes, and then the string "to_cart" is posted to every EventBus
            // subscriber.
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun hideLoading() {
        hideLoadingDialog()
    }

    override fun showLoading() {
        showLoadingDialog("正在加载...")
    }

    /**
     * A null or empty result replaces the content with the empty view; otherwise the list is
     * handed to the adapter.
     */
    override fun showGoods(goodsList: MutableList<Goods>) {
        refreshLayout.a()
        if (CollectionUtils.isEmptyList(goodsList)) {
            goodsAdapter.t0(createEmptyView())
        } else {
            goodsAdapter.v0(goodsList)
        }
    }

    override fun onImageLoaded(iv_pic: ImageView) {
        // Animates from the loaded picture toward tv_toCart inside rl_content.
        CartFlyAnimator.flyToCart(activity, iv_pic, rl_content, tv_toCart)
    }

    /**
     * 加载中状态
     */
    object LoadingViewClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * 空状态
     */
    object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts "count_cart" each time this screen is destroyed, after the base cleanup.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        goodsAdapter.j()
        // Recomputes the footer totals from AppState after the adapter call.
        onReload()
    }

}
