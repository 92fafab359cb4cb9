/*
 * Shows one shipper's goods in a two-column grid, with a footer giving the item count and total
 * price of that shipper's cart group. initData reads data, shipperNo and title from the "bundle"
 * extra, wires the back, pull-to-refresh and cart controls, fills the footer and asks the
 * presenter for goods, which come back through showGoods. The footer is rebuilt from
 * AppState.goodsGroups under shipperNo at start and on every onRestart. The cart button posts
 * "to_cart" after finishing, and onDestroy posts "count_cart".
 */
package com.bradavia.dianjia.mvp.home.activity_supplier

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
import app.goods.search.GoodsPageView
import app.goods.search.GoodsPresenter2
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import org.greenrobot.eventbus.EventBus

class ActivitySupplierAct : BaseMvpActivity<GoodsPageView, GoodsPresenter2>(), GoodsPageView,
    GoodsImageListener {
    private lateinit var goodsAdapter: b<Goods, BaseViewHolder>

    var data = ""
    var shipperNo = ""

    override fun getLayoutId() = R.layout.act_home_public

    override fun initData(savedInstanceState: Bundle?) {
        // The "bundle" extra must exist, or the !! throws and the screen fails to open; missing
        // keys inside it fall back to empty strings.
        val bundle = intent.getBundleExtra("bundle")!!
        this.data = bundle.getString("data", "")
        this.shipperNo = bundle.getString("shipperNo", "")
        val title = bundle.getString("title", "活动专区")
        // A title that is present but blank also falls back to the default heading.
        findViewById<TextView>(R.id.tv_topTitle).text = if (!StringUtil.isBlank(title)) title else "活动专区"

        bindEvents()

        // onReload reads shipperNo, so it has to run after the bundle values are stored above.
        onReload()

        RecyclerViewHelper.setGridBase(getActivity(), findViewById(R.id.rcv), 2)
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv), 10, 10, 10, 10)

        this.goodsAdapter =
            GoodsAdapterHelper.createAdapter(getActivity(), 2, this)
        goodsAdapter.t0(createLoadingView())
        goodsAdapter.G(LayoutInflater.from(getActivity()).inflate(R.layout.layout_bottom_line, null))
        findViewById<RecyclerView>(R.id.rcv).setAdapter(goodsAdapter)

        // The first load passes false; pull-to-refresh sends the same data and shipperNo with
        // true.
        this.presenter.loadGoods(data, shipperNo, false)
    }

    fun bindEvents() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).E {
            this.presenter.loadGoods(data, shipperNo, true)
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            finish()
            // The screen finishes first and only then posts "to_cart" on the default EventBus.
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun onReload() {
        // Only the cart group stored under this shipperNo feeds the footer, through an unchecked
        // cast to a list of Goods.
        val orderGoods = AppState.goodsGroups[shipperNo] as List<Goods>?
        if (CollectionUtils.isEmptyList(orderGoods)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        } else {
            findViewById<TextView>(R.id.tv_count).text =
                orderGoods!!.sumOf { it.count }.toInt().toString()

            // Each goods with count above zero is priced by the first promotion sheet number that
            // is not blank, checked in the order ms, fs, sd, zk, else its own price; a non-blank
            // sheet number needs the matching promotion goods object to be non-null for the !! to
            // pass. The zk branch multiplies price by discount, then by count with a scale
            // argument of 2.
            var totalMoney = 0.0
            orderGoods.filter { it.count > 0 }.forEach {
                totalMoney += if (!StringUtil.isBlank(it.msPromotionSheetNo)) {
                    NumberUtils.multiplyDoubles(it.msPromotionGoods!!.price, it.count)
                } else if (!StringUtil.isBlank(it.fsPromotionSheetNo)) {
                    NumberUtils.multiplyDoubles(it.fsPromotionGoods!!.price, it.count)
                } else if (!StringUtil.isBlank(it.sdPromotionSheetNo)) {
                    NumberUtils.multiplyDoubles(it.sdPromotionGoods!!.price, it.count)
                } else if (!StringUtil.isBlank(it.zkPromotionSheetNo)) {
                    NumberUtils.multiplyScaled(
                        NumberUtils.multiplyDoubles(
                            it.price,
                            it.zkPromotionGoods!!.discount
                        ), it.count, 2
                    )
                } else NumberUtils.multiplyDoubles(it.price, it.count)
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

    override fun createPresenter() = GoodsPresenter2(this)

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

    override fun onImageLoaded(iv_pic: ImageView) {

    }

    override fun showGoods(
        goodsList: List<Goods>,
    ) {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).a()

        // An empty result hands the adapter a freshly inflated empty view in place of the loading
        // view; otherwise the list itself goes to the adapter.
        if (CollectionUtils.isEmptyList(goodsList))
            goodsAdapter.t0(createEmptyView())
        else
            goodsAdapter.v0(goodsList)
    }

    override fun onDestroy() {
        super.onDestroy()
        // "count_cart" is posted however the screen ends, whether by back, by the cart button or
        // by the system.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()

        // On returning from another screen, the adapter's j() runs and the footer is recomputed,
        // since the cart group may have changed meanwhile.
        goodsAdapter.j()
        onReload()
    }

    /**
     * Both listeners are empty; they only give the empty and loading views a click handler, so
     * taps on them do nothing.
     */
    object EmptyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
        }
    }

    object LoadingClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
        }
    }
}
