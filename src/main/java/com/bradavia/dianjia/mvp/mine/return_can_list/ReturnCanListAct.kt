/*
 * Lists the sheets that can be returned for one stock type, lets the user narrow them by sheet
 * number, and opens the return screen for a tapped sheet. initData reads stockType from the
 * launching intent, sets the title, wires the listeners, builds the adapter and only then asks the
 * presenter to load sheets, so showSheets always has an adapter to fill. Each change to the
 * sheet-number field is sent to the presenter as a filter. The activity stays registered with
 * EventBus from initData until onDestroy, and a "refresh_return" event reloads the list for the
 * same stockType.
 */
package com.bradavia.dianjia.mvp.mine.return_can_list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import app.ViewIds
import app.api.ApiUrls
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.return_by_sheet.ReturnBySheetAct
import app.sheet.search.SheetListView
import app.sheet.search.SheetSearchPresenter
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import d.e.a.a.a.b

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ReturnCanListAct : BaseMvpActivity<SheetListView, SheetSearchPresenter>(), SheetListView {

    /**
     * Holds only "0" or "1" after initData, because any value other than "0" is rewritten to "1";
     * reloads and the return screen both receive this normalized value.
     */
    lateinit var stockType : String//0常温 1低温
    /**
     * Assigned in setupRecyclerView, so showSheets and the loading view depend on
     * setupRecyclerView having run first.
     */
    lateinit var adapter: b<Sheet, BaseViewHolder>

    override fun getLayoutId(): Int {
        return R.layout.act_mine_return_can_list
    }

    override fun initData(savedInstanceState: Bundle?) {

        // Paired with the unregister in onDestroy; without this registration onGetEventBus never
        // receives refresh events.
        EventBus.getDefault().register(this)

        // The "bundle" extra is mandatory because the !! throws when it is absent, while a missing
        // "stockType" key falls back to "0".
        stockType = intent.getBundleExtra("bundle")!!.getString("stockType","0")
        if(stockType == "0"){
            // When ApiUrls.clientNo equals 16, a different pair of title strings is used for both
            // stock types.
            findViewById<TextView>(ViewIds.tv_topTitle).text = if(ApiUrls.clientNo == 16) "统配可退货订单" else "常温可退货订单"

        }else{
            // Normalizes anything that is not "0", for example "2" or "", to "1" so later code
            // sees only the two known types.
            stockType = "1"
            findViewById<TextView>(ViewIds.tv_topTitle).text = if(ApiUrls.clientNo == 16) "中转可退货订单" else "低温可退货订单"
        }

        setupListeners()

        setupRecyclerView()

        // Runs last so the adapter already exists when results arrive.
        presenter.loadSheets(stockType)
    }

    fun setupListeners() {

        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }

        findViewById<EditText>(ViewIds.et_sheetNo).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            // Filters on every keystroke using trimmed text, so " 123 " filters by "123" and
            // clearing the field passes "".
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val sheetNo = p0.toString().trim()
                presenter.filterSheets(sheetNo)
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
    }

    fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rcv_sheet).apply {
            RecyclerViewHelper.setBaseVertical(getActivity(), this)
            RecyclerViewHelper.setItemDecoration(this, 5, 5, 0, 0)

            // Qualified with the activity because inside apply, a bare adapter would refer to the
            // RecyclerView's own adapter property.
            this@ReturnCanListAct.adapter = object : b<Sheet, BaseViewHolder>(
                R.layout.item_mine_sheet,
                arrayListOf()
            ) {
                // Fills one item_mine_sheet row from a Sheet and sets its click handler.
                override fun K(helper: BaseViewHolder, item: Sheet) {
                    helper?.setText(R.id.tv_sheetNo,item.sheetNo)
                    helper?.setText(R.id.tv_date,DateUtils.instance.extractDatePart(item.createDate))
                    helper?.setText(R.id.tv_time,DateUtils.instance.extractTimePart(item.createDate))

                    // Source codes map to display labels, with "car" and "yewuyuan" appending
                    // orderName; an unknown code shows an empty label.
                    val sheetSource =  when(item.sheetSource){
                        "erp" -> "系统"
                        "mini" -> "小程序"
                        "shanghu" -> {
                            "APP"
                        }
                        "car" -> {
                            "车销"+item.orderName
                        }
                        "yewuyuan" -> {
                            "业务员"+item.orderName
                        }
                        else ->{
                            ""
                        }
                    }
                    helper?.setText(R.id.tv_source,sheetSource)
                    helper?.setText(R.id.tv_count,(item.sheetQty.toInt().toString()))

                    helper?.setText(R.id.tv_sheetMoney,NumberUtils.instance.formatDouble(item.orgiSheetAmt))
                    // The discount is the original amount minus the amount actually paid, so 100
                    // and 85 display 15.
                    helper?.setText(R.id.tv_yhMoney,NumberUtils.instance.formatDouble((item.orgiSheetAmt - item.realPayAmt)))
                    // The payable amount adds the voucher amount back, so 85 paid plus 10 in
                    // vouchers displays 95.
                    helper?.setText(R.id.tv_shouldPayMoney,NumberUtils.instance.formatDouble((item.realPayAmt + item.vouchersAmt)))

                    var supplyFlag = ""
                    // Code "1" splits on approveFlag, "5" and "51" share the same label, and
                    // unknown codes leave the status blank.
                    when(item.supplyFlag){
                        "1" -> supplyFlag =  if(item.approveFlag == "0") "未审核" else "已提交"
                        "2" -> supplyFlag = "已拣货"
                        "32" -> supplyFlag = "配送中"
                        "31" -> supplyFlag = "已装车"
                        "3" -> supplyFlag = "待装车"
                        "7" -> supplyFlag = "退货中"
                        "6" -> supplyFlag = "拣货中"
                        "9" -> supplyFlag = "退货驳回"
                        "8" -> supplyFlag = "已退货"
                        "5" -> supplyFlag = "已完成"
                        "51" -> supplyFlag = "已完成"
                        "4" -> supplyFlag = "已取消"
                        else -> supplyFlag = ""
                    }

                    helper?.setText(R.id.tv_state,supplyFlag)

                    var payWay = ""
                    // There is no else branch, so an unlisted payWay keeps the empty default; for
                    // code "4", a positive codPayAmt switches the label to the cash-on-delivery
                    // mixed variant.
                    when(item.payWay){
                        "2" -> payWay = "预付款支付"
                        "3" -> payWay = "积分兑换"
                        "5" -> payWay = "兑换券"
                        "8" -> payWay = "订货会"
                        "4" -> {
                            var name = "混合"
                            if(item.codPayAmt > 0){
                                name = "混合货到付款"
                            }
                            payWay = name
                        }
                        "7" -> payWay = "包装物"
                        "0" -> payWay = "货到付款"
                    }

                    var supplyFlag1 = ""
                    // The online channel label is appended to the payWay label, and "CCB" and
                    // "CCBSFT" produce the same text.
                    when(item.onlinePayway){
                        "FB" -> supplyFlag1 = "付呗支付"
                        "WX" -> supplyFlag1 = "微信支付"
                        "CCB" -> supplyFlag1 = "建行支付"
                        "UMS" -> supplyFlag1 = "银联支付"
                        "YEE" -> supplyFlag1 = "易宝支付"
                        "ZFB" -> supplyFlag1 = "支付宝支付"
                        "CCBSFT" -> supplyFlag1 = "建行支付"
                        else -> supplyFlag1 = ""
                    }

                    // Cancelled sheets (supplyFlag "4") show no payment method; otherwise payWay
                    // "4" with codPayAmt 20 and onlinePayway "WX" shows "混合货到付款微信支付".
                    helper?.setText(R.id.tv_payWay, if(item.supplyFlag == "4") "" else payWay+supplyFlag1)

                    var acctFlag = ""
                    when(item.acctFlag){
                        "0" -> {
                            // A paid or unpaid label appears only when the sheet is neither cash
                            // on delivery ("0") nor mixed with a positive codPayAmt; payWay "4"
                            // with codPayAmt 0 shows 未支付, but with codPayAmt 5 it stays blank.
                            if ("0" != item.payWay && (("4" != item.payWay) || ((item.payWay == "4") && item.codPayAmt <= 0))) {
                                acctFlag = "未支付"
                            } else {
                                acctFlag = ""
                            }

                        }
                        "3" -> acctFlag = "支付中"
                        "2" -> {
                            if ("0" != item.payWay && (("4" != item.payWay) || ((item.payWay == "4") && item.codPayAmt <= 0))) {
                                acctFlag = "已支付"
                            } else {
                                acctFlag = ""
                            }
                        }
                    }

                    // Cancelled sheets also hide the payment state, and acctFlag codes other than
                    // "0", "2" or "3" leave it empty.
                    helper?.setText(R.id.tv_payState,if(item.supplyFlag == "4")"" else acctFlag)

                    // The memo row is collapsed when the memo is blank, so rows without notes take
                    // no space.
                    if(StringUtil.isBlank(item.memo)){
                        helper?.setGone(R.id.ll_memo,true)
                    }else{
                        helper?.setGone(R.id.ll_memo,false)
                        helper?.setText(R.id.tv_memo,item.memo)
                    }

                    // Passes the tapped sheet and the normalized stockType to ReturnBySheetAct
                    // under the keys "sheet" and "stockType".
                    helper?.getView<LinearLayout>(R.id.ll_item)?.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putSerializable("sheet",item)
                        bundle.putString("stockType",stockType)
                        openActivity(ReturnBySheetAct::class.java,bundle)
                    }
                }
            }
        }
        // Attaches the adapter built above, then hands the loading view to t0 until results
        // arrive.
        findViewById<RecyclerView>(ViewIds.rcv_sheet).adapter = adapter
        adapter.t0(createLoadingView())
    }

    override fun createPresenter(): SheetSearchPresenter {
        return SheetSearchPresenter(this)
    }

    /**
     * After the list goes to v0, an empty result additionally passes the "no returnable orders"
     * view to t0, the same call that installed the loading view.
     */
    override fun showSheets(sheetList: List<Sheet>) {
        adapter.v0(sheetList)
        if(CollectionUtils.isEmptyList(sheetList)){
            adapter.t0(createEmptyView())
        }
    }

    /**
     * 创建空布局
     */
    fun createEmptyView(tips: String = "没有可退货订单..."): View {
        // Inflating against the RecyclerView gives correct layout parameters, while false keeps
        // the view from being attached directly.
        val emptyView =
            layoutInflater.inflate(R.layout.layout_empty, findViewById(ViewIds.rcv_sheet), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = tips
        // The shared listener has an empty onClick, so tapping the empty view triggers nothing.
        emptyView.setOnClickListener(EmptyClickListener)
        return emptyView
    }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }

    /** 加载中布局 */
    fun createLoadingView(tips: String = "正在加载..."): View {
        // Built the same way as the empty view, using the loading layout and text.
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById(ViewIds.rcv_sheet), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = tips
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    /** 加载中点击事件 */
    private object LoadingClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // 禁用加载中的点击事件
        }
    }

    override fun onDestroy() {
        // Unregisters before the base teardown so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }


    /**
     * Events are plain strings; only "refresh_return" triggers a reload, and without a threadMode
     * the handler runs on the posting thread.
     */
    @Subscribe
    fun onGetEventBus(event : String) {
        if(event == "refresh_return"){
            presenter.loadSheets(stockType)
        }
    }
}
