/*
 * Shows one category of order sheets, chosen by an integer flag in the launching intent's "bundle"
 * extra, with a title, a sheet count, a money total and per-row status text. initData reads the
 * flag and date range, wires the back button, search box and pull-to-refresh, asks the presenter
 * for data through one of three load calls and builds the matching adapter. Flags 5 and 8 use the
 * return-sheet row layout and total sheetAmt; the other handled flags use the general row layout
 * and total orgiSheetAmt. The presenter returns results through showSheets, which replaces the
 * adapter data, stops the refresh spinner and swaps the loading placeholder for an empty
 * placeholder when the list is empty.
 */
package com.bradavia.dianjia.mvp.mine.sheet_list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct

import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import mine.sheet.list.SheetListPresenter
import mine.sheet.list.SheetListView

import kotlinx.android.synthetic.main.act_mine_sheet_list.*

class SheetListAct : BaseMvpActivity<SheetListView, SheetListPresenter>(), SheetListView {

    // Category flag read once in initData; it picks the title, the load call, the row layout and
    // which amount showSheets totals. It keeps 0 until initData runs.
    private var supplyFlag = 0
    // Assigned by initSheetList or initDrSheetList, so showSheets needs one of them to have run
    // before results arrive.
    lateinit var sheetAdapter: BaseQuickAdapter<Sheet, BaseViewHolder>
    // Range bounds from the intent; the lists for flags 5 to 8 send them to the presenter, both on
    // first load and on refresh.
    var startDate = ""
    var endDate = ""

    // Does nothing, but setting it makes the placeholder clickable, so taps on it are taken and
    // ignored.
    object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    object LoadingClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    // Inflated against rcv_sheet with attachToRoot false so it gets RecyclerView layout params
    // without being added; the adapter shows it once it is set as the empty view.
    fun createEmptyView(string: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_sheet, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = string
        emptyView.setOnClickListener(EmptyClickListener)
        return emptyView
    }

    // Set as the adapter's empty view right after the adapter is built, so it shows until
    // showSheets delivers the first result.
    fun createLoadingView(string: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv_sheet, false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = string
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    override fun initData(data: Bundle?) {
        // Reads from a nested Bundle stored under "bundle", not from the intent's top-level
        // extras.
        val bundle = intent.getBundleExtra("bundle")
        startDate = bundle.getString("startDate", "")
        endDate = bundle.getString("endDate", "")
        supplyFlag = bundle.getInt("supplyFlag", 0)
        // Flags 5 and 8 get the same title, though they load through the same range call; a flag
        // outside 0 to 8 leaves the title unchanged.
        when (supplyFlag) {
            0 -> tv_topTitle.text = "全部订单"
            1 -> tv_topTitle.text = "待付款"
            2 -> tv_topTitle.text = "待收货"
            3 -> tv_topTitle.text = "已完成"
            4 -> tv_topTitle.text = "已取消"
            5 -> tv_topTitle.text = "退货单"
            6 -> tv_topTitle.text = "在途单"
            7 -> tv_topTitle.text = "到货单"
            8 -> tv_topTitle.text = "退货单"
        }
        // Listeners are wired before the first load, so the search box and refresh work as soon as
        // the list exists.
        setListeners()
        // Branch order matters: flags below 5 are caught first, then 5 and 8, so the third branch
        // only takes 6 and 7. A flag above 8 loads nothing and builds no adapter.
        when {
            supplyFlag < 5 -> {
                presenter.loadSheetsByFlag(supplyFlag)
                initSheetList()
            }
            supplyFlag == 5 || supplyFlag == 8 -> {
                presenter.loadSheetsByRange(supplyFlag, startDate, endDate)
                initDrSheetList()
            }
            supplyFlag < 8 -> {
                presenter.loadSheetsByType(supplyFlag, startDate, endDate)
                initSheetList()
            }
        }
    }

    fun getSupplyFlag(): Int {
        return supplyFlag
    }

    // Builds the general order row adapter used for flags below 5 and for 6 and 7; each bind maps
    // code strings on the Sheet to display labels.
    fun initSheetList() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_sheet)
        RecyclerViewHelper.setItemDecoration(rcv_sheet, 5, 5, 0, 0)
        sheetAdapter = object : BaseQuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_sheet, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.instance.extractDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.instance.extractTimePart(item.createDate))
                // Rows from a salesperson or vehicle source append orderName to the label; an
                // unknown source shows blank.
                val sourceName = when (item.sheetSource) {
                    "erp" -> "系统"
                    "yewuyuan" -> "业务员${item.orderName}"
                    "car" -> "车销${item.orderName}"
                    "shanghu" -> "APP"
                    "mini" -> "小程序"
                    else -> ""
                }
                holder.setText(R.id.tv_source, sourceName)
                // toInt truncates, so a quantity of 2.9 shows as "2".
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetMoney, NumberUtils.instance.formatMoney(item.orgiSheetAmt))
                // Difference between the original amount and the amount actually paid, e.g. 100.0
                // − 85.0 = 15.0.
                val yhMoney = item.orgiSheetAmt - item.realPayAmt
                holder.setText(R.id.tv_yhMoney, NumberUtils.instance.formatMoney(yhMoney))
                // Amount due adds the voucher part back onto the real payment, e.g. 85.0 + 5.0
                // gives 90.0.
                holder.setText(R.id.tv_shouldPayMoney, NumberUtils.instance.formatMoney(item.realPayAmt + item.vouchersAmt))
                val state = when (item.supplyFlag) {
                    "1" -> {
                        // Only status "1" splits further, on approveFlag; "5" and "51" map to the
                        // same label.
                        if (item.approveFlag == "0") {
                            "未审核"
                        } else {
                            "已提交"
                        }
                    }
                    "2" -> "已拣货"
                    "3" -> "待装车"
                    "4" -> "已取消"
                    "5" -> "已完成"
                    "6" -> "拣货中"
                    "7" -> "退货中"
                    "8" -> "已退货"
                    "9" -> "退货驳回"
                    "31" -> "已装车"
                    "32" -> "配送中"
                    "51" -> "已完成"
                    else -> ""
                }
                holder.setText(R.id.tv_state, state)
                val payWay = when (item.payWay) {
                    "0" -> "货到付款"
                    "2" -> "预付款支付"
                    "3" -> "积分兑换"
                    "4" -> {
                        // Pay way "4" gets a longer label only when part of it is cash on
                        // delivery, shown by a positive codPayAmt.
                        if (item.codPayAmt > 0) {
                            "混合货到付款"
                        } else {
                            "混合"
                        }
                    }
                    "5" -> "兑换券"
                    "7" -> "包装物"
                    "8" -> "订货会"
                    else -> ""
                }
                val onlinePayWay = when (item.onlinePayway) {
                    "ZFB" -> "支付宝支付"
                    "WX" -> "微信支付"
                    "YEE" -> "易宝支付"
                    "CCB" -> "建行支付"
                    "CCBSFT" -> "建行支付"
                    "UMS" -> "银联支付"
                    "FB" -> "付呗支付"
                    else -> ""
                }
                // A cancelled sheet (status "4") shows no payment text; otherwise the offline and
                // online labels are joined, so either may be blank.
                if (item.supplyFlag == "4") {
                    holder.setText(R.id.tv_payWay, "")
                } else {
                    holder.setText(R.id.tv_payWay, (payWay + onlinePayWay))
                }
                val payState = when (item.acctFlag) {
                    "0" -> {
                        // For cash-on-delivery sheets, i.e. pay way "0" or "4" with codPayAmt
                        // above zero, the unpaid and paid states show blank.
                        if (item.payWay == "0" || (item.payWay == "4" && item.codPayAmt > 0)) {
                            ""
                        } else {
                            "未支付"
                        }
                    }
                    "2" -> {
                        if (item.payWay == "0" || (item.payWay == "4" && item.codPayAmt > 0)) {
                            ""
                        } else {
                            "已支付"
                        }
                    }
                    "3" -> "支付中"
                    else -> ""
                }
                if (item.supplyFlag == "4") {
                    holder.setText(R.id.tv_payState, "")
                } else {
                    holder.setText(R.id.tv_payState, payState)
                }
                // Both branches set visibility because row views are reused; setting it only when
                // hiding would leave a later row's memo hidden.
                if (StringUtil.instance.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }
                val itemLayout = holder.getView<LinearLayout>(R.id.ll_item)
                // The listener is reassigned on every bind so a reused row opens the sheet it
                // currently shows; only sheetNo is passed on.
                itemLayout.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("sheetNo", item.sheetNo)
                    openActivity(SheetDetailAct::class.java, bundle)
                }
            }

        }
        rcv_sheet.adapter = sheetAdapter
        sheetAdapter.setEmptyView(createLoadingView())
    }

    // Builds the return-sheet adapter for flags 5 and 8, using its own row layout and the operType
    // code for status.
    fun initDrSheetList() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_sheet)
        RecyclerViewHelper.setItemDecoration(rcv_sheet, 5, 5, 0, 0)
        sheetAdapter = object : BaseQuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_drsheet, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.instance.extractDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.instance.extractTimePart(item.createDate))
                val operType = when (item.operType) {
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
                holder.setText(R.id.tv_operType, operType)
                // refreshState is shown as received, with no mapping.
                holder.setText(R.id.tv_refundState, item.refundState)
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetAmt, NumberUtils.instance.formatMoney(item.sheetAmt))
                if (StringUtil.instance.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }
                val itemLayout = holder.getView<LinearLayout>(R.id.ll_item)
                itemLayout.setOnClickListener {
                    val bundle = Bundle()
                    // Here the whole Sheet is passed on as a Serializable instead of only its
                    // number.
                    bundle.putSerializable("drSheet", item)
                    openActivity(DrSheetDetailAct::class.java, bundle)
                }
            }

        }
        rcv_sheet.adapter = sheetAdapter
        sheetAdapter.setEmptyView(createLoadingView())
    }

    // The activity passes itself as the view, which is how the presenter's results reach
    // showSheets.
    override fun createPresenter() = SheetListPresenter(this)

    // Each result replaces the whole list rather than appending, so search results and refreshes
    // overwrite earlier data.
    override fun showSheets(sheetList: MutableList<Sheet>) {
        refreshLayout.finishRefresh()
        sheetAdapter.setNewData(sheetList)
        tv_sheetNum.text = sheetList.size.toString()
        // Sums one amount per sheet from 0.0 on: flags 5 and 8 add sheetAmt, others orgiSheetAmt,
        // so 10.5 and 4.5 give 15.0 before formatting; an empty list gives 0.0.
        tv_sheetMoney.text = NumberUtils.instance.formatMoney(sheetList.fold(0.0) { total, next ->
            total + when (supplyFlag) {
                5, 8 -> next.sheetAmt
                else -> next.orgiSheetAmt
            }
        })
        // The loading placeholder stays as the empty view until this point; only an empty result
        // swaps it for the no-data view.
        if (CollectionUtils.isEmptyList(sheetList)) {
            sheetAdapter.setEmptyView(createEmptyView())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_sheet_list
    }

    fun setListeners(){
        //返回
        iv_back.setOnClickListener { finish() }

        //搜索框
        et_sheetNo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires on every keystroke with the trimmed text, so each edit triggers a new
                // filter through the presenter.
                presenter.filterSheets(s.toString().trim())
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull to refresh reloads the current list; the status lists 0 to 4 keep the current
                // search text.
                if(getSupplyFlag() < 5){
                    presenter.loadSheetsByFlag(getSupplyFlag(), et_sheetNo.text.toString().trim())
                } else if (getSupplyFlag() == 5 || getSupplyFlag() == 8) {
                    presenter.loadSheetsByRange(getSupplyFlag(), startDate, endDate)
                } else if (getSupplyFlag() < 8) {
                    presenter.loadSheetsByType(getSupplyFlag(), startDate, endDate)
                } else {
                    // Flags above 8 have nothing to reload, so the spinner is stopped here or it
                    // would keep spinning.
                    refreshLayout.finishRefresh()
                }
            }
        })
    }
}
