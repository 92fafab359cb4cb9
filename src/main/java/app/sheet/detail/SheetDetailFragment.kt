/*
 * Shows the detail of one sales sheet. It takes the sheet number from the host activity and posts
 * it to the order-detail endpoint. On success it parses the response into a Sheet and a list of
 * Goods and stamps each item's source type and number according to transNo. It then fills the
 * header fields through bindSheetInfo, lets the activity update its buttons, and hands the goods
 * to the list adapter. The adapter must be built before the request is sent, and its row binder
 * reads the shared sheet field, so rows are only ever shown after a sheet has been parsed.
 */
package app.sheet.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.config.AppState
import app.goods.list.GoodsViewHelper
import app.mvp.base.BaseFragment
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Sheet
import com.bradavia.dianjia.dialog.CallPhonePopup
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import kotlinx.android.synthetic.main.fragment_mine_sheet_detail.*
import org.json.JSONObject

/**
 * 销售单详情
 */
class SheetDetailFragment : BaseFragment() {
    /**
     * Host activity, cast in initViews; it supplies sheetNo for the request and receives
     * updateButtons after a successful load.
     */
    lateinit var sdAct: SheetDetailAct
    /**
     * Backing list for the adapter; cleared at the start of each load, refilled from orderDetails,
     * and only passed on through setNewData when non-empty.
     */
    val goodsList: MutableList<Goods> = ArrayList()
    /**
     * Assigned in initRecyclerView, which initViews calls before loadSheetDetail, because all
     * three request callbacks call into it.
     */
    lateinit var adapter: BaseQuickAdapter<Goods, BaseViewHolder>
    /**
     * Set from the parsed response; it is not reset before a reload, and bindSheetInfo and the row
     * binder dereference it with !!.
     */
    var sheet: Sheet? = null

    override fun getLayoutId() = R.layout.fragment_mine_sheet_detail

    @SuppressLint("SetTextI18n")
    override fun initViews(bundle: Bundle?, view: View) {
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        sdAct = activity as SheetDetailAct

        // Must run before loadSheetDetail so the loading placeholder and adapter exist when a
        // callback arrives.
        initRecyclerView()

        loadSheetDetail()
        // A tap does nothing while sheet is still null, for example before the first response or
        // after a failed parse.
        tv_call.setOnClickListener {
            sheet?.let {
                // For transNo "ZC" the supplier's phone on the sheet is dialled; any other transNo
                // dials the customerTel of the admin in AppState.
                val supTel =
                    if (it.transNo == "ZC") it.supTel else AppState.getAdmin()
                        .customerTel
                CallPhonePopup(requireRxActivity()).showCallDialog(supTel)
            }
        }

        // In the sandbox environment the ll_psf_djq row is hidden regardless of sheet data.
        if (AppEnvironment.isSandboxEnv()) {
            ll_psf_djq.visibility = View.GONE
        }
    }

    /**
     * Called only from the success callback once sheet is non-null. str is reused in turn for
     * status, pay way and pay state, so each block sets or resets it before use.
     */
    @SuppressLint("SetTextI18n")
    fun bindSheetInfo() {
        val sheet = this.sheet!!
        var str = ""
        // "ZC" sheets show the supplier/customer name; all others show the ordering branch name.
        if (sheet.transNo == "ZC") {
            tv_dBranchName.text = sheet.supcustName
        } else {
            tv_dBranchName.text = sheet.yhBranchName
        }

        //客户预购单号
        tv_yhSheetNo.text = sheet.sheetNo

        //销售订单号
        if (StringUtil.isBlank(sheet.doSheetNo)) {
            // A blank doSheetNo hides the whole row instead of showing an empty value.
            ll_doSheetNo.visibility = View.GONE
        } else {
            tv_doSheetNo.text = sheet.doSheetNo
        }
        //订单来源
        var orderSource = ""
        //app下单=shanghu，系统下单=erp，业务下单=yewuyuan，车销=car，小程序=mini
        when (sheet.sheetSource) {
            "erp" -> orderSource = "系统"
            "car" -> orderSource = "车销" + sheet.orderName
            "yewuyuan" -> orderSource = "业务员" + sheet.orderName
            "mini" -> orderSource = "小程序"
            "shanghu" -> orderSource = "APP"
        }
        // An unlisted sheetSource leaves the label empty; "car" and "yewuyuan" append orderName to
        // the prefix.
        tv_source.text = orderSource

        //订单状态
        when (sheet.supplyFlag) {
            "1" -> {
                // Status "1" splits on approveFlag: "0" means not yet reviewed, and any other
                // value shows as submitted.
                str = if (sheet.approveFlag == "0") "未审核" else "已提交"
            }
            "2" -> {
                str = "已拣货"
            }
            "3" -> {
                str = "待装车"
            }
            "4" -> {
                str = "已取消"
            }
            "31" -> {
                str = "已装车"
            }
            "32" -> {
                str = "配送中"
            }
            "5" -> {
                str = "已完成"
            }
            "51" -> {
                str = "已完成"
            }
            "6" -> {
                str = "拣货中"
            }
            "7" -> {
                str = "退货中"
            }
            "8" -> {
                str = "已退货"
            }
            "9" -> {
                str = "退货驳回"
            }
        }
        // An unmatched supplyFlag leaves str at its initial empty value, so the status label is
        // blank.
        tv_state.text = str


        //payway 4 => 混合支付  /5 => 兑换券   7=> 包装物   8=> 订货会

        when (sheet.payWay) {
            "5" -> str = "兑换券"
            "3" -> str = "积分兑换"
            "8" -> str = "订货会"
            "7" -> str = "包装物"
            "0" -> str = "货到付款"
            "2" -> str = "预付款支付"
            "4" -> {
                // Mixed payment is labelled as mixed cash-on-delivery only when part of it,
                // codPayAmt, is still due on delivery.
                str = if (sheet.codPayAmt > 0) "混合货到付款" else "混合"
            }
            else -> str = ""
        }
        // The online channel name is appended to the pay-way label. For example, payWay "4" with
        // codPayAmt 0 and onlinePayway "WX" gives "混合微信支付". An unmatched payWay resets str to "",
        // so only the channel name is shown.
        when (sheet.onlinePayway) {
            "WX" -> str += "微信支付"
            "FB" -> str += "付呗支付"
            "CCB" -> str += "建行支付"
            "CCBSFT" -> str += "建行支付"
            "YEE" -> str += "易宝支付"
            "UMS" -> str += "银联支付"
            "ZFB" -> str += "支付宝支付"
        }
        //已取消订单不显示支付方式和付款状态
        tv_payWay.text = if (sheet.supplyFlag == "4") "" else str
        // Cleared because str still holds the pay-way text and the payment-state block may leave
        // it untouched.
        str = ""

        //付款状态
        //payway 5兑换券 3积分 8订货会 7包装物--φ
        when (sheet.acctFlag) {
            "0" -> if (sheet.payWay != "0") {
                // With acctFlag "0", plain cash on delivery (payWay "0") and mixed payment with a
                // COD part both leave the state blank. Every other pay way shows unpaid.
                if (sheet.payWay == "4") {
                    if (sheet.codPayAmt > 0) {
                        str = ""
                    } else {
                        str = "未支付"
                    }
                } else {
                    str = "未支付"
                }
            }
            "2" -> if (sheet.payWay != "0") {
                // The same rule applies for acctFlag "2", but showing paid. An unlisted acctFlag
                // leaves the state blank.
                if (sheet.payWay == "4") {
                    if (sheet.codPayAmt > 0) {
                        str = ""
                    } else {
                        str = "已支付"
                    }
                } else {
                    str = "已支付"
                }
            }
            "3" -> str = "支付中"
        }

        // Cancelled sheets (supplyFlag "4") blank both the pay way and the payment state.
        tv_payState.text = if (sheet.supplyFlag == "4") "" else str

        //备注
        if (StringUtil.isBlank(sheet.memo)) {
            ll_memo.visibility = View.GONE
        } else {
            tv_memo.text = sheet.memo
        }
        //订单总价
        tv_sheetMoney.text = NumberUtils.formatDouble(sheet.orgiSheetAmt)
        //优惠金额
        tv_yhMoney.text =
            NumberUtils.formatDouble(sheet.orgiSheetAmt - sheet.realPayAmt - sheet.vouchersAmt)
        //应付金额
        tv_shouldPayMoney.text = NumberUtils.formatDouble(sheet.realPayAmt + sheet.vouchersAmt)
        //兑换券
        tv_vouchersAmt.text = NumberUtils.formatDouble(sheet.vouchersAmt)
        //运费
        tv_transportFee.text = NumberUtils.formatDouble(sheet.transportFee)

        //实际支付
        var realPayAmt = 0.00
        //支付完成，且差额支付，则 实际支付=付款金额-差额
        if (sheet.acctFlag == "1" || sheet.acctFlag == "2") {
            // && binds tighter than ||, so the difference is subtracted for cash on delivery or
            // for mixed payment with a COD part. Example: acctFlag "2", payWay "0", realPayAmt
            // 100, differenceAmt 12.5 gives 87.5.
            realPayAmt =
                if (sheet.payWay == "0" || sheet.payWay == "4" && sheet.codPayAmt > 0) NumberUtils.toScaledDouble(
                    sheet.realPayAmt - sheet.differenceAmt
                ) else NumberUtils.toScaledDouble(
                    sheet.realPayAmt
                )
        } else {
            // An unsettled mixed payment shows only the part already paid, czPayAmt. Any other
            // unsettled sheet keeps 0, so the label shows just vouchersAmt.
            if (sheet.payWay == "4") {
                realPayAmt = NumberUtils.toScaledDouble(sheet.czPayAmt)
            }
        }
        //已完成订单 直接显示实收
        if (sheet.supplyFlag == "5" || sheet.supplyFlag == "51") {
            // Completed sheets ("5" or "51") ignore the computed amount and show realPayAmt plus
            // vouchers, with no difference deducted.
            tv_realPayMoney.text =
                NumberUtils.formatDouble(sheet.realPayAmt + sheet.vouchersAmt)
        } else {
            tv_realPayMoney.text = NumberUtils.formatDouble(realPayAmt + sheet.vouchersAmt)
        }


        // doAmt > 0 marks a shipped sheet; the row binder uses the same test to show per-item
        // shipped quantity and difference.
        if (sheet.doAmt > 0) {
            tv_diffAmt.text = NumberUtils.formatDouble(sheet.differenceAmt)
            tv_doAmt.text = NumberUtils.formatDouble(sheet.doAmt)
        } else {
            ll_doAmt.visibility = View.GONE
        }
    }

    fun loadSheetDetail() {
        goodsList.clear()
        val urls = ApiUrls.instance
        val params = urls.commonParams
        // The sheet number comes from the host activity and is added to the common request
        // parameters.
        params["sheetNo"] = sdAct.sheetNo
        NetManager.postFragmentRequest(
            this,
            urls.orderDetailUrl,
            params,
            object : BaseObserver() {
                override fun onSuccess(baseBean: BaseBean) {
                    hideLoading()
                    try {
                        // The data is re-serialized to a JSON string so it can be read both as a
                        // JSONObject, for the orderDetails array, and by Gson as a Sheet.
                        // getJSONArray throws if the key is missing, and the catch below swallows
                        // that.
                        val json = NetManager.getGson().toJson(baseBean.data)
                        val jsonObj = JSONObject(json)
                        val goodsJson = jsonObj.getJSONArray("orderDetails")
                        sheet = NetManager.getGson().fromJson(json, Sheet::class.java)
                        //发票
                        if (jsonObj.has("ticketInvoices")) {
                        }
                        //服务评价
                        if (jsonObj.has("distributionEvaluationRecord")) {
                        }
                        val length = goodsJson.length()
                        for (i in 0 until length) {
                            val o = goodsJson.get(i)
                            val goods = NetManager.getGson().fromJson(o.toString(), Goods::class.java)
                            // picUrl is filled from imgName for each item.
                            goods.picUrl = goods.imgName
                            // For "YH" sheets the source is type "0" with the admin's branch
                            // number; any other transNo uses type "1" with the sheet's supplierNo.
                            if (sheet!!.transNo == "YH") {//TransNo 为 YH 时  SourceNo branchNo   SourceType 0
                                goods.sourceType = "0"
                                goods.sourceNo = AppState.getAdmin().dbBranchNo
                            } else {
                                goods.sourceType = "1"
                                goods.sourceNo = sheet!!.supplierNo
                            }
                            goodsList.add(goods)
                        }
                    } catch (e: Exception) {
                        // A failure stops the loop, but goods added before it stay in goodsList
                        // and are still shown.
                        e.printStackTrace()
                    }
                    // Header binding and button updates run only when the Sheet was parsed.
                    if (sheet != null) {
                        bindSheetInfo()
                        sdAct.updateButtons(sheet!!)
                    }

                    // An empty list swaps the loading placeholder for the empty view with its
                    // default text.
                    if (CollectionUtils.isEmptyList(goodsList)) {
                        adapter.setEmptyView(createEmptyView())
                    } else {
                        adapter.setNewData(goodsList)
                    }
                }

                override fun onFailure(errorType: Int, errorMeg: String) {
                    // On network or server failure the message replaces the loading placeholder,
                    // and the header stays unbound.
                    adapter.setEmptyView(createEmptyView(errorMeg))
                }

                override fun onServerError(baseBean: BaseBean) {
                    adapter.setEmptyView(createEmptyView(baseBean.msg))
                }
            })
    }

    //<editor-fold desc="商品列表">
    fun initRecyclerView() {
        // The adapter starts with an empty list and shows the loading placeholder until a callback
        // replaces it.
        RecyclerViewHelper.setBaseVertical(requireRxActivity(), rcv_goods)
        adapter =
            object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_sheet_goods, ArrayList()) {
                override fun convert(holder: BaseViewHolder, item: Goods) {
                    GoodsViewHelper.loadGoodsPic(context, holder.getView<ImageView>(R.id.iv_pic), item)
                    // The selection checkbox is always hidden in this read-only list.
                    holder.setGone(R.id.iv_select, true)
                    // itemType "2" marks a gift line and shows the gift tag.
                    if (item.itemType == "2") {
                        holder.setGone(R.id.tv_gift, false)
                    } else {
                        holder.setGone(R.id.tv_gift, true)
                    }

                    holder.setText(R.id.tv_itemName, item.itemName)
                    holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                    holder.setText(R.id.tv_itemNo, item.itemNo)
                    holder.setText(R.id.tv_itemSize, item.itemSize)
                    holder.setText(R.id.tv_itemPrice, NumberUtils.formatDouble(item.price))
                    //订货数量：measureFlag 为 1 时显示小数，否则显示整数
                    holder.setText(
                        R.id.tv_yhQty,
                        if (item.measureFlag == "1") "${item.yhQty}" else "${item.yhQty.toInt()}"
                    )
                    holder.setText(R.id.tv_yhAmt, NumberUtils.formatDouble(item.subAmt))

                    // This is safe only because rows are bound after a successful parse has set
                    // sheet.
                    if (sheet!!.doAmt > 0) {
                        holder.setGone(R.id.ll_doMsg, false)
                        // Example: yhQty 10, shippedQty 7.5 and validPrice 4 give diffQty 2.5, and
                        // the difference amount is 2.5 × 4 = 10.
                        val diffQty =
                            NumberUtils.toScaledDouble(item.yhQty - item.shippedQty)
                        holder.setText(
                            R.id.tv_doQty,
                            if (item.measureFlag == "1") "${item.shippedQty}" else "${item.shippedQty.toInt()}"
                        )
                        holder.setText(
                            R.id.tv_diffAmt, NumberUtils.formatDouble(
                                NumberUtils.multiplyDoubles(
                                    item.validPrice,
                                    diffQty
                                )
                            )
                        )
                    } else {
                        holder.setGone(R.id.ll_doMsg, true)
                    }

                    // Each row shows or hides its memo itself, because recycled holders may still
                    // show a previous item's state.
                    if (StringUtil.isBlank(item.memo)) {
                        holder.setGone(R.id.ll_memo, true)
                    } else {
                        holder.setGone(R.id.ll_memo, false)
                        holder.setText(R.id.tv_memo, item.memo)
                    }

                }
            }
        rcv_goods.adapter = adapter
        adapter.setEmptyView(createLoadingView())
    }

    /**
     * Builds the placeholder for an empty or failed list; the listener takes clicks so taps on it
     * do nothing.
     */
    private fun createEmptyView(msg: String? = "没有数据..."): View {
        val notDataView = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        notDataView.findViewById<TextView>(R.id.tv_notData).text = msg
        notDataView.setOnClickListener(EmptyViewClickListener)
        return notDataView
    }

    /**
     * Builds the placeholder shown while the request is pending.
     */
    private fun createLoadingView(msg: String? = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = msg
        loadingView.setOnClickListener(LoadingViewClickListener)
        return loadingView
    }

    /**
     * A stateless singleton, so the one instance can be shared by every placeholder view created.
     */
    private object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // consumes clicks on the placeholder view
        }
    }

    private object LoadingViewClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // consumes clicks on the placeholder view
        }
    }
    //</editor-fold>
}
