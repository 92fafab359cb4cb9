/*
 * Shows one supplier's profile, its top-level goods categories as tabs, and its goods list, above
 * a bar with the cart count and total for that supplier. initData either takes a Supplier passed
 * in the intent bundle or asks the presenter to load one by supplierNo, and both paths end in
 * showSupplier. showSupplier stores the supplier and then asks the presenter for categories and
 * goods, which arrive through the view callbacks showClsFirst and showGoods. Cart totals are read
 * from the shared AppState.goodsGroups map, keyed by supplierNo. Leaving the screen posts plain
 * strings on EventBus so other screens can react.
 */
package com.bradavia.dianjia.mvp.goods.supplier

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.angcyo.tablayout.DslTabLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.Supplier
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import app.api.ApiUrls
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.goods.list.GoodsAdapterHelper
import app.goods.category.CartFlyAnimator
import app.supplier.goods.SupplierPresenter
import app.supplier.goods.SupplierView
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.config.AppState
import app.widget.RecyclerViewHelper

import org.greenrobot.eventbus.EventBus

class SupplierAct : BaseMvpActivity<SupplierView, SupplierPresenter>(), SupplierView, GoodsImageListener {
    /**
     * Key into AppState.goodsGroups. It starts empty, is set from the bundle in initData, and is
     * overwritten by showSupplier with the supplier's own number.
     */
    private var supplierNo = ""
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>
    override fun getLayoutId(): Int {
        return R.layout.act_goods_supplier
    }

    // Shows the cart count and total amount of this supplier's goods
    override fun onReload() {
        // The count sums every entry in the group and truncates it, so counts of 2 and 1.5 show
        // "3". The money only covers entries with count above zero, each priced through
        // PromotionHelper; for example, a price of 2.5 with count 2 adds 5.0.
        val goodsGroup = AppState.goodsGroups[supplierNo]
        if (CollectionUtils.isEmptyList(goodsGroup)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        } else {
            findViewById<TextView>(R.id.tv_count).text = goodsGroup!!.sumByDouble { it.count }.toInt().toString()
            val filter = goodsGroup.filter { it.count > 0 }
            val totalMoney = filter.sumByDouble {
                NumberUtils.multiplyDoubles(PromotionHelper.resolvePrice(it), it.count)
            }
            findViewById<TextView>(R.id.tv_money).text = NumberUtils.formatDouble(totalMoney)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "入驻商"
        setListeners()
        RecyclerViewHelper.setBaseVertical(activity, findViewById(R.id.rcv_goods))
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv_goods), 2, 2, 0, 0)
        // The activity is passed as the GoodsImageListener, so image loads inside list items call
        // back into onImageLoaded. The loading view stays as the empty view until showGoods
        // replaces the data.
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 1, this)
        goodsAdapter.setEmptyView(createLoadingView())
        findViewById<RecyclerView>(R.id.rcv_goods).adapter = goodsAdapter
        val bundle = intent.getBundleExtra("bundle")
        // A blank supplierNo means the caller put a whole Supplier object in the bundle. If that
        // object is absent, showSupplier receives null and shows the error dialog.
        supplierNo = bundle.getString("supplierNo", "")
        if (StringUtil.isBlank(supplierNo)) {
            val supplier = bundle["supplier"] as Supplier?
            showSupplier(supplier)
        } else {
            presenter.loadSupplier(supplierNo)
        }
    }

    override fun createPresenter(): SupplierPresenter {
          return SupplierPresenter(this)
    }

    override fun showLoading() {
        showLoading("请稍后...")
    }

    override fun hideLoading() {
        hideLoading(0)
    }

    object LoadingClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
        }
    }

    object EmptyClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
        }
    }

    fun createLoadingView(msg: String = "正在加载..."): View {
        // Inflated against the RecyclerView for its layout params but not attached to it, because
        // the adapter places the view itself.
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById(R.id.rcv_goods), false)
        (loadingView.findViewById<View>(R.id.tv_loading) as TextView).text = msg
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    fun createEmptyView(msg: String = "没有数据..."): View {
        val notDataView = layoutInflater.inflate(R.layout.layout_empty, findViewById(R.id.rcv_goods), false)
        (notDataView.findViewById<View>(R.id.tv_notData) as TextView).text = msg
        notDataView.setOnClickListener(EmptyClickListener)
        return notDataView
    }

    fun setListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Pull-to-refresh reloads the categories as well as the goods, and needs the stored
        // supplier to do so.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // This relies on showSupplier having stored supplier first. Before that, the
            // refresh just ends.
            val current = supplier
            if (current == null) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            } else {
                presenter.loadMaintainClasses(current)
            }
        }
        // The screen finishes first, then "to_cart" is posted so whichever subscriber handles that
        // string can switch to the cart.
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    /**
     * On null, the dialog finishes the activity whichever button index is chosen.
     */
    override fun showSupplier(supplier: Supplier?) {
        if (supplier == null) {
            ConfirmDialog(activity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    finish()
                }
            }).showSimple("获取入住商错误", "返回上一步")
        } else {
            // Stored before any loading starts, because the refresh listener and the tab listener
            // both read this field.
            this.supplier = supplier
            this.supplierNo = supplier.supplierNo
            presenter.loadMaintainClasses(supplier)
            Glide.with(activity)
                .load(ApiUrls.supplierPicUrl + supplier.picUrl)
                .placeholder(R.mipmap.mine_branch)//图片加载出来前显示的
                .error(R.mipmap.mine_branch)//图片加载失败时显示的
                .into(findViewById<ImageView>(R.id.riv_pic))
            findViewById<TextView>(R.id.tv_supplierName).text = supplier.supcustName
            findViewById<TextView>(R.id.tv_startMoney).text = NumberUtils.formatDouble(supplier.minDeliveryMomey)
            findViewById<TextView>(R.id.tv_range).text = supplier.itemClsName
            // A blank description hides the whole memo row instead of showing an empty text.
            if (StringUtil.isBlank(supplier.customDescription)) {
                findViewById<LinearLayout>(R.id.ll_memo).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_memo).text = supplier.customDescription
            }
        }
    }

    /**
     * Stays null until showSupplier succeeds, while the tab listener dereferences it with !!.
     */
    var supplier: Supplier? = null
    override fun showGoods(goodsList: MutableList<Goods>) {
        // Ends any pull-to-refresh in progress and recomputes the cart bar each time new goods
        // arrive.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        onReload()
        if (CollectionUtils.isEmptyList(goodsList)) {
            goodsAdapter.setNewData(mutableListOf<Goods>())
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setNewData(goodsList)
            val footerView = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line,null)
            // The check keeps repeated reloads from stacking several bottom-line footers.
            if (!goodsAdapter.hasFooterLayout()){
                goodsAdapter.addFooterView(footerView)
            }
        }
    }

    override fun showClsFirst(goodsClsList: MutableList<GoodsClsFirst>) {
        // Old tabs are cleared so that each refresh rebuilds the tab row from scratch.
        findViewById<DslTabLayout>(R.id.tab_layout).removeAllViews()
        if (CollectionUtils.isEmptyList(goodsClsList)) {
            findViewById<DslTabLayout>(R.id.tab_layout).visibility = View.GONE
        } else {
            val goodsClsFirstAll = GoodsClsFirst()
            goodsClsFirstAll.itemClsno=""
            goodsClsFirstAll.itemClsname="全部"
            // Prepends an "all" entry with an empty category number to the caller's list, so tab
            // index i lines up with goodsClsList[i]. For example, categories [A, B] give tabs [全部,
            // A, B], and tapping index 2 loads B's itemClsno.
            goodsClsList.add(0, goodsClsFirstAll)
            for (goodsClsFirst in goodsClsList) {
                val tab = TextView(activity)
                tab.text = goodsClsFirst.itemClsname
                tab.gravity = Gravity.CENTER
                tab.setPadding(20, 0, 20, 0)
                findViewById<DslTabLayout>(R.id.tab_layout).addView(tab)
            }
            findViewById<DslTabLayout>(R.id.tab_layout).configTabLayoutConfig {
                // Goods reload only for changes the user made while the third flag is false, using
                // the first selected index. The list is cleared and the loading view is shown
                // until showGoods answers.
                onSelectIndexChange = { fromIndex, selectIndexList, selected, fromUser ->
                    if (fromUser && !selected) {
                        goodsAdapter.setNewData(mutableListOf<Goods>())
                        goodsAdapter.setEmptyView(createLoadingView())
                        presenter.loadGoods(supplier!!,goodsClsList[selectIndexList.first()].itemClsno)
                    }
                }
            }
        }
    }

    override fun onImageLoaded(iv_pic: ImageView) {
        // Animates the tapped item's image flying inside rl_content toward the cart button.
        CartFlyAnimator.flyToCart(activity,iv_pic,findViewById<RelativeLayout>(R.id.rl_content),findViewById<TextView>(R.id.tv_toCart))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted after teardown so listening screens can recount the cart, since cart counts may
        // have changed here.
        EventBus.getDefault().post("count_cart")
    }
}
