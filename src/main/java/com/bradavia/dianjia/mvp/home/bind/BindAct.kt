/*
 * Lists the goods of one promotion sheet under the fixed title "组合商品" in a two-column grid, with a
 * footer giving the count and total price of the current branch's cart group. initData reads
 * promotionSheetNo from the "bundle" extra, wires the back, refresh and cart controls, fills the
 * footer and asks PromotionPresenter for the sheet's goods, which come back through showGoods.
 * Footer prices come from PromotionHelper.resolvePrice. Like the supplier screen, the cart button
 * posts "to_cart" after finishing, and onDestroy posts "count_cart".
 */
package com.bradavia.dianjia.mvp.home.bind

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import d.e.a.a.a.b
import app.config.AppState
import app.goods.list.GoodsAdapterHelper
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.promotion.sheet.PromotionPresenter
import app.promotion.sheet.PromotionView
import app.util.CollectionUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import org.greenrobot.eventbus.EventBus

class BindAct : BaseMvpActivity<PromotionView, PromotionPresenter>(), PromotionView,
    GoodsImageListener {
    private lateinit var goodsAdapter: b<Goods, BaseViewHolder>
    var promotionSheetNo = ""

    override fun getLayoutId() = R.layout.act_home_public

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "组合商品"

        bindEvents()

        // onReload does not depend on promotionSheetNo, so it can run before the sheet number is
        // read.
        onReload()

        // The "bundle" extra must exist, or the !! throws; a missing key gives an empty sheet
        // number, which is still sent to the presenter.
        promotionSheetNo = intent.getBundleExtra("bundle")!!.getString("promotionSheetNo", "")

        RecyclerViewHelper.setGridBase(getActivity(), findViewById(R.id.rcv), 2)
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv), 10, 10, 10, 10)

        goodsAdapter =
            GoodsAdapterHelper.createAdapter(getActivity(), 2, this)
        goodsAdapter.t0(createLoadingView())
        goodsAdapter.G(LayoutInflater.from(getActivity()).inflate(R.layout.layout_bottom_line, null))
        findViewById<RecyclerView>(R.id.rcv).setAdapter(goodsAdapter)

        // The first load passes false; pull-to-refresh repeats it with true for the same sheet.
        presenter.loadPromotionGoods(promotionSheetNo, false)
    }

    fun bindEvents() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).E {
            presenter.loadPromotionGoods(promotionSheetNo, true)
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun onReload() {
        // The footer sums the group keyed by the admin's dbBranchNo, not by the promotion sheet,
        // so it covers the branch's whole cart group.
        var orderGoods = AppState.goodsGroups[AppState.admin.dbBranchNo] as List<Goods>?
        if (CollectionUtils.isEmptyList(orderGoods)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        } else {
            findViewById<TextView>(R.id.tv_count).text =
                orderGoods!!.sumOf { it.count }.toInt().toString()

            var totalMoney = 0.0
            // Each goods with count above zero adds its resolved price times its count; for
            // example a resolved price of 5 with count 4 adds 20.
            orderGoods.filter { it.count > 0 }.forEach {
                totalMoney += NumberUtils.multiplyDoubles(
                    PromotionHelper.resolvePrice(it),
                    it.count
                )
            }
            findViewById<TextView>(R.id.tv_money).text = NumberUtils.formatDouble(totalMoney)
        }
    }

    override fun showLoading() {
        showLoading("正在加载...")
    }

    override fun hideLoading() {
        super<BaseMvpActivity>.hideLoading()
    }

    override fun createPresenter() = PromotionPresenter(this)

    fun createEmptyView(text: String = "没有数据..."): View {
        val notDataView = layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv), false)
        notDataView.findViewById<TextView>(R.id.tv_notData).text = text
        notDataView.setOnClickListener(EmptyClickListener)
        return notDataView
    }

    fun createLoadingView(text: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = text
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    override fun showGoods(goodsList: List<Goods>) {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).a()

        // An empty result gives the adapter a new empty view; otherwise the list is passed to it.
        if (CollectionUtils.isEmptyList(goodsList))
            goodsAdapter.t0(createEmptyView())
        else
            goodsAdapter.v0(goodsList)
    }

    /**
     * Empty listeners: taps on the empty and loading views do nothing.
     */
    object EmptyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
        }
    }

    object LoadingClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // "count_cart" is posted whenever this screen is destroyed, by any exit path.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()

        // After coming back from another screen, the adapter's j() runs and the footer is
        // recomputed from the branch group.
        goodsAdapter.j()
        onReload()
    }

    override fun onImageLoaded(iv_pic: ImageView) {
    }
}
