/*
 * Shows a list of bills with a count and money total, plus a side drawer of filters for the date
 * range, receipt status and payment status. The filter lives in plain fields (startDate, endDate,
 * dateRange, receiveFilter, payFilter). Chip and date taps only change those fields and call
 * updateFilterViews to repaint the drawer. The list is asked of BillListPresenter only at start
 * and by the drawer's confirm and reset buttons. showBills, the BillListView callback, fills the
 * adapter built in initRecyclerView and the count and total labels.
 */
package com.bradavia.dianjia.mvp.mine.bill

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Bill
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.bill_detail.BillDetailAct
import d.c.a.i.e_2
import app.bill.list.BillListPresenter
import app.bill.list.BillListView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.act_mine_bill.*

//对账单
class BillAct : BaseMvpActivity<BillListView, BillListPresenter>(), BillListView {

    // Resource ids for the chip states; the active chip gets selectedBackground with white text,
    // the others normalBackground with the colour from themeResId.
    val selectedTextColor = R.color.white
    val selectedBackground = R.drawable.bg_theme_round_5
    val normalBackground = R.drawable.bg_theme_line_5

    override fun getLayoutId(): Int = R.layout.act_mine_bill

    // Computed once when the activity is built and never refreshed, so it stays at that day even
    // though the presets and reset recompute endDate from the current time.
    val today = DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.getDatePattern())
    var endDate = today
    // One month back, matching the dateRange value of 1 set just below, so the first load and the
    // highlighted chip agree.
    var startDate = DateUtils.instance.addMonths(today, -1)
    // 0 = custom dates, 1/2/3 = last one/three/six months
    var dateRange = 1
    // 0 = no filter
    var receiveFilter = 0
    // 0 = no filter
    var payFilter = 0

    // Order matters: initRecyclerView must run before loadBills, because showBills dereferences
    // billAdapter with !!.
    override fun initData(bundle: Bundle?) {
        MobclickAgent.onEvent(activity, "bill")
        tv_topTitle.text = "对账单"
        tv_topRight.text = "筛选"
        ll_topRight.visibility = View.VISIBLE
        initListeners()
        updateFilterViews()
        initRecyclerView()
        // The first load uses the default one-month range with both status filters at 0 and
        // without the extra true argument that the drawer buttons pass.
        presenter.loadBills(startDate, endDate, payFilter, receiveFilter)
    }

    fun initListeners() {
        listOf<View>(iv_back).forEach {
            it.setOnClickListener {
                this.finish()
            }
        }

        // Opening the drawer changes no filter; edits made in it only apply when bt_sure or
        // bt_reset reloads.
        ll_topRight.setOnClickListener {
            drawerLayout.openDrawer(ll_screen)
        }

        listOf<View>(tv_startDate).forEach {
            it.setOnClickListener {
                val datePickerBuilder = d.c.a.g.a(activity, e_2 { date, clickView ->
                    val string = DateUtils.instance.formatDate(date, DateUtils.instance.getDatePattern())
                    // Only a date that actually differs switches dateRange to 0 (custom). Picking
                    // the same date again leaves a preset chip highlighted.
                    if (startDate != string) {
                        startDate = string
                        dateRange = 0
                        updateFilterViews()
                    }
                })
                datePickerBuilder.f(DateUtils.instance.parseCalendar(startDate, DateUtils.instance.getDatePattern()))
                // Both bounds are parsed with the same pattern used to format the stored strings,
                // so the stored dates must keep that pattern or parsing them back fails.
                datePickerBuilder.i(DateUtils.instance.parseCalendar("2017-01-01", DateUtils.instance.getDatePattern()), DateUtils.instance.parseCalendar(endDate, DateUtils.instance.getDatePattern()))
                datePickerBuilder.a().t()
            }
        }

        listOf<View>(tv_endDate).forEach {
            it.setOnClickListener {
                val datePickerBuilder = d.c.a.g.a(activity, e_2 { date, clickView ->
                    val string = DateUtils.instance.formatDate(date, DateUtils.instance.getDatePattern())
                    if (endDate != string) {
                        endDate = string
                        dateRange = 0
                        updateFilterViews()
                    }
                })
                datePickerBuilder.f(DateUtils.instance.parseCalendar(endDate, DateUtils.instance.getDatePattern()))
                // The bounds passed here are the current startDate and the construction-time
                // today, not the current clock.
                datePickerBuilder.i(DateUtils.instance.parseCalendar(startDate, DateUtils.instance.getDatePattern()), DateUtils.instance.parseCalendar(today, DateUtils.instance.getDatePattern()))
                datePickerBuilder.a().t()
            }
        }

        tv_oneMonth.setOnClickListener {
            // Tapping the preset that is already active does nothing, so its dates are not
            // recomputed.
            if (dateRange != 1) {
                endDate = DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.getDatePattern())
                startDate = DateUtils.instance.addMonths(endDate, -1)
                dateRange = 1
                updateFilterViews()
            }
        }

        tv_threeMonth.setOnClickListener {
            if (dateRange != 2) {
                endDate = DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.getDatePattern())
                startDate = DateUtils.instance.addMonths(endDate, -3)
                dateRange = 2
                updateFilterViews()
            }
        }

        tv_sixMonth.setOnClickListener {
            if (dateRange != 3) {
                endDate = DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.getDatePattern())
                startDate = DateUtils.instance.addMonths(endDate, -6)
                dateRange = 3
                updateFilterViews()
            }
        }

        tv_unReceive.setOnClickListener {
            // Receipt chips toggle. With receiveFilter at 2, tapping tv_receive sets 0, while
            // tapping tv_unReceive sets 1, so at most one receipt chip is active.
            receiveFilter = if (receiveFilter == 1) 0 else 1
            updateFilterViews()
        }

        tv_receive.setOnClickListener {
            receiveFilter = if (receiveFilter == 2) 0 else 2
            updateFilterViews()
        }

        tv_receivePart.setOnClickListener {
            receiveFilter = if (receiveFilter == 3) 0 else 3
            updateFilterViews()
        }

        // Unlike the receipt chips, the payment chips only set their value: tapping an active one
        // keeps it, and payFilter returns to 0 only through bt_reset.
        tv_unPay.setOnClickListener {
            payFilter = 1
            updateFilterViews()
        }

        tv_pay.setOnClickListener {
            payFilter = 2
            updateFilterViews()
        }

        tv_payPart.setOnClickListener {
            payFilter = 3
            updateFilterViews()
        }

        // Reset restores a six-month range (dateRange 3), not the one-month range used at start.
        // It clears both status filters and reloads at once.
        bt_reset.setOnClickListener {
            endDate = DateUtils.instance.formatMillis(System.currentTimeMillis(), DateUtils.instance.getDatePattern())
            startDate = DateUtils.instance.addMonths(endDate, -6)
            dateRange = 3
            receiveFilter = 0
            payFilter = 0
            updateFilterViews()
            drawerLayout.closeDrawers()
            presenter.loadBills(startDate, endDate, payFilter, receiveFilter,true)
        }

        // Applies whatever the drawer fields hold; the chip and date taps before it only repainted
        // the views.
        bt_sure.setOnClickListener {
            drawerLayout.closeDrawers()
            presenter.loadBills(startDate, endDate, payFilter, receiveFilter,true)
        }
    }

    // Repaints everything from the fields. Chips do not watch state, so every state change above
    // has to call this afterwards.
    fun updateFilterViews() {
        // Each call registers another listener whose close callback hides the keyboard.
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                hideKeyboard()
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {

            }
        })
        tv_startDate.text = startDate
        tv_endDate.text = endDate
        // Example: with dateRange 2 only tv_threeMonth gets the selected look; with 0 (custom
        // dates) none of the three presets is highlighted.
        tv_oneMonth.setBackgroundResource(if (dateRange == 1) selectedBackground else normalBackground)
        tv_oneMonth.setTextColor(ContextCompat.getColor(activity, if (dateRange == 1) selectedTextColor else themeResId))
        tv_threeMonth.setBackgroundResource(if (dateRange == 2) selectedBackground else normalBackground)
        tv_threeMonth.setTextColor(ContextCompat.getColor(activity, if (dateRange == 2) selectedTextColor else themeResId))
        tv_sixMonth.setBackgroundResource(if (dateRange == 3) selectedBackground else normalBackground)
        tv_sixMonth.setTextColor(ContextCompat.getColor(activity, if (dateRange == 3) selectedTextColor else themeResId))

        tv_unReceive.setBackgroundResource(if (receiveFilter == 1) selectedBackground else normalBackground)
        tv_unReceive.setTextColor(ContextCompat.getColor(activity, if (receiveFilter == 1) selectedTextColor else themeResId))
        tv_receive.setBackgroundResource(if (receiveFilter == 2) selectedBackground else normalBackground)
        tv_receive.setTextColor(ContextCompat.getColor(activity, if (receiveFilter == 2) selectedTextColor else themeResId))
        tv_receivePart.setBackgroundResource(if (receiveFilter == 3) selectedBackground else normalBackground)
        tv_receivePart.setTextColor(ContextCompat.getColor(activity, if (receiveFilter == 3) selectedTextColor else themeResId))

        tv_unPay.setBackgroundResource(if (payFilter == 1) selectedBackground else normalBackground)
        tv_unPay.setTextColor(ContextCompat.getColor(activity, if (payFilter == 1) selectedTextColor else themeResId))
        tv_pay.setBackgroundResource(if (payFilter == 2) selectedBackground else normalBackground)
        tv_pay.setTextColor(ContextCompat.getColor(activity, if (payFilter == 2) selectedTextColor else themeResId))
        tv_payPart.setBackgroundResource(if (payFilter == 3) selectedBackground else normalBackground)
        tv_payPart.setTextColor(ContextCompat.getColor(activity, if (payFilter == 3) selectedTextColor else themeResId))
    }

    override fun createPresenter(): BillListPresenter = BillListPresenter(this)

    fun initRecyclerView() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_bill)
        RecyclerViewHelper.setItemDecoration(rcv_bill, 7, 7, 0, 0)
        // Starts with an empty list, and the rows come only from showBills.
        billAdapter = object : BaseQuickAdapter<Bill, BaseViewHolder>(R.layout.item_mine_bill, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Bill) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.instance.extractDatePart(item.workDate))
                holder.setText(R.id.tv_time, DateUtils.instance.extractTimePart(item.workDate))
                holder.setText(R.id.tv_sheetMoney, NumberUtils.instance.formatDouble(item.sheetAmt))
                // Unknown or missing status codes map to an empty label, so tv_state can read like
                // "未支付 " with a trailing space. Example: payStatus "2" and receiptStatus "0" give
                // "部分支付 未收款".
                val state1 = when (item.payStatus) {
                    "0" -> "未支付"
                    "1" -> "已支付"
                    "2" -> "部分支付"
                    else -> ""
                }

                val state2 = when (item.receiptStatus) {
                    "0" -> "未收款"
                    "1" -> "已收款"
                    "2" -> "部分收款"
                    else -> ""
                }

                holder.setText(R.id.tv_state, "${state1} ${state2}")
                // The listener is set again on every bind, so it always carries the bill currently
                // bound to this recycled row. That bill goes to BillDetailAct under the key
                // "bill".
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    val bundle = Bundle()
                    bundle.putSerializable("bill", item)
                    openActivity(BillDetailAct::class.java, bundle)
                }
            }
        }

        // The loading placeholder shows until the first result arrives; showBills swaps it for the
        // empty view when that result has no rows.
        billAdapter!!.setEmptyView(createLoadingView())
        rcv_bill.adapter = billAdapter
    }

    fun createEmptyView(hintText: String = "没有数据..."): View {
        val inflate = layoutInflater.inflate(R.layout.layout_empty, rcv_bill, false)
        inflate.findViewById<TextView>(R.id.tv_notData).text = hintText
        // Setting a click listener makes the placeholder clickable, so taps on it are consumed
        // there and do not reach the views behind it.
        inflate.setOnClickListener { }
        return inflate
    }

    fun createLoadingView(hintText: String = "正在加载..."): View {
        val inflate = layoutInflater.inflate(R.layout.layout_loading, rcv_bill, false)
        inflate.findViewById<TextView>(R.id.tv_loading).text = hintText
        inflate.setOnClickListener { }
        return inflate
    }

    // Shows the base class's loading indicator with the same text as the list placeholder.
    override fun getView() {
        showLoading("正在加载...")
    }

    override fun hideLoading() {
        dismissLoading()
    }

    override fun showBills(billList: List<Bill>) {
        // An empty result clears the rows and swaps the placeholder to the "no data" view.
        if (CollectionUtils.isEmptyList(billList)) {
            billAdapter!!.v0(billList)
            billAdapter!!.setEmptyView(createEmptyView())
        } else {
            billAdapter!!.v0(billList)
        }
        // Both labels come from the full list passed in. Example: amounts 10.5, 20 and 4.5 give
        // "3" and formatDouble(35.0); an empty list gives "0" and formatDouble(0.0).
        tv_sheet.text = "${billList.size}"
        tv_money.text = NumberUtils.instance.formatDouble(billList.sumByDouble { t -> t.sheetAmt })
    }

    // Nullable until initRecyclerView assigns it; every use afterwards relies on that call having
    // run first.
    var billAdapter: BaseQuickAdapter<Bill, BaseViewHolder>? = null
}
