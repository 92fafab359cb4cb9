/*
 * Shows one sheet's header and its goods, lets the user set return counts, production dates and
 * return types per row, and submits the return with a memo. initData reads the sheet and stock
 * type from the intent, fills the header and asks the presenter to load return types for the sheet
 * number. Row handlers change the bound Goods item and then call updateTotals, which re-sums
 * presenter.goodsList. Submit requires at least one count above zero and a return type on every
 * counted item before asking for the memo. onSubmitted posts "refresh_return" on EventBus and
 * closes the screen.
 */
package com.bradavia.dianjia.mvp.mine.return_by_sheet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import app.goods.list.GoodsViewHelper
import app.mine.returns.presenter.ReturnAddPresenter
import app.mine.returns.presenter.ReturnAddView
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import d.c.a.g.a
import d.c.a.i.e_2
import d.e.a.a.a.b
import d.f.a.a.c.s
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_mine_return_by_sheet.*
import java.util.Date

//按单退货
class ReturnBySheetAct: BaseMvpActivity<ReturnAddView, ReturnAddPresenter>(), ReturnAddView {

    private lateinit var adapter: GoodsAdapter
    private lateinit var sheet: Sheet
    private lateinit var stockType: String
    /**
     * Running sums, rebuilt from zero on every updateTotals call and only written to the total
     * text views.
     */
    private var totalCount = 0.0
    private var totalMoney = 0.0

    override fun getLayoutId(): Int {
        return R.layout.act_mine_return_by_sheet
    }

    /**
     * The list and its placeholder are set up before the extras are read, so rows can be shown
     * once goods arrive.
     */
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "按单退货"
        bindClickListeners()
        setupRecyclerView()

        // The !! and the cast below throw if the screen is started without a "bundle" extra
        // holding a Sheet; a missing stockType falls back to "0".
        val bundle = intent.getBundleExtra("bundle")!!
        stockType = bundle.getString("stockType", "0")
        sheet = bundle.get("sheet") as Sheet

        bindSheetInfo()

        // Needs sheet assigned first, since return types are requested by its sheetNo.
        presenter.loadReturnTypes(sheet.sheetNo)
    }

    override fun createPresenter(): ReturnAddPresenter {
        return ReturnAddPresenter(this)
    }



    /**
     * Shared handler that does nothing when the empty view is tapped.
     */
    private object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(v: View) { }
    }

    /**
     * Inflated against rcv_goods without attaching, so the list's layout params apply.
     */
    private fun createEmptyView(emptyText: String = "没有找到商品信息..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = emptyText
        emptyView.setOnClickListener(EmptyViewClickListener)
        return emptyView
    }

    private object LoadingViewClickListener: View.OnClickListener {
        override fun onClick(v: View?) { }
    }

    private fun createLoadingView(loadingText: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = loadingText
        loadingView.setOnClickListener(LoadingViewClickListener)
        return loadingView
    }

    private fun setupRecyclerView() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)

        // 设置divider
        RecyclerViewHelper.setItemDecoration(rcv_goods, 5, 5, 0, 0)

        adapter = GoodsAdapter(R.layout.item_mine_return_goods, ArrayList())

        rcv_goods.adapter = adapter

        adapter.t0(createLoadingView())
    }


    private fun bindClickListeners() {
        iv_back.setOnClickListener { onBackPressed() }

        // Checks run in order: no counted item at all is rejected first, then any counted item
        // without a return type.
        tv_submit.setOnClickListener {
            val list = presenter.goodsList

            if (!list.any { it.count > 0 }) {
                s.g("请录入退货商品数量")
                return@setOnClickListener
            }

            // Rows with count 0 need no return type, so a row left at 0 with a blank type does not
            // block submit.
            if (list.any { StringUtil.isBlank(it.returnType) && it.count > 0 }) {
                s.g("还有商品没有录入退货类型， 请全部录入后再提交")
                return@setOnClickListener
            }

            InputPopup(activity, object : InputPopup.InputCallback {
                override fun onInput(userInput: String, actionType: Int) {

                    // The memo text goes to the presenter with the stock type read in initData;
                    // the popup's actionType is ignored.
                    presenter.submitReturn(stockType, userInput)
                }
            }).showWithLines("请输入退货备注", 0, "", 3)
        }
    }

    override fun showGoods(goodsList: List<Goods>) {
        adapter.v0(goodsList)

        // Only an empty or missing list swaps in the empty view.
        if (CollectionUtils.isEmptyList(goodsList)) {
            adapter.t0(createEmptyView())
        }
    }

    /**
     * Example: counts 2 and 1.5 at avgPrice 3 and 10 give totalCount 3.5, shown as "3" because
     * toInt truncates, and totalMoney 6 + 15 = 21.
     */
    private fun updateTotals() {
        totalCount = 0.0
        totalMoney = 0.0

        val list = presenter.goodsList
        for (g in list) {
            totalCount += g.count
            totalMoney += NumberUtils.multiplyDoubles(g.count, g.avgPrice)
        }

        tv_allCount.text = "${totalCount.toInt()}"
        tv_allMoney.text = "${NumberUtils.formatDouble(totalMoney)}"
    }


    private fun bindSheetInfo() {
        tv_sheetNo.text = sheet.sheetNo

        tv_date.text = DateUtils.extractDatePart(sheet.createDate)
        tv_time.text = DateUtils.extractTimePart(sheet.createDate)

        tv_source.text = when(sheet.sheetSource) {
            "car" ->"车销${sheet.orderName}"
            "yewuyuan" -> "业务员${sheet.orderName}"
            "shanghu" -> "APP"
            "mini" -> "小程序"
            "erp" -> "系统"
            else -> ""
        }

        // Quantity is truncated to a whole number for display.
        tv_count.text = "${sheet.sheetQty.toInt()}"

        tv_sheetMoney.text = NumberUtils.formatDouble(sheet.orgiSheetAmt)
        // Discount is original amount minus amount paid, e.g. 100 - 90 shows 10.
        tv_yhMoney.text = NumberUtils.formatDouble(sheet.orgiSheetAmt - sheet.realPayAmt)

        // Vouchers are taken off the paid amount, e.g. 90 - 5 shows 85 as payable.
        val realPayAmt = sheet.realPayAmt - sheet.vouchersAmt

        tv_shouldPayMoney.text = NumberUtils.formatDouble(realPayAmt)


        // Only code "1" depends on approveFlag; unknown codes leave the state blank.
        tv_state.text = when(sheet.supplyFlag) {
            "1" -> if (sheet.approveFlag == "0") "未审核" else "已提交"
            "2" -> "已拣货"
            "3" -> "待装车"
            "31" -> "已装车"
            "32" -> "配送中"
            "4" -> "已取消"
            "5" -> "已完成"
            "51" -> "已完成"
            "6" -> "拣货中"
            "7" -> "退货中"
            "8" -> "已退货"
            "9" -> "退货驳回"
            else -> ""
        }

        // 支付方式
        var payWayResult = when(sheet.payWay) {
            "0" -> "货到付款"
            "2" -> "预付款支付"
            "3" -> "积分兑换"
            "5" -> "兑换券"
            "7" -> "包装物"
            "8" -> "订货会"
            "4" -> if (sheet.codPayAmt > 0) "混合货到付款" else "混合"
            else -> ""
        }

        val onlinePayway = when(sheet.onlinePayway) {
            "FB" -> "付呗支付"
            "WX" -> "微信支付"
            "CCB" -> "建行支付"
            "ZFB" -> "支付宝支付"
            "UMS" -> "银联支付"
            "CCBSFT" -> "建行支付"
            "YEE" -> "易宝支付"
            else ->""
        }

        // For supplyFlag "4" the payment text is cleared; otherwise the online channel label is
        // appended, so a known payWay with a known onlinePayway shows both labels joined.
        if (sheet.supplyFlag == "4") payWayResult = ""
        else payWayResult += onlinePayway

        tv_payWay.text = payWayResult


        // 支付状态
        var payStatus = when(sheet.acctFlag) {
            "2" -> when(sheet.payWay) {
                "0" -> ""
                "4" -> {
                    // 混合支付且货到付款金额大于 0 时显示为空
                    if (sheet.codPayAmt > 0) "" else "已支付"
                }
                else -> "已支付"
            }
            "3" -> "支付中"
            "0" -> when(sheet.payWay) {
                "0" -> ""
                "4" -> {
                    // 混合支付且货到付款金额大于 0 时显示为空
                    if (sheet.codPayAmt > 0) "" else "未支付"
                }
                else -> "未支付"
            }
            else -> ""
        }


        // Same rule as the payment way: supplyFlag "4" always blanks the status.
        if (sheet.supplyFlag == "4") payStatus = ""

        tv_payState.text = payStatus


        // The memo row stays visible with its layout text unless the memo is blank.
        if (StringUtil.isBlank(sheet.memo)) {
            ll_memo.visibility = View.GONE
        } else {
            tv_memo.text = sheet.memo
        }
    }

    override fun showLoading(text: String) {
        showLoadingDialog(text)
    }

    override fun hideLoading() {
        hideLoadingDialog()
    }


    override fun onSubmitted() {
        // The event is posted before finish so other screens can reload their return lists.
        EventBus.getDefault().post("refresh_return")
        s.f("退货单提交成功！")
        finish()
    }

    /**
     * The back arrow calls this too, so both paths ask for confirmation when any count is above
     * zero.
     */
    override fun onBackPressed() {
        val list = presenter.goodsList
        val hasUserInput = list.any { g -> g.count > 0 }
        if (hasUserInput) {
            // Only index 1 closes the screen; any other index keeps the user here.
            ConfirmDialog(activity, IndexCallback { index: Int ->
                if (index == 1) finish()
            }).showWithLeft("您已添加商品，确定退出退货？", "再想想", "确定退出", 1)
        } else {
            finish()
        }
    }

    /**
     * Inner so its handlers can reach presenter, activity and updateTotals.
     */
    inner class GoodsAdapter(
        layoutRes: Int, data: MutableList<Goods>
    ): b<Goods, BaseViewHolder>(layoutRes, data) {

        /**
         * Fills one row from item and wires its date, minus, plus and count handlers, each of
         * which writes into item and refreshes the row's count and money text.
         */
        override fun K(holder: BaseViewHolder, item: Goods) {
            GoodsViewHelper.loadGoodsPic(R(), holder.getView<ImageView>(R.id.iv_pic), item)

            holder.setText(R.id.tv_itemName, item.itemName)
            holder.setText(R.id.tv_itemSubNo, item.itemSubno)
            holder.setText(R.id.tv_itemNo, item.itemNo)
            holder.setText(R.id.tv_itemSize, item.itemSize)

            holder.setText(R.id.tv_itemPrice, "¥${NumberUtils.formatDouble(item.avgPrice)}")
            // realQty is the upper bound that the plus and input handlers check counts against.
            holder.setText(R.id.tv_returnCount, "${item.realQty.toInt()}")

            GoodsViewHelper.setStockType(R(), holder.getView<TextView>(R.id.tv_stockType), item)

            val tv_money = holder.getView<TextView>(R.id.tv_money)
            val tv_count = holder.getView<TextView>(R.id.tv_count)

            // Weighed items (measureFlag "1") keep decimals; others are truncated, so 2.5 shows as
            // "2".
            tv_count.text = if (item.measureFlag == "1") item.count.toString() else "${item.count.toInt()}"

            tv_money.text = "¥${NumberUtils.formatDouble(NumberUtils.multiplyDoubles(item.count, item.avgPrice))}"


            holder.setText(R.id.tv_productionDate, item.productionDate)

            // The presenter turns the stored return type into its display name.
            holder.setText(R.id.tv_returnType, presenter.getReturnTypeName(item.returnType))

            holder.getView<TextView>(R.id.tv_productionDate).setOnClickListener {
                a(activity, object : e_2 {
                    override fun a(date: Date, v: View?) {

                        // Today and past dates pass because the pick is compared with the current
                        // time; a later date keeps the old value.
                        if (date.time <= System.currentTimeMillis()) {

                            val dateText = DateUtils.formatDate(date, DateUtils.datePattern)

                            holder.setText(R.id.tv_productionDate, dateText)

                            // Written back to item so the picked date stays with the goods entry.
                            item.productionDate = dateText

                            return
                        }

                        s.g("日期不能超过今天")
                    }
                }).a().t()
            }


            holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {

                // Example: a count of 2.5 becomes 1.5 and a count of 0.4 becomes 0.
                if (item.count > 0) {

                    // Steps down by one whole unit, and only while the count is above zero. It never goes below zero.
                    item.count = if (item.count >= 1) item.count - 1 else 0.0

                    tv_count.text = if (item.measureFlag == "1") item.count.toString() else "${item.count.toInt()}"

                    tv_money.text = "¥${NumberUtils.formatDouble(NumberUtils.multiplyDoubles(item.count, item.avgPrice))}"

                    updateTotals()
                }
            }


            holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {

                // Example: with realQty 3 and count 2.5, 3.5 exceeds 3 and is rejected, so a
                // weighed item cannot reach its maximum with plus.
                if (item.count + 1 > item.realQty) {
                    s.g("不能超过最大退货数量")
                    return@setOnClickListener
                }

                item.count++

                tv_count.text = if (item.measureFlag == "1") item.count.toString() else "${item.count.toInt()}"

                tv_money.text = "¥${NumberUtils.formatDouble(NumberUtils.multiplyDoubles(item.count, item.avgPrice))}"

                updateTotals()
            }


            // Tapping the count opens typed entry that replaces the count instead of stepping it.
            holder.getView<TextView>(R.id.tv_count).setOnClickListener {
                // 称重商品可输入小数
                val actionType = if (item.measureFlag == "1") 2 else 1

                InputPopup(activity, object : InputPopup.InputCallback {
                    override fun onInput(userInput: String, actionType: Int) {

                        // Blank input sets 0; text that does not parse as a number leaves the
                        // count unchanged without any message.
                        val count = if (StringUtil.isBlank(userInput)) 0.0 else (userInput.toDoubleOrNull() ?: return)

                        // Only counts above realQty are refused here, e.g. 4 against a realQty of
                        // 3.
                        if (count > item.realQty) {
                            s.g("不能超过最大退货数量")
                            return
                        }

                        item.count = count

                        tv_count.text = if (item.measureFlag == "1") item.count.toString() else "${item.count.toInt()}"

                        tv_money.text = "¥${NumberUtils.formatDouble(NumberUtils.multiplyDoubles(item.count, item.avgPrice))}"

                        updateTotals()
                    }
                }).show("请输入退货数量", actionType, if (item.measureFlag == "1") item.count.toString() else "${item.count.toInt()}")
            }
        }
    }
}
