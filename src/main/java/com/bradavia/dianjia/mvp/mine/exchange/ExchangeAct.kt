/*
 * Lists the user's exchange coupons in three tabs (unused, used, expired) inside one RecyclerView.
 * initData wires the back button and tab listener, builds the adapter, then calls
 * presenter.loadData. showGoods, the GoodsCartView callback, picks couponGoods, logGoods or
 * expiredGoods from the presenter by tabIndex and replaces the adapter's list. A user tab change
 * sets tabIndex and calls showGoods again, with no new load in this code. The row binder styles
 * each row by tabIndex and checks AppState.goodsGroups to mark goods already in the cart. Its
 * button calls presenter.loadGoods or opens SheetDetailAct, and showCartDialog rebinds the rows
 * and posts "count_cart" on EventBus.
 */
package com.bradavia.dianjia.mvp.mine.exchange

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.config.AppState
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import app.goods.cart.GoodsCartPresenter
import app.goods.cart.GoodsCartView
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import org.greenrobot.eventbus.EventBus

/**
 * 我的兑换券
 *
 */
class ExchangeAct : BaseMvpActivity<GoodsCartView, GoodsCartPresenter>(), GoodsCartView {

    /**
     * 0 is unused, 1 is used, and any other value is expired. showGoods and convert both read this,
     * so it must be set before showGoods rebinds.
     */
    var tabIndex = 0
    /**
     * Set once in initRecyclerView. showGoods dereferences it with !!, so initRecyclerView must
     * run before showGoods is first called.
     */
    private var adapter: BaseQuickAdapter<Goods, BaseViewHolder>? = null

    override fun createPresenter(): GoodsCartPresenter {
        return GoodsCartPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_exchange
    }

    /**
     * initRecyclerView runs before presenter.loadData, so the adapter already exists if the load
     * answers through showGoods.
     */
    override fun initData(bundle: Bundle?) {
        initStatusBar(true, R.color.white)
        findViewById<TextView>(ViewIds.tv_topTitle).text = "我的兑换券"

        initListeners()
        initRecyclerView()

        presenter.loadData()
    }

    /**
     * 初始化空白页
     */
    fun createEmptyView(s: String = "没有数据..."): View {
        // The RecyclerView is passed as parent only for layout params; attachToRoot is false so
        // the adapter can own the returned view.
        val view =
            layoutInflater.inflate(
                R.layout.layout_empty,
                findViewById<RecyclerView>(ViewIds.rcv_exchange),
                false
            )
        (view.findViewById<View>(R.id.tv_notData) as TextView).text = s
        view.setOnClickListener(EmptyClickListener)
        return view
    }

    /**
     * 加载中
     */
    fun createLoadingView(s: String = "正在加载..."): View {
        val view =
            layoutInflater.inflate(
                R.layout.layout_loading,
                findViewById<RecyclerView>(ViewIds.rcv_exchange),
                false
            )
        (view.findViewById<View>(R.id.tv_loading) as TextView).text = s
        view.setOnClickListener(LoadingClickListener)
        return view
    }

    /**
     * Sets up a vertical layout with 15-unit item spacing, builds the adapter with its row binder
     * and empty view, and attaches it to the list.
     */
    fun initRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rcv_exchange).run {
            RecyclerViewHelper.setBaseVertical(getActivity(), this)
            RecyclerViewHelper.setItemDecoration(this, 15, 15, 0, 0) //item间距
        }

        // The adapter starts with an empty list. Rows arrive only through showGoods.
        this.adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(
            R.layout.item_mine_exchange,
            ArrayList()
        ) {

            override fun convert(holder: BaseViewHolder, item: Goods) {

                val tvAddCart = holder.getView<TextView>(R.id.tv_addCart) //加入购物车

                //SpecType为“2”时为多规格商品
                if (item.specType == "2") {
                    holder.setGone(R.id.tv_moreSpec, false)
                } else {
                    holder.setGone(R.id.tv_moreSpec, true)
                }

                // Every tab branch sets the icon, colors, section visibility and button style and
                // text, so a row recycled from another tab carries no leftover styling.
                if (tabIndex == 0) {//未使用
                    holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_orange)
                    holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(getActivity(), R.color.gray_3))
                    holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(getActivity(), R.color.red))  //多规格
                    holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(getActivity(), R.color.pink))     //￥
                    holder.setTextColor(R.id.tv_price, ContextCompat.getColor(getActivity(), R.color.pink))   //价格

                    holder.setVisible(R.id.ll_price, true)
                    holder.setVisible(R.id.ll_sheetNo, false)
                    holder.setGone(R.id.ll_batchNo, false)

                    //当前门店的商品组中有该商品（itemNo）或其子件商品（parentItemNo），则显示“已加入购物车”
                    val selfGoodsGroup = AppState.goodsGroups[AppState.admin.dbBranchNo] as List<Goods>?
                    if (!CollectionUtils.isEmptyList(selfGoodsGroup)) {
                        val includedList = selfGoodsGroup!!.filter {
                            it.itemNo == item.itemNo || it.parentItemNo == item.itemNo
                        }

                        if (!CollectionUtils.isEmptyList(includedList)) {
                            holder.setTextColor(
                                R.id.tv_addCart,
                                ContextCompat.getColor(getActivity(), R.color.gray_9)
                            ) //加入购物车
                            holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_gray9_line_5) //加入购物车
                            holder.setText(R.id.tv_addCart, "已加入购物车") //加入购物车
                        } else {
                            holder.setTextColor(
                                R.id.tv_addCart,
                                ContextCompat.getColor(getActivity(), R.color.white)
                            ) //加入购物车
                            holder.setBackgroundResource(
                                R.id.tv_addCart,
                                R.drawable.bg_pink_round_23
                            ) //加入购物车
                            holder.setText(R.id.tv_addCart, "加入购物车") //加入购物车
                        }
                    } else {
                        // With no cart group for this branch, or an empty one, the button is left
                        // in its pink "加入购物车" state.
                        holder.setTextColor(
                            R.id.tv_addCart,
                            ContextCompat.getColor(getActivity(), R.color.white)
                        ) //加入购物车
                        holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_pink_round_23) //加入购物车
                        holder.setText(R.id.tv_addCart, "加入购物车") //加入购物车
                    }
                    holder.setText(R.id.tv_endDate, DateUtils.extractDatePart(item.validEndDate))
                    // Unused and expired rows show the remaining coupon count couponsQnty; used
                    // rows show buyQty instead.
                    holder.setText(R.id.tv_count, NumberUtils.toIntString(item.couponsQnty)) //数量
                } else if (tabIndex == 1) {//已使用
                    holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_gray)
                    holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(getActivity(), R.color.gray_9))
                    holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(getActivity(), R.color.gray_9))  //多规格
                    holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(getActivity(), R.color.gray_9))     //￥
                    holder.setTextColor(R.id.tv_price, ContextCompat.getColor(getActivity(), R.color.gray_9))   //价格
                    holder.setTextColor(
                        R.id.tv_addCart,
                        ContextCompat.getColor(getActivity(), R.color.gray_9)
                    ) //加入购物车
                    holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_gray9_line_5) //加入购物车
                    holder.setText(R.id.tv_addCart, "已使用") //加入购物车

                    // Used rows hide the price block and show the sheet number, and the batch row
                    // is removed with setGone.
                    holder.setVisible(R.id.ll_price, false)
                    holder.setVisible(R.id.ll_sheetNo, true)
                    holder.setGone(R.id.ll_batchNo, true)

                    holder.setText(R.id.tv_sheetNo, item.sheetNo)
                    holder.setText(R.id.tv_count, NumberUtils.toIntString(item.buyQty)) //数量
                } else {//已过期
                    holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_gray)
                    holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(getActivity(), R.color.gray_9))
                    holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(getActivity(), R.color.gray_9))  //多规格
                    holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(getActivity(), R.color.gray_9))     //￥
                    holder.setTextColor(R.id.tv_price, ContextCompat.getColor(getActivity(), R.color.gray_9))   //价格
                    holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(getActivity(), R.color.gray_9)) //加入购物车
                    holder.setBackgroundResource(
                        R.id.tv_addCart,
                        R.drawable.bg_gray9_line_5
                    ) //加入购物车

                    // Expired rows use the unused layout (price and batch shown, sheet number
                    // hidden) but with gray colors and a disabled-looking button.
                    holder.setVisible(R.id.ll_price, true)
                    holder.setVisible(R.id.ll_sheetNo, false)
                    holder.setGone(R.id.ll_batchNo, false)

                    holder.setText(R.id.tv_addCart, "已过期") //加入购物车
                    holder.setText(R.id.tv_endDate, DateUtils.extractDatePart(item.validEndDate))
                    holder.setText(R.id.tv_count, NumberUtils.toIntString(item.couponsQnty)) //数量
                }
                // Fields common to all tabs are bound after the branch. The batch number is set
                // even when its row is gone, and tv_price is filled even when ll_price is
                // invisible.
                holder.setText(R.id.tv_batchNo, item.batchNo)
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_price, NumberUtils.formatDouble(item.avgAmt))

                // The action is chosen by the button's current text, so it depends on the labels
                // set above. "加入购物车" asks the presenter to load the goods, "已使用" opens
                // SheetDetailAct with this row's sheetNo, and "已加入购物车" or "已过期" do nothing.
                tvAddCart.setOnClickListener {
                    val btnName = tvAddCart.text.toString()
                    if (btnName == "加入购物车") {//加入购物车
                        presenter.loadGoods(item.itemNo, item.specType)
                    } else if (btnName == "已使用") {//进入详情

                        val bundle = Bundle()
                        bundle.putString("sheetNo", item.sheetNo)
                        openActivity(SheetDetailAct::class.java, bundle)
                    }
                }
            }
        }.apply {
            // The loading view serves as the empty view until the first showGoods. After that, an
            // empty list swaps it for the no-data view.
            setEmptyView(createLoadingView())
        }
        // The adapter is attached only after its empty view is set, so the list shows the loading
        // view until the first data arrives.
        findViewById<RecyclerView>(ViewIds.rcv_exchange).adapter = this.adapter
    }

    /**
     * Registers the back button, which finishes the activity, and the tab-change handler that
     * drives tabIndex.
     */
    fun initListeners() {
        //返回
        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener { finish() }
        //条目切换
        findViewById<DslTabLayout>(ViewIds.tab_layout).g {
            h { fromIndex, selectIndexList, reselect, fromUser ->
                if (fromUser && !reselect) {
                    // Only a user-driven change to a different tab reaches here. The first
                    // selected index becomes tabIndex, and showGoods rebinds from lists the
                    // presenter already holds.
                    tabIndex = selectIndexList.first()
                    showGoods()
                }
            }
        }
    }

    object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    object LoadingClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    /**
     * Supplies the fixed "正在加载..." message to the base overload that takes a string.
     */
    override fun showLoading() {
        showLoading("正在加载...")
    }

    override fun hideLoading() {
        super<BaseMvpActivity>.hideLoading()
    }

    override fun showGoods() {
        findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).a()

        // tabIndex chooses the source list: 0 gives couponGoods, 1 gives logGoods, and any other
        // value gives expiredGoods.
        val goodsList = when (tabIndex) {
            //类型：0 未使用，1 已使用，其他 已过期
            0 -> {
                presenter.couponGoods
            }
            1 -> {
                presenter.logGoods
            }
            else -> {
                presenter.expiredGoods
            }
        }
        // An empty list swaps the loading view for the no-data view, and that view stays for later
        // tabs. A non-empty list leaves the empty view as it is, and the adapter shows it only
        // when the list is empty.
        if (CollectionUtils.isEmptyList(goodsList)) {
            adapter!!.setList(goodsList)
            adapter!!.setEmptyView(createEmptyView())
        } else {
            adapter!!.setList(goodsList)
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, so convert re-reads AppState.goodsGroups and
     * relabels the cart buttons. The "count_cart" string event goes to any EventBus subscriber.
     */
    override fun showCartDialog() {
        adapter?.notifyDataSetChanged()
        //刷新
        EventBus.getDefault().post("count_cart")
    }
}
