/*
 * Shows the user's coupons in a tabbed, pull-to-refresh list. initData sets up listeners and the
 * list, fixes a 30-day date window ending today and asks CouponPresenter for coupons with status
 * "2"; results come back through onCouponsLoaded, which fills the adapter or shows an empty view.
 * Switching tabs changes the shared status field, then either reuses a list the presenter already
 * holds or shows a loading view and queries again. The row binder reads status on every bind, so
 * all rows take the style of the current tab, and each row's usage-notes link opens a dialog built
 * from the coupon's filter data.
 */
package com.bradavia.dianjia.mvp.mine.coupon

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Coupon
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import app.ViewIds
import app.coupon.callback.CouponCallback
import app.popup.ConfirmDialog
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import org.json.JSONArray

// 我的优惠券界面
internal class CouponAct : BaseMvpActivity<CouponCallback, CouponPresenter>(), CouponCallback {
    /**
     * Created in initRecyclerView; the callbacks dereference it with !!, so it must exist before
     * any presenter result or tab event arrives.
     */
    var adapter: d.e.a.a.a.b<Coupon, BaseViewHolder>? = null
    var startDate: String = ""
    var endDate: String = ""
    /**
     * Status code sent to the presenter and read by the row binder; tab indexes 0, 1 and 2 set it
     * to "2", "3" and "1", and the default "2" matches the first tab and the first query.
     */
    var status = "2"

    override fun getLayoutId(): Int = R.layout.act_mine_coupon

    override fun createPresenter(): CouponPresenter = CouponPresenter(this)

    override fun initData(bundle: Bundle?) {
        initStatusBar(true, R.color.white)

        val tvTitle = findViewById<TextView>(ViewIds.tv_topTitle)
        tvTitle.text = "我的优惠券"

        // Listeners are registered first but only touch adapter when they fire later; the query is
        // sent last so its result finds the adapter already attached.
        initListeners()
        initRecyclerView()

        endDate = DateUtils.getCurrentDate()
        // The window is fixed here and reused unchanged by pull-to-refresh and by every tab query.
        startDate = DateUtils.addDays(endDate, -30)

        presenter.searchCouponList(status, startDate, endDate)
    }

    // 创建空视图
    fun createEmptyView(i: String = "没有数据..."): View {
        // Passing the RecyclerView as parent with attachToRoot false gives the inflated root
        // proper layout params without adding it to the list.
        val emptyView = layoutInflater.inflate(
            R.layout.layout_empty,
            findViewById<RecyclerView>(ViewIds.rcv_coupon),
            false
        )
        (emptyView.findViewById<View>(R.id.tv_notData) as TextView).setText(i)
        // An empty listener makes the view clickable, so taps on it are consumed.
        emptyView.setOnClickListener {
        }
        return emptyView
    }

    // 创建加载视图
    fun createLoadingView(i: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(
            R.layout.layout_loading,
            findViewById<RecyclerView>(ViewIds.rcv_coupon),
            false
        )
        (loadingView.findViewById<View>(R.id.tv_loading) as TextView).setText(i)
        loadingView.setOnClickListener {
        }
        return loadingView
    }

    // 优惠券数据加载成功
    override fun onCouponsLoaded(list: MutableList<Coupon>) {
        val refreshLayout = findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
        refreshLayout.a()

        // Called both by the presenter and by the tab listener with a held list; an empty or
        // missing result passes a new empty list to the adapter together with a fresh view from
        // createEmptyView.
        if (CollectionUtils.isEmptyList(list)) {
            adapter!!.v0(ArrayList())
            adapter!!.t0(createEmptyView())
        } else {
            adapter!!.v0(list)
        }
    }

    // 构建适用范围名称列表
    fun formatFilterNames(coupon: Coupon): String {
        val sb = StringBuffer("")
        try {
            // Each element of filterDatas must be an object with a filterName; for example two
            // objects named A and B give "A、B", since the separator follows every element except
            // the last.
            val array = JSONArray(coupon.filterDatas)
            for (i in 0 until array.length()) {
                val jo = array.getJSONObject(i)
                sb.append(jo.getString("filterName"))
                if (i != array.length() - 1) {
                    sb.append("、")
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    // 初始化列表
    fun initRecyclerView() {
        RecyclerViewHelper.setBaseVertical(getActivity(), findViewById<RecyclerView>(ViewIds.rcv_coupon))
        RecyclerViewHelper.setItemDecoration(findViewById<RecyclerView>(ViewIds.rcv_coupon), 15, 15, 0, 0)
        adapter = object : d.e.a.a.a.b<Coupon, BaseViewHolder>(R.layout.item_mine_coupon, ArrayList()) {
            override fun K(helper: BaseViewHolder, item: Coupon) {
                // The style follows the current tab rather than the coupon: "2" hides the corner
                // mark and uses the orange icon, "3" shows the used mark, and any other status the
                // overdue mark, both with the gray icon.
                if (status == "2") {
                    helper.setGone(R.id.iv_type, true)
                    helper.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_orange)
                } else if (status == "3") {
                    helper.setGone(R.id.iv_type, false)
                    helper.setImageResource(R.id.iv_type, R.mipmap.mine_coupon_used)
                    helper.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_gray)
                } else {
                    helper.setGone(R.id.iv_type, false)
                    helper.setImageResource(R.id.iv_type, R.mipmap.mine_coupon_overdue)
                    helper.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_gray)
                }
                // toInt truncates, so an amount of 9.9 shows as "9".
                helper.setText(R.id.tv_subAmt, item.subAmt.toInt().toString())
                helper.setText(R.id.tv_limitAmt, NumberUtils.formatDouble(item.limitAmt))
                helper.setText(R.id.tv_startDate, DateUtils.extractBeforeDot(item.startDate))
                helper.setText(R.id.tv_endDate, DateUtils.extractBeforeDot(item.endDate))

                // Only a bundling of exactly "0" hides tv_contain; every other value, including
                // null, shows it.
                if ("0" == item.bundling) {
                    helper.setGone(R.id.tv_contain, true)
                } else {
                    helper.setGone(R.id.tv_contain, false)
                }

                var titleTxt = helper.getView<TextView>(R.id.tv_instructions)
                // Assigning flags replaces all paint flags with the underline flag alone, which is
                // why anti-aliasing is switched on again right after.
                titleTxt.paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
                titleTxt.paint.isAntiAlias = true

                // A blank filterType marks a store-wide coupon; any value other than blank, "0",
                // "1" or "2" leaves tv_type as it is.
                if (StringUtil.isBlank(item.filterType)) {
                    helper.setText(R.id.tv_type, "全场券")
                } else if ("0" == item.filterType) {
                    helper.setText(R.id.tv_type, "商品券")
                } else if ("1" == item.filterType) {
                    helper.setText(R.id.tv_type, "类别券")
                } else if ("2" == item.filterType) {
                    helper.setText(R.id.tv_type, "品牌券")
                }

                titleTxt.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var content = ""

                        // Non-blank instructions always take precedence; otherwise a default text
                        // is built, listing names from formatFilterNames for the three filter
                        // types, and an unrecognised filterType leaves content empty.
                        if (StringUtil.isBlank(item.filterType)) {
                            content = if (StringUtil.isBlank(item.instructions)) {
                                "全场商品可用"
                            } else {
                                item.instructions
                            }
                        } else if ("0" == item.filterType) {
                            content = if (StringUtil.isBlank(item.instructions)) {
                                "仅限以下商品可用:  ${formatFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        } else if ("1" == item.filterType) {
                            content = if (StringUtil.isBlank(item.instructions)) {
                                "仅限以下类别商品可用:  ${formatFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        } else if ("2" == item.filterType) {
                            content = if (StringUtil.isBlank(item.instructions)) {
                                "仅限以下品牌商品可用:  ${formatFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        }

                        ConfirmDialog(getActivity()).showWithTitle(
                            "使用说明",
                            content,
                            "我知道了"
                        )
                    }
                })
            }

        }

        // The adapter receives a loading view before it is attached, so the list starts in that
        // state until the first result arrives.
        adapter!!.t0(createLoadingView())
        findViewById<RecyclerView>(ViewIds.rcv_coupon).adapter = adapter
    }

    // 初始化监听器
    fun initListeners() {
        val ivBack = findViewById<ImageView>(ViewIds.iv_back)
        ivBack.setOnClickListener {
            finish()
        }

        val refreshLayout = findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
        // Pull-to-refresh repeats the query with the current status and the fixed date window.
        refreshLayout.E(OnRefreshListener {
            presenter.searchCouponList(status, startDate, endDate)
        })

        val dslTabLayout = findViewById<DslTabLayout>(ViewIds.tab_layout)
        dslTabLayout.g {
            h { tabLayout, selectIndexList, reselect, fromUser ->
                if (fromUser && !reselect) {
                    val index = selectIndexList.first()
                    when (index) {
                        0 -> {
                            status = "2"
                            // status is changed before any reload so rows bound afterwards use
                            // this tab's style; when the presenter holds no list yet a loading
                            // view is shown and a query is sent, otherwise the held list is shown
                            // without querying.
                            if (presenter.usedCoupons == null) {
                                adapter!!.t0(createLoadingView())
                                presenter.searchCouponList(status, startDate, endDate)
                            } else {
                                onCouponsLoaded(presenter.usedCoupons!!)
                            }
                        }
                        1 -> {
                            status = "3"
                            if (presenter.expiredCoupons == null) {
                                adapter!!.t0(createLoadingView())
                                presenter.searchCouponList(status, startDate, endDate)
                            } else {
                                onCouponsLoaded(presenter.expiredCoupons!!)
                            }
                        }
                        2 -> {
                            status = "1"
                            if (presenter.availableCoupons == null) {
                                adapter!!.t0(createLoadingView())
                                presenter.searchCouponList(status, startDate, endDate)
                            } else {
                                onCouponsLoaded(presenter.availableCoupons!!)
                            }
                        }
                    }
                }
            }
        }
    }
}
