/*
 * Shows a two-column grid of special-price goods from SpecialPricePresenter, with a footer showing
 * the item count and money total for the current branch's cart. initData wires the listeners,
 * fills in the totals, builds the grid and adapter, then asks the presenter for goods. The
 * presenter answers through showGoods. Pull-to-refresh reloads with true. onRestart recomputes the
 * totals. Leaving the screen posts EventBus strings that other code can listen for.
 */
package com.bradavia.dianjia.mvp.home.special

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.goods.list.GoodsAdapterHelper
import app.promotion.special.SpecialPricePresenter
import app.promotion.special.SpecialPriceView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import d.r.a.b.d.d.g
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_home_public.*

class SpecialAct : BaseMvpActivity<SpecialPriceView, SpecialPricePresenter>(), SpecialPriceView, GoodsImageListener {
    lateinit var goodsAdapter: d.e.a.a.a.b<Goods, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.act_home_public
    override fun onReload() {
        // Totals come from the AppState goods group keyed by the admin's dbBranchNo; a null or
        // empty list shows zeros.
        val goodsList = AppState.goodsGroups.get(AppState.admin.dbBranchNo)
        if (CollectionUtils.isEmptyList(goodsList)) {
            tv_count.text = "0"
            tv_money.text = "0.0"
        } else {
            // Counts are summed and then converted with toInt, so counts 1 and 2 display "3".
            tv_count.text = "${goodsList!!.sumOf { it.count }.toInt()}"

            val checkedGoodsList = goodsList.filter { it.count > 0 }  //数量大于0的商品
            // Only items with a positive count add resolvedPrice × count; for example, 2.5×2 plus
            // 1.0×1 gives 6.0 before formatting.
            tv_money.text = NumberUtils.formatDouble(checkedGoodsList.sumOf { NumberUtils.multiplyDoubles(PromotionHelper.resolvePrice(it), it.count) })
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "首单特价"
        setListeners()
        onReload()
        RecyclerViewHelper.setGridBase(activity, rcv, 2)
        RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 10, 10)
        // goodsAdapter is lateinit and showGoods and onRestart use it, so it must be assigned
        // before loadSpecialGoods is called.
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 2, this)
        goodsAdapter.t0(createLoadingView())
        goodsAdapter.G(LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null))
        rcv.adapter = goodsAdapter
        // The first load passes false, while the refresh listener passes true.
        presenter.loadSpecialGoods(false)
    }


    fun createEmptyView(str: String = "没有数据..."): View {
        // Inflating against rcv with attachToRoot false uses rcv for layout params without adding
        // the view to it.
        val view: View = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        view.findViewById<TextView>(R.id.tv_notData).text = str
        // empty listener makes the view swallow clicks
        view.setOnClickListener { }
        return view
    }

    fun createLoadingView(str: String = "正在加载..."): View {
        val view: View = layoutInflater.inflate(R.layout.layout_loading, rcv, false)
        view.findViewById<TextView>(R.id.tv_loading).text = str
        // empty listener makes the view swallow clicks
        view.setOnClickListener { }
        return view
    }

    override fun createPresenter(): SpecialPricePresenter {
        return SpecialPricePresenter(this)
    }


    fun setListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        refreshLayout.E(g {
            presenter.loadSpecialGoods(true)
        })
        tv_toCart.setOnClickListener {
            finish()
            // The event is still posted because finish does not stop the rest of this listener
            // from running.
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun hideLoading() {
        super.hideLoading()
    }

    override fun showLoading() {
        super.showLoading("正在加载...")
    }

    override fun showGoods(goodsList: MutableList<Goods>) {
        refreshLayout.a()
        // An empty result gets the empty view with its default message.
        if (CollectionUtils.isEmptyList(goodsList)) {
            goodsAdapter.v0(goodsList)
            goodsAdapter.t0(createEmptyView())
        } else {
            goodsAdapter.v0(goodsList)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destruction of the activity, whatever the cause.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        goodsAdapter.j()
        // The cart may have changed while the activity was stopped, so the totals are recomputed.
        onReload()
    }

    override fun onImageLoaded(iv_pic: ImageView) {
    }

}
