/*
 * Shows a paged flash-sale screen. The presenter loads the sale sessions, and the activity shows
 * one session at a time, chosen by pageIndex, with previous/next arrows, start and end times, a
 * status label, a live countdown and that session's goods. initData wires the listeners, fills the
 * cart totals from AppState, installs the goods adapter with a loading placeholder and asks the
 * presenter for sessions. showSeckills then calls updatePageView, which asks the presenter for the
 * session's goods by item number, and showGoods fills the list. One CountDownTimer is held at a
 * time: each render cancels the previous one, and so does onDestroy.
 */
package com.bradavia.dianjia.mvp.home.seckill

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Seckill
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import org.greenrobot.eventbus.EventBus

import app.ViewIds
import app.goods.list.GoodsImageListener
import app.goods.list.PromotionHelper
import app.goods.list.GoodsAdapterHelper
import app.seckill.SeckillView
import app.config.AppState
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import java.util.ArrayList

class SeckillOriginAct : BaseMvpActivity<SeckillView, SeckillPresenter>(), SeckillView,
    GoodsImageListener {

    /**
     * Assigned in initData; showSeckills, updatePageView, showGoods and onRestart all use it, so
     * they must run after initData.
     */
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>
    /**
     * Zero-based index into presenter.seckillList; the arrow handlers keep it between 0 and size -
     * 1.
     */
    var pageIndex = 0
    /**
     * Holds the single running timer so a re-render or onDestroy can cancel it.
     */
    var countDownTimer: CountDownTimer? = null

    /**
     * Recomputes the cart summary for the current branch from AppState.goodsGroups. Example: goods
     * with count 2 at a resolved price of 3.5 and goods with count 0 give a count of "2" and a
     * money value of formatDouble(7.0).
     */
    public override fun onReload() {
        val goodsList = AppState.goodsGroups[AppState.admin.dbBranchNo]
        if(CollectionUtils.isEmptyList(goodsList)) {
            findViewById<TextView>(ViewIds.tv_count).text = "0"
            findViewById<TextView>(ViewIds.tv_money).text = "0.0"
        }else{
            // The counts are summed as doubles and then truncated, so 1.5 + 2.0 shows "3".
            findViewById<TextView>(ViewIds.tv_count).text = goodsList!!.sumByDouble {
                    it.count
            }.toInt().toString()

            // Only goods with a positive count enter the money total, while the count total above
            // sums every entry.
            findViewById<TextView>(ViewIds.tv_money).text = NumberUtils.formatDouble(goodsList.filter {
                it.count > 0
            }.sumByDouble {
                NumberUtils.multiplyDoubles(PromotionHelper.resolvePrice(it), it.count)
            })
        }
    }

    /**
     * onReload runs before the adapter exists, which is fine because it only sets text views; the
     * loading view stays as the list placeholder until the sessions arrive.
     */
    public override fun initData(intent: Bundle?) {
        findViewById<TextView>(ViewIds.tv_topTitle).text = "秒杀"
        bindListeners()
        onReload()
        val rcvGoods = findViewById<RecyclerView>(ViewIds.rcvGoods)
        RecyclerViewHelper.setBaseVertical(activity, rcvGoods)
        goodsAdapter = GoodsAdapterHelper.createAdapter(activity, 1, this)

        goodsAdapter.setEmptyView(createLoadingView())

        rcvGoods.setAdapter(goodsAdapter)

        // The answer comes back through showSeckills.
        presenter.getMsData()
    }

    /**
     * The rendering reads presenter.seckillList rather than this parameter, so the presenter's
     * list must hold the same sessions by the time this is called.
     */
    override fun showSeckills(seckillList: List<Seckill>) {
        if (CollectionUtils.isEmptyList(seckillList)) {
            // 没有数据
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            findViewById<LinearLayout>(ViewIds.llSeckill).isVisible = true

            updatePageView()
        }
    }


    /**
     * The view is inflated with the RecyclerView's layout params but not attached to it. Setting a
     * listener that does nothing makes the view clickable, so taps stop at the placeholder.
     */
    fun createEmptyView(s: String = "没有数据..."): View {
        val emptyView =
            layoutInflater.inflate(R.layout.layout_empty, findViewById(ViewIds.rcvGoods), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = s
        emptyView.setOnClickListener(EmptyClickListener)
        return emptyView
    }

    fun createLoadingView(s: String = "正在加载..."): View {
        val loadingView =
            layoutInflater.inflate(R.layout.layout_loading, findViewById(ViewIds.rcvGoods), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = s
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    /**
     * Required by GoodsImageListener; nothing is done here when an image loads.
     */
    override fun onImageLoaded(iv_pic: ImageView) {

    }

    public override fun createPresenter(): SeckillPresenter {
        return SeckillPresenter(this)
    }

    /**
     * The back button and the cart button both finish the activity; the cart button also posts
     * "to_cart" on EventBus for any subscriber.
     */
    fun bindListeners() {

        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(ViewIds.ivLast).setOnClickListener {
            // Stops at the first session so pageIndex never goes below zero.
            if (pageIndex == 0) return@setOnClickListener
            pageIndex--
            updatePageView()
        }

        findViewById<ImageView>(ViewIds.ivNext).setOnClickListener {
            // Stops at the last session so the pageIndex lookup in updatePageView stays in range.
            if (pageIndex == presenter.seckillList.size - 1) return@setOnClickListener
            pageIndex++
            updatePageView()
        }

        findViewById<TextView>(ViewIds.tv_toCart).setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")

        }
    }

    /**
     * A shared singleton, so every empty view reuses one listener instance.
     */
    object EmptyClickListener : View.OnClickListener {

        // Intentionally does nothing
        override fun onClick(v: View) {
        }
    }

    object LoadingClickListener : View.OnClickListener {

        // Intentionally does nothing
        override fun onClick(v: View) {
        }
    }

    public override fun getLayoutId(): Int = R.layout.act_home_seckill

    override fun hideLoading() {
        dismissLoading()

    }

    /**
     * Renders the session at pageIndex. With a single session, both arrows are hidden. Otherwise
     * "last" shows when pageIndex > 0 and "next" shows when pageIndex is not the last index; for
     * example, with 3 sessions and pageIndex 2, only "last" shows.
     */
    fun updatePageView() {
        val size = presenter.seckillList.size

        if (size == 1) {
            findViewById<ImageView>(ViewIds.ivLast).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.ivNext).visibility = View.INVISIBLE
        } else {
            if (pageIndex > 0) {
                findViewById<ImageView>(ViewIds.ivLast).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(ViewIds.ivLast).visibility = View.INVISIBLE
            }

            if (pageIndex < presenter.seckillList.size - 1) {
                findViewById<ImageView>(ViewIds.ivNext).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(ViewIds.ivNext).visibility = View.INVISIBLE
            }
        }

        val seckill = presenter.seckillList[pageIndex]
        // 开始日期
        findViewById<TextView>(ViewIds.tvStartDate).text =
            DateUtils.extractDatePart(seckill.startDate)
        // Keeps the first five characters of the time part.
        findViewById<TextView>(ViewIds.tvStarttime).text =
            DateUtils.extractTimePart(seckill.startDate).substring(0, 5)

        // 结束日期
        findViewById<TextView>(ViewIds.tvEndDate).text =
            DateUtils.extractDatePart(seckill.endDate)
        findViewById<TextView>(ViewIds.tvEndtime).text =
            DateUtils.extractTimePart(seckill.endDate).substring(0, 5)

        // 比较时间
        val startMillis = DateUtils.parseMillis(seckill.startDate, DateUtils.millisPattern)// 开始时间

        val endMillis = DateUtils.parseMillis(seckill.endDate, DateUtils.millisPattern)// 结束时间

        val systemMillis = System.currentTimeMillis()// 当前时间


        // Cancels the old timer first; otherwise its ticks would keep overwriting tvTime and its
        // onFinish would re-render the page.
        countDownTimer?.cancel()

        // There are three states. If the session has ended, a zero countdown is shown and no timer
        // starts. If it has not started, the timer counts down to the start. If it is in progress,
        // the theme colour is used and the timer counts down to the end.
        if (startMillis > systemMillis || endMillis <= systemMillis) {// 不在活动时间内
            if (systemMillis > endMillis) {// 结束时间小于当前
                findViewById<LinearLayout>(ViewIds.llSeckillList).setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.gray_9
                    )
                )
                findViewById<TextView>(ViewIds.tvState).text = "已结束"
                findViewById<TextView>(ViewIds.tvTimeType).text = "距离本场结束"
                findViewById<TextView>(ViewIds.tvTime).text = "0天0小时0分钟0秒"
            } else {
                findViewById<LinearLayout>(ViewIds.llSeckillList).setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.gray_9
                    )
                )
                findViewById<TextView>(ViewIds.tvState).text = "未开始"
                findViewById<TextView>(ViewIds.tvTimeType).text = "距离本场开始"

                // When this countdown finishes, onFinish calls updatePageView again, which then
                // finds the session in progress and starts the countdown to the end.
                startCountDown(systemMillis, startMillis)
            }
        } else { // 在活动时间内
            findViewById<LinearLayout>(ViewIds.llSeckillList).setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    themeResId
                )
            )
            findViewById<TextView>(ViewIds.tvState).text = "正在进行"
            findViewById<TextView>(ViewIds.tvTimeType).text = "距离本场结束"

            startCountDown(systemMillis, endMillis)
        }

        // 查询活动商品列表
        val builder = StringBuffer()
        // Joins the item numbers with commas and no trailing comma, for example "A1,B2".
        seckill.goodsList.forEachIndexed { index, goods ->
            builder.append(goods.itemNo)
            if (index != seckill.goodsList.size - 1) {
                builder.append(",")
            }
        }

        // Either way the list is first cleared through v0. With no item numbers, the empty view is
        // shown; otherwise a loading view is shown and the results arrive through showGoods.
        if (StringUtil.isEmpty(builder.toString())) {
            goodsAdapter.v0(ArrayList())
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.v0(ArrayList())
            goodsAdapter.setEmptyView(createLoadingView())
            presenter.itemSearch(builder.toString())
        }
    }

    /**
     * An empty result leaves the already cleared list and shows the empty placeholder.
     */
    override fun showGoods(goodsList: List<Goods>) {
        if (CollectionUtils.isEmptyList(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.v0(goodsList)
        }
    }

    /**
     * The duration is the target time minus now, ticking once per second into tvTime. Example: a
     * start 90 s away gives a 90000 ms timer, and its onFinish re-renders through updatePageView.
     * The new timer replaces the one held in countDownTimer.
     */
    fun startCountDown(systemMillis: Long, endMillis: Long) {
        countDownTimer = object : CountDownTimer(endMillis - systemMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(ViewIds.tvTime).text = DateUtils.formatDuration(millisUntilFinished)
            }

            override fun onFinish() {
                // 结束更新界面
                updatePageView()
            }

        }
        countDownTimer?.start()
    }

    /**
     * Cancelling first keeps onFinish from calling updatePageView on a destroyed activity;
     * "count_cart" is posted after teardown.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
        EventBus.getDefault().post("count_cart")
    }

    /**
     * When the activity comes back to the foreground, the rows are re-bound and the totals are
     * recomputed from AppState.
     */
    override fun onRestart() {
        super.onRestart()

        goodsAdapter.notifyDataSetChanged()

        onReload()

    }
}
