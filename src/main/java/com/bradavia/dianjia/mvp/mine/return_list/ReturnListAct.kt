/*
 * Shows a screen listing return sheets, fetched through SheetReturnPresenter and drawn by a
 * BaseQuickAdapter. initData sets up the top bar, listeners and adapter, then asks the presenter
 * for sheets; the presenter answers through showSheets. selectedIndex is the shared filter state:
 * tab taps update it and filter, and a "refresh_return" event reloads with it. EventBus
 * registration in initData is paired with unregistration in onDestroy.
 */
package com.bradavia.dianjia.mvp.mine.return_list

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.dialog.ReturnStockTypePopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.dianjia.mvp.mine.return_add.ReturnAddAct
import com.bradavia.dianjia.mvp.mine.return_can_list.ReturnCanListAct

import app.sheet.returns.SheetReturnPresenter
import app.sheet.returns.SheetReturnView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import kotlinx.android.synthetic.main.act_mine_return_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ReturnListAct : BaseMvpActivity<SheetReturnView, SheetReturnPresenter>(), SheetReturnView {
    //当前选中的标签下标
    var selectedIndex = 0

    override fun getLayoutId() = R.layout.act_mine_return_list

    override fun initData(bundle: Bundle?) {
        EventBus.getDefault().register(this)
        //设置TopBar标题和右侧按钮
        tv_topTitle.text = "售后退货"
        iv_topRight.setImageResource(R.mipmap.add)
        ll_topRight.visibility = View.VISIBLE
        iv_topRight.visibility = View.VISIBLE
        // The adapter must be built before loadSheets, because showSheets reads the lateinit
        // adapter and would throw if results arrived first.
        setListeners()
        setupRecyclerView()
        // The first load uses selectedIndex 0, the first tab.
        presenter.loadSheets(selectedIndex)
    }

    override fun createPresenter(): SheetReturnPresenter {
        return SheetReturnPresenter(this)
    }

    fun setListeners() {
        iv_back.setOnClickListener { finish() }
        iv_topRight.setOnClickListener { ReturnStockTypePopup(this).showPopup() }
        tab_layout.configTabLayoutConfig {
            // Only changes with userAction true and selected false refilter; the first index in
            // selectIndexList becomes selectedIndex, e.g. tapping the third tab sets it to 2.
            onSelectIndexChange = { _, selectIndexList, selected, userAction ->
                if (userAction && !selected) {
                    selectedIndex = selectIndexList.first()
                    // Tab changes call filterByType, while refresh events call loadSheets with the
                    // same index.
                    presenter.filterByType(selectedIndex)
                }
            }
        }
    }

    //====================================
    //      设置单据列表
    //====================================
    //列表的适配器
    lateinit var adapter: BaseQuickAdapter<Sheet, BaseViewHolder>;

    fun setupRecyclerView() {
        RecyclerViewHelper.setBaseVertical(getActivity(), rcv_sheet)

        RecyclerViewHelper.setItemDecoration(rcv_sheet, 7, 7, 0, 0)
        // Starts with an empty list; every row is bound in convert each time it is shown.
        adapter = object : BaseQuickAdapter<Sheet, BaseViewHolder>(
            R.layout.item_mine_drsheet, ArrayList()
        ) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.instance.extractDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.instance.extractTimePart(item.createDate))

                //单据状态
                val operTypeString = when (item.operType) {
                    "2" -> "已保存"
                    "3" -> "申请提交"
                    "4" -> "申请驳回"
                    "5" -> "申请通过"
                    "6" -> "指配司机"
                    "7" -> "退货回收中"
                    "8" -> "退货完成"
                    "9" -> "退货取消"
                    else -> ""
                }
                // operType codes "2" to "9" map to status labels; any other code gives an empty
                // label.
                holder.setText(R.id.tv_operType, operTypeString)
                holder.setText(R.id.tv_refundState, item.refundState)
                // The quantity is shown as a whole number with no decimal part.
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetAmt, NumberUtils.formatAmount(item.sheetAmt))

                // Both branches set visibility explicitly because recycled views would otherwise
                // keep the previous row's memo state.
                if (StringUtil.instance.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }

                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    val bundle = Bundle()
                    // The whole Sheet is passed under the key "drSheet", so the detail screen
                    // reads it back with that key.
                    bundle.putSerializable("drSheet", item)
                    openActivity(DrSheetDetailAct::class.java, bundle)
                }
            }

        }

        //数据返回前先显示加载中视图
        adapter.setEmptyView(createLoadingView())

        // The loading view stays as the empty view until showSheets replaces it for an empty
        // result.
        rcv_sheet.adapter = adapter
    }

    /**
     * 空视图
     */
    fun createEmptyView(msg: String = "没有数据..."): View {
        // 直接从 XML 布局创建，再替换文案
        val emptyView =
            layoutInflater.inflate(
                R.layout.layout_empty,
                rcv_sheet,
                false
            )
        // The view is inflated against rcv_sheet for layout params but not attached, so the
        // adapter can place it.
        emptyView.findViewById<TextView>(R.id.tv_notData).apply {
            text = msg
        }
        return emptyView
    }

    /**
     * 加载中视图
     */
    fun createLoadingView(msg: String = "正在加载..."): View {
        // Same inflation pattern as createEmptyView, using the loading layout.
        val loadingView =
            layoutInflater.inflate(
                R.layout.layout_loading,
                rcv_sheet,
                false
            )
        loadingView.findViewById<TextView>(R.id.tv_loading).apply {
            text = msg
        }
        return loadingView
    }

    // ====================================
    // Presenter View
    // ====================================
    //显示单据
    override fun showSheets(returnSheetList: List<Sheet>) {
        // An empty result clears the rows and swaps the loading view for the "no data" view, so
        // the spinner does not stay forever.
        if (CollectionUtils.isEmptyList(returnSheetList)) {
            val emptyList: List<Sheet> = ArrayList()
            adapter.v0(emptyList)
            adapter.setEmptyView(createEmptyView())
        } else {
            adapter.v0(returnSheetList)
        }
    }

    fun openSheetPage(stockType: String, sheetType: String) {
        val bundle = Bundle()
        bundle.putString("stockType", stockType)
        bundle.putString("sheetType", sheetType)
        // sheetType "0" opens ReturnCanListAct and any other value opens ReturnAddAct; both
        // receive stockType and sheetType.
        if (sheetType == "0")
            openActivity(ReturnCanListAct::class.java, bundle)
        else
            openActivity(ReturnAddAct::class.java, bundle)
    }



    // ====================================
    // EventBus
    // ====================================
    override fun onDestroy() {
        // Unregistering here stops refresh events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onGetEventBus(event: String) {
        // Other string events are ignored; reloading with selectedIndex keeps the current tab's
        // filter after a refresh.
        if (event == "refresh_return") {
            presenter.loadSheets(selectedIndex)
        }
    }
}
