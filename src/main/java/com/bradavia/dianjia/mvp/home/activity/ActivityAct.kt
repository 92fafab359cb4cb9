/*
 * Shows a two-column grid of goods found for the "data" value passed in the intent's "bundle"
 * extra, above a budget bar with the total count and money taken from AppState. initData reads the
 * bundle, wires the listeners, fills the bar, builds the grid and its adapter, then asks the
 * presenter for the first search; results come back through showGoods. Pull-to-refresh searches
 * again with true, onRestart refreshes the bar, and onDestroy posts "count_cart" on EventBus.
 */
package com.bradavia.dianjia.mvp.home.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import d.e.a.a.a.b
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.goods.list.GoodsAdapterHelper
import app.goods.list2.GoodsListView
import app.config.AppState
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_home_public.*

/**
 * 活动商品
 */
class ActivityAct: BaseMvpActivity<GoodsListView, ActivityPresenter>(),GoodsListView,GoodsImageListener {
    private lateinit var goodsAdapter: b<Goods, BaseViewHolder>
    // Search value from the bundle, reused by the first search and by every refresh; "" when the
    // key is absent.
    var data="";
    override fun initData(savedInstanceState: Bundle?)
    {
        // The !! throws if the activity is started without a "bundle" extra.
        val mBundleExtra= intent.getBundleExtra("bundle")!!
        data = mBundleExtra.getString("data","")
        val title =mBundleExtra.getString("title","活动商品")
        // A blank title in the bundle falls back to the default heading.
        tv_topTitle.text= if(!StringUtil.isBlank(title)) title else "活动商品"
        bindListeners()
        // Runs before the adapter exists, which works because onReload only touches the budget
        // text views.
        onReload()
        //初始化商品列表
        RecyclerViewHelper.setGridBase(activity, rcv, 2)
        RecyclerViewHelper.setItemDecoration(rcv, 10, 10, 10, 10)
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity,2,this@ActivityAct)
        goodsAdapter.t0(createLoadingView())
        //商品列表底部信息分割线
        val bottomLine= LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.G(bottomLine)
        rcv.adapter = goodsAdapter
        //搜索
        presenter.itemSearch(data,false)
    }

    object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // 点击事件的处理逻辑，如果有需要，可以在这里实现
        }
    }
    fun createEmptyView(message: String = "没有数据..."): View {
        // 从 XML 布局文件加载空视图
        val inflater = layoutInflater
        // Passing rcv as parent with attachToRoot false gives the view proper layout params
        // without adding it to the list.
        val emptyView = inflater.inflate(R.layout.layout_empty, rcv, false)


        // 设置空视图中 "暂无数据" 文本视图的文本
        val tvNoData = emptyView.findViewById<TextView>(R.id.tv_notData)
        tvNoData.text = message

        // 设置空视图的点击事件，使用单例对象
        emptyView.setOnClickListener(EmptyViewClickListener)


        return emptyView
    }
    object LoadingViewClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // 点击事件的处理逻辑，如果有需要，可以在这里实现
        }
    }
    fun createLoadingView(message: String = "正在加载..."): View {
        // 从 XML 布局文件加载加载中视图
        val inflater = layoutInflater
        val emptyView = inflater.inflate(R.layout.layout_loading, rcv, false)


        // 设置加载中视图中提示文本视图的文本
        val tvNoData = emptyView.findViewById<TextView>(R.id.tv_loading)
        tvNoData.text = message

        // 设置加载中视图的点击事件，使用单例对象
        emptyView.setOnClickListener(LoadingViewClickListener)


        return emptyView
    }
    override fun createPresenter() = ActivityPresenter(this)
    override fun getLayoutId(): Int {
       return R.layout.act_home_public
    }

    private fun bindListeners()
    {
        //返回
        iv_back.setOnClickListener {
            finish()
        }

        //注册刷新分页监听事件
        refreshLayout.E{
            // Refresh passes true, while the first search in initData passes false.
            presenter.itemSearch(data,true)
        }
        //预算入口
        tv_toCart.setOnClickListener {
            // Closes this screen first, then posts the "to_cart" string on the default EventBus.
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun hideLoading() {
        dismissLoading()
    }

    override fun showLoading() {
        showLoadingDialog("正在加载...")
    }

    override fun onImageLoaded(iv_pic: ImageView) {

    }

    override fun showGoods(goodsList: MutableList<Goods>) {
        refreshLayout.a()
        if(CollectionUtils.isEmptyList(goodsList))
        {
            // An empty result builds a new empty view on each call.
            goodsAdapter.t0(createEmptyView())
        }else{
            goodsAdapter.v0(goodsList)
        }

    }
    override fun onDestroy() {
        super.onDestroy()
       EventBus.getDefault().post("count_cart")
    }
    override fun onRestart() {
        super.onRestart()
        goodsAdapter.j()
        // Recomputes the budget bar, since counts may have changed while another screen was in
        // front.
        onReload()
    }

    override fun onReload() {
        //加载预算信息
        val goodsList= AppState.goodsGroups[AppState.admin.dbBranchNo]
        if(CollectionUtils.isEmptyList(goodsList))
        {
            tv_count.text="0"
            tv_money.text="0.0"
        }else{
            // Counts are doubles, summed and then truncated: counts 1.5 and 2 give 3.5, shown as
            // "3".
            tv_count.text=goodsList!!.sumByDouble { s-> s.count }.toInt().toString()
            // Only items with a positive count are priced, each as its resolved price times its
            // count: 2.5 × 2 plus 3 × 1 gives 8.0 before formatMoney.
            tv_money.text= NumberUtils.formatMoney(goodsList.filter { s->s.count>0 }.sumByDouble { s-> NumberUtils.multiplyDoubles(PromotionHelper.resolvePrice(s),s.count) })
        }
    }
}
