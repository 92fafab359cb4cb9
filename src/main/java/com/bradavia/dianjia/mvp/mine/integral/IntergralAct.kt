/*
 * Shows the user's points total and a list of points records. initData sets up the title bar, back
 * button and list, then asks the presenter for the total and for the records, which come back
 * through showTotalAmount and showFlows. The list starts with a loading view handed to t0. When
 * the records arrive, an empty list hands an empty view to t0 instead, and a non-empty list goes
 * to v0. FlowAdapter turns each record into a description, a date and a signed count.
 */
package com.bradavia.dianjia.mvp.mine.integral

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.IntergralFlow
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import app.points.flow.PointsFlowPresenter
import app.points.flow.PointsFlowView
import app.util.CollectionUtils
import app.util.DateUtils
import app.widget.RecyclerViewHelper
import app.ViewIds

/**
 * 我的积分 act
 */
class IntergralAct : BaseMvpActivity<PointsFlowView, PointsFlowPresenter>(), PointsFlowView {

    /**
     * Set only in initRecyclerView. showFlows dereferences it with !!, so the list must be built
     * before the presenter delivers records.
     */
    private var adapter: BaseQuickAdapter<IntergralFlow, BaseViewHolder>? = null

    override fun initData(savedInstanceState: Bundle?) {
        initStatusBar(true, R.color.white)
        findViewById<TextView>(ViewIds.tv_topTitle).let {
            it.text = "我的积分"
        }
        initBackListener()
        // Must run before loadFlows so that the adapter exists when showFlows is called back.
        initRecyclerView()
        presenter.loadTotalAmount()
        presenter.loadFlows()
    }



    /**
     * 显示我的积分
     */
    override fun showTotalAmount(totalAmount: Int) {
        //动画变大，从0 开始增加
        ValueAnimator.ofInt(0,totalAmount).apply {

            //根据相差多少变化时间
            duration = totalAmount.toLong().coerceAtMost(1000L)

            // Each animation frame writes the current count into tv_intergral. The duration is the
            // total in milliseconds, capped at 1000: a total of 350 counts up over 350 ms, and
            // 5000 counts up over 1000 ms.
            addUpdateListener {
                findViewById<TextView>(ViewIds.tv_intergral).text =  it.animatedValue.toString()
            }
            start()
        }
    }


    private fun createEmptyView(text: String = "没有数据...") : View {
        // The list is passed as the parent only for layout parameters. attachToRoot is false, so
        // the adapter decides where the view is attached.
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById(ViewIds.rcv_flow), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).let {
            it.text = text
        }
        emptyView.setOnClickListener(EmptyClickListener)
        return emptyView
    }

    private fun createLoadingView(text: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById(ViewIds.rcv_flow), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).let {
            it.text = text
        }
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rcv_flow).let {
            RecyclerViewHelper.setBaseVertical(activity, it)
        }
        adapter = FlowAdapter(R.layout.item_mine_intergral,kotlin.collections.ArrayList())
        // The loading view stays in place until showFlows hands over either records or an empty
        // view.
        adapter!!.t0(createLoadingView())
        findViewById<RecyclerView>(ViewIds.rcv_flow).let {
            it.adapter = adapter
        }
    }

    override fun createPresenter(): PointsFlowPresenter {
        return PointsFlowPresenter(this)
    }

    override fun getLayoutId(): Int = R.layout.act_mine_intergral


    private fun initBackListener() {
        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }
    }

    override fun showFlows(intergralFlowList: List<IntergralFlow>) {
        if(CollectionUtils.isEmptyList(intergralFlowList)) {
            // Only the view passed to t0 changes here; v0 is not called with an empty list.
            adapter!!.t0(createEmptyView())
        }else {
            adapter!!.v0(intergralFlowList)
        }
    }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }
    private object LoadingClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }

    class FlowAdapter(layoutResId: Int, data : kotlin.collections.MutableList<IntergralFlow>)
        : BaseQuickAdapter<IntergralFlow, BaseViewHolder>(layoutResId, data){
        override fun convert(baseViewHolder: BaseViewHolder, intergralFlow: IntergralFlow) {
            baseViewHolder.setText(R.id.tv_operDes,intergralFlow.operDes)
            // The date shown is operDate after extractBeforeDot, not the raw value.
            baseViewHolder.setText(R.id.tv_date,DateUtils.instance.extractBeforeDot(intergralFlow.operDate))

             var intergral = "+"+ intergralFlow.accNum
            // Positive amounts get an explicit plus sign. An accNum of 5 shows "+5", while 0 shows
            // "0" and -3 shows "-3", because those values already carry their own sign or need
            // none.
            if(intergralFlow.accNum <= 0) intergral = intergralFlow.accNum.toString()

             baseViewHolder.setText(R.id.tv_count, intergral)
        }

    }

}
