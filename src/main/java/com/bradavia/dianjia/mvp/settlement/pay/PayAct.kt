/*
 * Runs the settlement screen, where the user reviews the goods bound for checkout, picks delivery,
 * invoice, coupon, gift packs and exchange goods, and submits the order. initData reads the cart
 * payload from the intent and asks PayPresenter to load amounts and check stock. The presenter
 * fills its lists (cart, exchange, gift, promotion goods, coupons, gift groups) and then calls
 * hideLoading, which sets the discounts and rebuilds payGoods through refreshGoodsList and
 * updateAmounts. The order is submitted through submitOrder, which reads this shared state and the
 * chosen payWay. onPayResult then routes to a result screen or a dialog. GoodsAdapter renders
 * payGoods and writes edited memos back into the same Goods objects that goodsJson later
 * serialises.
 */
package com.bradavia.dianjia.mvp.settlement.pay

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.api.ApiUrls
import app.config.AppEnvironment
import app.config.AppState
import app.goods.list.GoodsViewHelper
import app.goods.list.PromotionCache
import app.payment.view.PaymentView
import app.popup.ActionCallback
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Coupon
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Receipt
import com.bradavia.dianjia.dialog.CouponPopup
import com.bradavia.dianjia.dialog.ExchangePopup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.MJDetailPopup
import com.bradavia.dianjia.dialog.PayPopup
import com.bradavia.dianjia.dialog.SZBFGiftPopop
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.receipt.ReceiptAct
import com.bradavia.dianjia.wxapi.WXEntryActivity
import com.bradavia.dianjia.wxapi.WXPayEntryActivity
import d.e.a.a.a.b
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_settlement_pay.*
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * 结算界面
 */
class PayAct : BaseMvpActivity<PaymentView, PayPresenter>(), PaymentView {

    // 商品adapter
    private lateinit var adapter: b<Goods, BaseViewHolder>
    // 支付商品列表
    private val payGoods: MutableList<Goods> = ArrayList()
    // 赠品列表
    private val giftGoods: MutableList<Goods> = ArrayList()
    // 配送方式
    var deliveryType = 0 //0送货上门，1自提，3物流配送
    // 配送费用
    var deliveryFee = 0.0
        private set
    // 配送时间
    var deliveryTime = ""
    // 选中优惠券
    var selectedCoupon: Coupon? = null
    // 发票
    var receipt: Receipt? = null
        private set
    // 支付方式
    var payWay = 0
    /**
     * Resolved in initData before any delivery view is drawn; updateDeliveryView and the pick-up
     * time picker both read these two colours, so they must be set first.
     */
    var selectedColor = 0
        private set
    var normalColor = 0
        private set
    // 传递过来的数据
    private lateinit var itemArray: String
    private lateinit var itemNos: String
    private lateinit var recommendNos: String
    /**
     * "2" selects the supplier path: supplier stock check, supplier promotions on retry, and
     * transNo "ZC" instead of "YH" in submitOrder.
     */
    lateinit var stockType: String
        private set
    lateinit var sourceNo: String
        private set
    /**
     * Defaults to "1"; only "0" makes submitOrder add isReplenishment and replenishSheet to the
     * order.
     */
    private lateinit var couldReplenishment: String
    private lateinit var replenishSheet:String
    // 统计
    var discountAmt = 0.0// 满减满赠优惠金额
        private set
    /**
     * Rebuilt on each updateAmounts call from cart goods only, so gifts and exchanged quantities
     * are not part of it.
     */
    var goodsAmt = 0.0// 商品总金额（优惠前）
        private set

    // view
    override fun getLayoutId() = R.layout.act_settlement_pay
    /**
     * Setup order matters: colours come first, then the delivery default, then the bundle fields,
     * listeners and adapter. Only after that does the presenter start loading, because its
     * callbacks reach hideLoading, which uses the adapter and these fields.
     */
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "结算"
        selectedColor = ContextCompat.getColor(activity, themeResId)
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.tvSSS, typedValue, true)
        normalColor = ContextCompat.getColor(activity, typedValue.resourceId)
        // 启用配送时默认配送时间为当前时间
        if (PreferenceStore.getInstance().getBooleanOrDefault("useDelivery",AppEnvironment.isTestEnv())) {
                        deliveryTime = DateUtils.instance
                            .formatMillis(System.currentTimeMillis(), DateUtils.instance.minutePattern)
        } else {
            ll_deliveryType.visibility = View.GONE
        }
        // The invoice row is shown only when the common setting isInvoice is exactly "1".
        if (AppState.commonSetting.isInvoice != "1") {
            ll_receipt.visibility = View.GONE
        }
        // 取得参数
        val bundle = intent.getBundleExtra("bundle")
        // Each key has a default, so a missing extra yields "[]", "", "0" or "1" rather than null.
        itemArray = bundle.getString("items", "[]")
        itemNos = bundle.getString("itemNos", "")
        recommendNos = bundle.getString("recommendNos", "")
        stockType = bundle.getString("stockType","0")
        sourceNo = bundle.getString("sourceNo","")
        couldReplenishment = bundle.getString("couldReplenishment","1")
        replenishSheet = bundle.getString("replenishSheet","")
        initListeners()
        initRecyclerView()
        presenter.loadPayAmount(recommendNos)
        // Stock is checked against the supplier given by sourceNo only for stockType "2"; every
        // other type uses the plain check.
        if ("2"==stockType){
            presenter.checkSupplierStockThen(sourceNo,itemArray,itemNos,stockType)
        }else{
            presenter.checkStockThen(itemArray,itemNos,stockType)
        }
    }

    // 显示返回购物车 dialog
    override fun showBackCartDialog(msg: String) {
        // The dialog's only action closes this screen, whichever index is chosen.
        ConfirmDialog(activity,object: IndexCallback{
            override fun onIndexChosen(index: Int) {
                finish()
            }
        }).showSimple(msg, "返回购物车")
    }



    // 获取支付商品JSON字符串
    val goodsJson: String
        get() {
                // Builds one JSON object per entry of payGoods, in payGoods order, branching on
                // goods.type. Blank, "0" and "2" are paid goods, "1" is a buy-and-get gift, and
                // "4"/"5" are threshold gifts. Any other type, such as "3", matches no branch and
                // is left out of the array. Goods with a non-blank expireDate are still included,
                // flagged by strongItem "1", even though the adapter hides them.
                val array = JSONArray()
                for (goods in payGoods) {
                    val json2 = JSONObject()
                    json2.put("itemNo", goods.itemNo) // 商品编号
                    json2.put("memo", StringUtil.instance.removeWhitespace(goods.memo)) // 商品备注
                    json2.put("strongItem", if (StringUtil.instance.isBlank(goods.expireDate)) "0" else "1") // 是否为效期商品
                    if ((StringUtil.instance.isBlank(goods.type)) || (goods.type == "0") || (goods.type == "2")) {// 非赠品商品
                        json2.put("isGift", "0") // 是否赠品
                        // The exchanged part of a cart line travels in exchangeJson, so only the
                        // rest is charged here. For example, realQty 5 with exchangeCount 2 gives
                        // qty "3".
                        json2.put("qty", (goods.realQty - goods.exchangeCount).toString()) // 商品数量
                        json2.put("price", goods.price) // 商品单价
                        // 判断是否是组合商品
                        if (goods.type == "2") {
                            json2.put("itemType", "0") // 商品类型
                            json2.put("promotionSheetNo", goods.bdPromotionSheetNo) // 促销单号
                        } else {
                            json2.put("itemType", "1") // 商品类型
                        }
                        // Promotion fields are chosen by the prefix of currentPromotionNo; a
                        // prefix not listed adds no promotion fields. A "BD" prefix overrides
                        // itemType to "0" even for a type other than "2".
                        if (!StringUtil.instance.isBlank(goods.currentPromotionNo)) {
                            // 按促销单号前缀区分促销活动
                            val promotionNo = goods.currentPromotionNo//促销编号
                            if (promotionNo.startsWith("SD") || promotionNo.startsWith("RSD")) {
                                json2.put("oldPrice", goods.origPrice.toString()) // 商品原价
                                json2.put("limitedQty", goods.limitedQty.toString()) // 商品享受价数量
                                json2.put("promotionSheetNo", promotionNo) // 促销单号
                            } else if (promotionNo.startsWith("BD")) {
                                json2.put("itemType", "0") // 商品类型
                                json2.put("promotionSheetNo", promotionNo) // 促销单号
                            } else if (promotionNo.startsWith("FS")) {
                                json2.put("fsPromotionSheetNo", promotionNo) // 促销单号
                                json2.put("oldPrice", goods.origPrice.toString()) // 商品原价
                            } else if (promotionNo.startsWith("ZK")) { // 折扣活动
                                json2.put("promotionSheetNo", promotionNo) // 促销单号
                                json2.put("discount", goods.discount.toString()) // 商品折扣
                            } else if (promotionNo.startsWith("MS")) {
                                json2.put("promotionSheetNo", promotionNo) // 促销单号
                                json2.put("limitedQty", goods.limitedQty.toString())
                                json2.put("oldPrice", goods.origPrice.toString())
                            }
                        }

                        array.put(json2)

                    } else if (goods.type == "1") {// 买赠赠品

                        // Gift lines carry price "0" and are tied to their parent through preNo
                        // and parentItemQty.
                        json2.put("id", goods.id) // 商品id
                        json2.put("qty", goods.realQty.toString()) // 赠送数量
                        json2.put("preNo", goods.parentItemNo) // 所属单品
                        json2.put("promotionSheetNo", goods.promotionSheetNo) // 商品对应活动编号
                        json2.put("itemType", "2")
                        json2.put("parentItemQty", goods.parentItemQty)
                        json2.put("isGift", "1")
                        json2.put("price", "0")
                        array.put(json2)

                    } else if ((goods.type == "4") || (goods.type == "5")) {
                        // 货到付款时未开启满赠则不提交赠品
                        val payWay = payWay
                        // Threshold gifts are left out when payWay is 6 or 16 unless codPayMzFlag
                        // is "1"; for every other payWay they are always sent.
                        if (AppState.commonSetting.codPayMzFlag=="1"
                            ||(payWay!=6&&payWay != 16)){
                        json2.put("isGift", "1") // 赠品
                        json2.put("itemType","2")
                        json2.put("qty", goods.realQty.toString())
                        json2.put("groupNo",goods.groupNo)//赠品组号
                        json2.put("price", "0")
                        json2.put("reachVal",goods.reachVal.toString())
                        json2.put("id",goods.id)
                        json2.put("giftType",goods.giftType)
                        // Sheets prefixed "SZ" go under their own key, szPromotionSheetNo; all
                        // others go under promotionSheetNo.
                        if(goods.promotionSheetNo.startsWith("SZ")){
                            json2.put("szPromotionSheetNo",goods.promotionSheetNo)
                        }else{
                            json2.put("promotionSheetNo",goods.promotionSheetNo)
                        }

                        array.put(json2)// 存入指定的json数组中
                        }
                        }
                }
                return array.toString()
        }

    // 获取兑换商品的json字符串
    val exchangeJson: String
        get() {
                // Reads the presenter's exchange list directly rather than payGoods, so it does
                // not depend on refreshGoodsList having run.
                val array = JSONArray()
                for (goods in presenter.exchangeGoods) {
                    val subject = JSONObject()
                    subject.put("itemNo", goods.itemNo) // 商品编号
                    subject.put("qty", goods.exchangeCount.toString()) // 兑换数量
                    subject.put("price", goods.price.toString()) // 商品单价
                    subject.put("batchNo", goods.batchNo) // 商品批次编号
                    subject.put("flowNo", goods.flowNo) // 流水号
                    subject.put("memo", goods.memo)
                    array.put(subject)
                }
                // An empty list yields "" rather than "[]" because the value is put into the order
                // parameters as it is.
                return if (array.length() == 0) "" else array.toString() // 不能为null
        }

    // 获取所有商品的编号字符串
    val itemNosString: String
        get() {
            // Joins item numbers with commas. For an item number starting with "Z", the child
            // items of the matching PromotionCache.bdGoods entry come first, each followed by a
            // comma. For example, payGoods [Z01 with children A and B, C] gives "A,B,Z01,C". When
            // no cached entry matches, only the item's own number is written.
            val sbItemNo = StringBuffer()
            payGoods.forEachIndexed { i, v ->
                if (v.itemNo.startsWith("Z")) {
                  val zgoods = PromotionCache.bdGoods.find {
                      it.itemNo==v.itemNo
                  }

                    zgoods?.childGoodsList?.forEach {
                        sbItemNo.append(it.itemNo+",")
                    }
                }
                sbItemNo.append(v.itemNo)
                if (i < payGoods.size - 1) {
                    sbItemNo.append(",")
                }
            }
            return sbItemNo.toString()
        }

    // 获取满减商品的json字符串
    val mjJson: String
        get() {
                // Only promotion goods whose sheet number contains "MJ" take part; with none, the
                // result is "". When payWay is 6 or 16 and codPayMjFlag is not "1", the array
                // stays empty and "[]" is returned. Because that string is not empty, submitOrder
                // still sends it as mjData.
                val mjGoods = presenter.promotionGoods.filter {
                    it.promotionSheetNo.contains("MJ")
                }
                if(CollectionUtils.isEmptyList(mjGoods)){
                    return ""
                }
                val array = JSONArray()
                // 货到付款时未开启满减则提交空数组
                val payWay = payWay
                if (AppState.commonSetting.codPayMjFlag=="1"
                    ||(payWay!=6&&payWay != 16)){
                    // 余额支付、货到付款时只提交不限线上支付的满减
                when(payWay){
                    // For wallet-only (1) and the two cash-on-delivery ways (6, 16), goods with
                    // onlinePayFlag "1" are skipped. Every other payWay sends all the filtered
                    // goods.
                    1,6,16->{
                        for (goods in mjGoods) {
                            if (goods.onlinePayFlag != "1") {
                                val subject = JSONObject()
                                subject.put("sheetNo", goods.promotionSheetNo) // 促销单号
                                subject.put("promotionId", goods.promotionId) // 促销id
                                subject.put("mjAmt", goods.bonousAmt.toString()) // 优惠金额
                                subject.put("mjReachVal", goods.reachVal.toString())
                                subject.put("orderAmt", goods.orderAmt.toString())
                                subject.put("promotionItemNo", goods.promotionItemNo)
                                array.put(subject)
                            }
                        }
                    }
                    else->{
                        for (goods in mjGoods) {
                            val subject = JSONObject()
                            subject.put("sheetNo", goods.promotionSheetNo) // 促销单号
                            subject.put("promotionId", goods.promotionId) // 促销id
                            subject.put("mjAmt", goods.bonousAmt.toString()) // 优惠金额
                            subject.put("mjReachVal", goods.reachVal.toString())
                            subject.put("orderAmt", goods.orderAmt.toString())
                            subject.put("promotionItemNo", goods.promotionItemNo)
                            array.put(subject)
                        }
                    }
                }
            }
            return array.toString()
        }

    // 获取满赠商品的json字符串
    val mqJson: String
        get() {
                // 货到付款时未开启满减则不提交
                if (AppState.commonSetting.codPayMjFlag=="1"
                    ||(payWay!=6&&payWay != 16)){
                // Filters on "MQ" in the sheet number and returns "" when none match, so
                // submitOrder omits mqData entirely.
                val mqGoods = presenter.promotionGoods.filter {
                    it.promotionSheetNo.contains("MQ")
                }
                if(CollectionUtils.isEmptyList(mqGoods)){
                    return ""
                }
                val array = JSONArray()
                for (goods in mqGoods) {
                    val subject = JSONObject()
                    subject.put("sheetNo", goods.promotionSheetNo) // 促销单号
                    subject.put("promotionId", goods.promotionId) // 促销id
                    subject.put("mjAmt", goods.bonousAmt.toString()) // 优惠金额
                    subject.put("orderQty", goods.orderQty.toString())
                    subject.put("promotionItemNo", goods.promotionItemNo)
                    array.put(subject)
                }
                return array.toString()
            }else{
                    // With cash on delivery (6 or 16) and codPayMjFlag not "1", the gift-threshold
                    // data is dropped as well.
                    return ""}
        }

    // 点击结算按钮后对应的方法
    fun submitOrder(bt_mjmqAmt: Double, poundage: Double) {
        // Touch handling is switched on here and only switched off again in onPayResult, so the
        // screen stays in that state until the presenter reports a result. showError is used to
        // show the loading text.
        setTouchConsumed(true)
        showError("正在下单...")
        var o = 0.0
        // Starts from the shared common parameters and adds the order fields; the three JSON
        // getters are evaluated now, so they reflect payGoods and payWay at the moment of
        // submission.
        val params = ApiUrls.instance.commonParams
        params["dbranchNo"] = AppState.admin.dbBranchNo // 配送中心编号
        params["deliveryType"] = deliveryType.toString() // 配送类型 0送货上门 1自提 3物流配送
        params["transportFee"] = deliveryFee.toString() // 配送费用
        params["stockType"] = stockType
        params["transNo"] = if(stockType =="2") "ZC" else "YH"
        params["supcustNo"] = sourceNo
        params["memo"] = StringUtil.instance.removeWhitespace(et_memo.text.toString()) // 订单备注
        params["shouldPayAmt"] = NumberUtils.instance.formatDouble(goodsAmt) // 订单应收额（优惠前）
        params["realPayAmt"] = NumberUtils.instance.formatDouble(bt_mjmqAmt) //订单实收额（优惠后）
        params["itemNos"] = itemNosString //商品编号序列
        params["data"] = goodsJson //JSONArray字符串
        params["orderMeetingData"] = exchangeJson //兑换商品json字符串
        // A null receipt, including the blank-id case in onActivityResult, sends ticketType "1";
        // otherwise no ticketType key is added.
        if (receipt == null) params["ticketType"] = "1" // 不开发票
        if("0"==couldReplenishment){
            params["isReplenishment"] = "1"
            params["replenishSheet"] = replenishSheet
        }

        if (poundage > 0) params["poundage"] = poundage.toString() // 手续费
        val mjJson = mjJson // 满减商品json字符串
        if (mjJson.isNotEmpty()) params["mjData"] = mjJson
        val mqJson = mqJson // 满赠商品json字符串
        if (mqJson.isNotEmpty()) params["mqData"] = mqJson
        // Coupon fields are sent unless the payment is cash on delivery (6 or 16) and autoCoupons
        // is not "1". With no selected coupon, each field is an empty string.
        if (AppState.commonSetting.autoCoupons == "1"
            ||(payWay!=6&&payWay != 16)){
        params["couponsNo"] = selectedCoupon?.couponsNo ?: "" // 优惠券码
        params["couponsAmt"] = selectedCoupon?.subAmt?.toString() ?: "" // 优惠券金额
        params["couponsId"] = selectedCoupon?.id ?: "" // 优惠券id
        }
        // Maps the screen's payWay to the request's payWay code: 1 gives "2" (wallet); 2, 3, 4 and
        // 5 give "1" (online with the onlinePayway codes shown); 6 gives "0" (cash on delivery);
        // and 12, 13 and 16 give "4" (wallet plus another method). In the combined cases, the
        // wallet part is presenter.payAmount and the rest is bt_mjmqAmt minus it. Any other payWay
        // adds no payment keys.
        when (payWay) {
            12->{
                params["payWay"] = "4"//钱包+微信支付
                if (AppState.commonSetting.wxPayWay == "1") {//是否为微信app支付
                    params["onlinePayway"] = "FB"
                } else {
                    params["onlinePayway"] = "WX"
                }
                params["onlinePayAmtString"] = NumberUtils.instance.formatDouble(bt_mjmqAmt - presenter.payAmount)//实际线上支付金额
                params["czPayAmtString"] = presenter.payAmount.toString()//钱包支付金额
            }
            13->{//钱包+支付宝支付
                params["payWay"] = "4"
                params["onlinePayway"] = "ZFB"
                params["onlinePayAmtString"] = NumberUtils.instance.formatDouble(bt_mjmqAmt - presenter.payAmount)//实际线上支付金额
                params["czPayAmtString"] = presenter.payAmount.toString()
            }
            16->{//钱包+货到付款
                params["payWay"] = "4"
                params["codPayAmtString"] =  NumberUtils.instance.formatDouble(bt_mjmqAmt - presenter.payAmount)//实际使用货到付款金额
                params["czPayAmtString"] = presenter.payAmount.toString()//钱包余额支付
            }
            1->{
                params["payWay"] = "2"//钱包余额支付
                params["czPayAmtString"] = bt_mjmqAmt.toString()// 钱包支付金额
            }
            2->{
                params["payWay"]="1"//纯线上支付
                params["onlinePayAmtString"] = bt_mjmqAmt.toString()//线上支付金额
                if (AppState.commonSetting.wxPayWay == "1") {
                    // 微信app支付
                    params["onlinePayway"] = "FB"
                } else {
                    params["onlinePayway"] = "WX"
                }
            }
            3->{//支付宝线上支付
                params["payWay"]="1"
                params["onlinePayway"] = "ZFB"
                params["onlinePayAmtString"] = bt_mjmqAmt.toString()
            }
            4->{
                params["payWay"]="1"
                params["onlinePayway"] = "YEE"
                params["onlinePayAmtString"] = bt_mjmqAmt.toString()
            }
            5->{
                params["payWay"]="1"
                params["onlinePayway"] = "CCB"
                params["onlinePayAmtString"] = bt_mjmqAmt.toString()
            }
            6->{//货到付款
                params["payWay"]="0"
                params["codPayAmtString"] =  bt_mjmqAmt.toString()
            }

        }
        // o is the amount handed to submitPay. Single methods use the full total plus poundage and
        // delivery fee; combined methods subtract the wallet part first. For example, payWay 12
        // with bt_mjmqAmt 100, payAmount 30, poundage 1 and deliveryFee 5 gives 76. An unlisted
        // payWay leaves o at 0.0.
        when(payWay){
            1, 2, 3, 4, 5, 6-> {
                o = NumberUtils.instance.toScaledDouble(bt_mjmqAmt + poundage+deliveryFee)
            }
            12, 13, 16-> {
                o = NumberUtils.instance.toScaledDouble(bt_mjmqAmt - presenter.payAmount + poundage+deliveryFee) }
        }
        presenter.submitPay(params, o)
        // Records the submission as a MobclickAgent analytics event, carrying the same parameter
        // map as the order.
        MobclickAgent.onEvent(activity, "saveOrder", params)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns no data and leaves the current receipt untouched.
        if (data == null) return
        if (requestCode == firstValue) { // 选择发票
            receipt = data.getSerializableExtra("receipt") as Receipt
            // A receipt with a blank id means "no invoice", so it is dropped to null. submitOrder
            // relies on that null to send ticketType "1".
            if (StringUtil.instance.isBlank(receipt!!.id)) { // 不开发票
                receipt = null
                tv_receipt.text = "不开发票"
                return
            }
            tv_receipt.text = receipt!!.taxpayer
        }
    }

    // 更新优惠金额显示
    @SuppressLint("SetTextI18n")
    fun updateCouponAmount() {
        // The coupon and the promotion discounts are shown together. For example, subAmt 10 with
        // discountAmt 5 shows "¥15" in formatDouble's format; without a coupon, only discountAmt
        // is shown.
        if (selectedCoupon != null) { // 选中优惠券
            tv_yhAmt.text = "¥" + NumberUtils.instance.formatDouble(selectedCoupon!!.subAmt + discountAmt)
        } else {
            tv_yhAmt.text = "¥$discountAmt"
        }
    }

    // 刷新商品列表
    fun refreshGoodsList() {
        // 需要按顺序添加
        payGoods.clear()
        // Rebuilds the list in a fixed order: exchange goods, then gifts (presenter gifts plus the
        // gift lists of chosen gift-group entries), then cart goods that still have a quantity
        // left after exchange. The adapter and goodsJson both follow this order.
        giftGoods.clear()
        payGoods.addAll(presenter.exchangeGoods) // 兑换品
        giftGoods.addAll(presenter.giftGoods) // 优惠赠品（首赠 满赠）
        for(list in  presenter.szbfGroups){
            for(g in list){
                if(g.isChoose){
                    giftGoods.addAll(g.giftList)
                }
            }
        }
        payGoods.addAll(giftGoods)//加入各种赠品
        // Cart goods whose whole quantity is exchanged (realQty not above exchangeCount) are
        // covered by the exchange entries and are not repeated.
        payGoods.addAll(presenter.cartGoods.filter { it.realQty>it.exchangeCount })// 购物车商品
        // Only goods with a blank expireDate reach the adapter, while payGoods and goodsJson keep
        // the rest.
        adapter.v0(payGoods.filter { StringUtil.instance.isBlank(it.expireDate) }) // 只显示非效期商品

        updateAmounts()
    }

    // 重新计算并显示金额
    @SuppressLint("SetTextI18n")
    fun updateAmounts() {
        // Per-line amounts are rounded before summing. Each cart line contributes (realQty -
        // exchangeCount) × price, so 3 of 4 units exchanged at price 2.5 adds 2.5.
        var payGoodsAmt = 0.0// 支付商品金额
        payGoodsAmt = presenter.cartGoods.sumByDouble{
            NumberUtils.instance.toScaledDouble(NumberUtils.instance.multiplyDoubles(it.realQty-it.exchangeCount, it.price))
        }
        goodsAmt = NumberUtils.instance.toScaledDouble(payGoodsAmt)
        var payGoodsQty =  0.0 // 支付商品件数和
        payGoodsQty=presenter.cartGoods.sumByDouble{it.realQty-it.exchangeCount}

        var giftGoodsQty =  0.0  // 赠品件数和
        var giftGoodsAmt = 0.0 // 赠品价格总和
        giftGoodsQty = giftGoods.sumByDouble{it.realQty}
        var exchangeCount = 0.0 // 兑换品件数和
        var exchangeAmt = 0.0 // 兑换品价格总和
        exchangeCount =presenter.exchangeGoods.sumByDouble{it.exchangeCount}
        tv_payGoodsQty.text =  payGoodsQty.toInt().toString()  // 支付商品数量
        tv_payGoodsAmt.text = "¥$goodsAmt" // 支付商品总价格
        tv_giftGoodsQty.text = giftGoodsQty.toInt().toString() // 赠品数量
        // Gift and exchange totals are display-only; they do not feed goodsAmt or the payable
        // amount.
        giftGoodsAmt = giftGoods.sumByDouble{NumberUtils.instance.multiplyDoubles(it.realQty, it.price)}
        tv_giftGoodsAmt.text ="¥${NumberUtils.instance.formatDouble(giftGoodsAmt)}"
        tv_exchangeGoodsQty.text = exchangeCount.toInt().toString() // 兑换品数量
        exchangeAmt = presenter.exchangeGoods.sumByDouble{NumberUtils.instance.multiplyDoubles(it.exchangeCount, it.price)}
        tv_exchangeGoodsAmt.text = "¥${NumberUtils.instance.formatDouble(exchangeAmt)}" // 兑换品价格

        // 实际支付金额 = 支付商品总价 - 优惠金额 - 优惠券金额
       var payMoney = goodsAmt - discountAmt
        // The payable amount is goodsAmt minus the promotion discount and the coupon, and never
        // shows below zero. For example, goodsAmt 100, discount 10 and coupon 95 gives -5, which
        // is displayed as zero.
        payMoney = if (selectedCoupon != null)  payMoney -  selectedCoupon!!.subAmt  else payMoney
        tv_payMoney.text = NumberUtils.instance.formatDouble(if (payMoney < 0) 0.0 else payMoney)
        tv_goodsKind.text = payGoods.size.toString() // 商品种类数
        // The kind count covers every payGoods entry, including those hidden from the list; the
        // piece count adds cart, gift and exchanged quantities, each truncated to a whole number.
        tv_goodsCount.text = (payGoodsQty + giftGoodsQty+exchangeCount).toInt().toString() // 件数
        // 启用配送时更新配送信息
        if (PreferenceStore.getInstance().getBooleanOrDefault("useDelivery",AppEnvironment.isTestEnv())) {
            // Run last, because a proportional delivery fee depends on the goodsAmt and discount
            // just computed.
            updateDeliveryView()
        }

    }

    /**
     * Highlights the chosen option and sets deliveryFee, which submitOrder sends as transportFee
     * and adds to the paid amount. For door delivery (0) or logistics (3), a fee applies only when
     * transportFeeChoice contains "1" or "2" respectively and transportFeeType is not "0". Type
     * "1" uses admin.transportFee as a flat amount; any other type multiplies it by the net
     * amount. Pick-up (1) always has no fee.
     */
    @SuppressLint("SetTextI18n")
    fun updateDeliveryView() {
        tv_delivery.setTextColor(if (deliveryType == 0) selectedColor else normalColor)
        tv_selfRaising.setTextColor(if (deliveryType == 1) selectedColor else normalColor)
        tv_logistics.setTextColor(if (deliveryType == 3) selectedColor else normalColor)
        ll_delivery.setBackgroundResource(if (deliveryType == 0) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        ll_selfRaising.setBackgroundResource(if (deliveryType == 1) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        ll_logistics.setBackgroundResource(if (deliveryType == 3) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        var transportFeeChoice =  AppState.commonSetting.transportFeeChoice
        var transportFeeType =  AppState.commonSetting.transportFeeType
        if (deliveryType == 0||deliveryType == 3) {
            if (transportFeeChoice.contains(if(deliveryType==0)"1" else "2")&&"0"!=transportFeeType) {
                ll_deliveryDetail.visibility = View.VISIBLE
                tv_deliveryType.text = "配送费"
                val transportFee= AppState.admin.transportFee
                if("1"==transportFeeType){
                    deliveryFee = transportFee
                }else{
                    // Example of the proportional fee: transportFee 0.05, goodsAmt 200, discount
                    // 20 and coupon 10 gives 0.05 × 170 = 8.5.
                    var subAmt = if (selectedCoupon!=null) selectedCoupon!!.subAmt else 0.00
                    deliveryFee = NumberUtils.instance.toScaledDouble(NumberUtils.instance.multiplyDoubles(transportFee,goodsAmt-discountAmt-subAmt))
                }
                tv_deliveryDetail.text = "¥${deliveryFee}"
            } else {
                deliveryFee = 0.00
                ll_deliveryDetail.visibility = View.GONE
            }
        } else if (deliveryType == 1) {
            deliveryFee = 0.00
            ll_deliveryDetail.visibility = View.VISIBLE
            tv_deliveryType.text = "选择自提时间"
            tv_deliveryDetail.text = deliveryTime
            }
    }

    /**
     * Errors are shown through the loading indicator with their text; submitOrder uses this path
     * to show its "placing order" message.
     */
    override fun showError(text:String) {
        showLoading(text)
    }

    /**
     * The argument-less variant only dismisses the indicator; onPayResult calls it to clear the
     * message shown during submission.
     */
    override fun showLoading() {
       dismissLoading()
    }

    // 数据加载完成后刷新界面
    @SuppressLint("SetTextI18n")
    override fun hideLoading() {
        // Called once the presenter's lists are ready, and may run again. A coupon already chosen
        // is kept; otherwise the first coupon in the presenter list is checked and selected, or
        // the coupon row is hidden when there are none.
        ll_loading.visibility = View.GONE
        // 判断有无兑换商品
        if (CollectionUtils.isEmptyList(presenter.couponGoods))
            ll_exchange.visibility = View.GONE
        //判断有无优惠券
        if (selectedCoupon==null){
        if (CollectionUtils.isEmptyList(presenter.coupons)){
            selectedCoupon = null
            ll_coupon.visibility = View.GONE
        }else{
            selectedCoupon = presenter.coupons.first()
            selectedCoupon!!.isChecked = true
            tv_coupon.text = "满${selectedCoupon!!.limitAmt}元优惠${selectedCoupon!!.subAmt}元"
        }}
        // 判断有无满赠满减信息
        if (CollectionUtils.isEmptyList(presenter.promotionGoods)) {
            ll_mjmq.visibility = View.GONE
            discountAmt = 0.0
        } else {
            discountAmt = NumberUtils.instance.toScaledDouble(
                    presenter.promotionGoods.sumByDouble{it.bonousAmt}
            )
            tv_mjmq.text = "已减${discountAmt}元"
        }
        //判断有无礼包赠品
        if(CollectionUtils.isEmptyList(presenter.szbfGroups)){
            ll_bfsz.visibility = View.GONE
        }else{
            SZBFGiftPopop(activity, object : ActionCallback {
                override fun onTriggered() {
                    refreshGoodsList()
                }
            }).showGiftPopup(presenter.szbfGroups,true)
        }
        //更新优惠金额
        updateCouponAmount()
        // 更新UI
        refreshGoodsList()
    }

    /**
     * Clears the promotion-derived lists before fetching again, so results are not appended to
     * stale entries. The "useNewCart" flag, which defaults to AppEnvironment.isProductionEnv(),
     * takes priority over the stockType split.
     */
    override fun onRetry() {
        presenter.promotionGoods.clear()
        presenter.giftGoods.clear()
        presenter.szbfGroups.clear()
        if(PreferenceStore.getInstance().getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())){
            presenter.fetchPromotionsByType(stockType,sourceNo)
        }else if("2"==stockType){
        presenter.fetchSourcePromotions(sourceNo)
        }else{
        presenter.fetchPromotions(stockType)
        }
    }

    /**
     * Releases the touch state set in submitOrder. Type 1 is success: updated goods are removed,
     * this screen closes and a result screen opens with payWay, sheet number and amount. Type 2
     * shows the message and, once confirmed, posts "refresh_cart" on EventBus before closing. Type
     * 3 only shows the message.
     */
    override fun onPayResult(type: Int, payAmt: Double, data: String) {
        setTouchConsumed(false)
        showLoading()
        when (type) {
            1 -> {
                presenter.removeUpdatedGoods()
                finish()
                val paySuccessBundle = Bundle()
                paySuccessBundle.putInt("payWay", payWay)
                paySuccessBundle.putString("sheetNo", data)
                paySuccessBundle.putDouble("payAmt", payAmt)
                // The result screen depends on the app-pay settings. Any combination other than
                // WeChat app pay (2 or 12 with wxPayWay "1") or Alipay app pay (3 or 13 with
                // zfbPayWay "1") opens WXPayEntryActivity; those two open WXEntryActivity.
                val isWxApp = (payWay == 2||payWay==12) && (AppState.commonSetting.wxPayWay == "1") //是否微信app支付
                val isAliPayOrApp = (payWay == 3||payWay==13) && (AppState.commonSetting.zfbPayWay == "1") //是否支付宝app支付

                if (!isWxApp && !isAliPayOrApp) {
                    openActivity(WXPayEntryActivity::class.java, paySuccessBundle)
                } else {
                    openActivity(WXEntryActivity::class.java, paySuccessBundle)
                }
            }
            2 -> ConfirmDialog(activity,(object : IndexCallback{
                override fun onIndexChosen(index: Int) {
                    EventBus.getDefault().post("refresh_cart")
                    finish()
                }
            })).showSimple(data, "返回购物车")

            3 -> ConfirmDialog(activity).showSimple(data, "确定")
        }
    }

    override fun createPresenter() = PayPresenter(this)

    /**
     * Each delivery option only changes deliveryType and redraws; the fee is recomputed inside
     * updateDeliveryView, not at submit time.
     */
    fun initListeners() {
        iv_back.setOnClickListener { finish() }
        ll_delivery.setOnClickListener { view -> //选择配送方式
            deliveryType = 0
            updateDeliveryView()
        }
        ll_selfRaising.setOnClickListener { view -> //选择自提
            deliveryType = 1
            updateDeliveryView()
        }
        ll_logistics.setOnClickListener { view -> //选择物流配送
            deliveryType = 3
            updateDeliveryView()
        }
        ll_deliveryDetail.setOnClickListener {//选择自提时间
            // The detail row opens the time picker only for pick-up. Its callback writes the
            // chosen date, in DateUtils' minute pattern, into deliveryTime and the label. The
            // range passed is from now to one month ahead.
            if (deliveryType == 1) { // 只有自提才有选择时间
                val selectedDate = Calendar.getInstance()
                selectedDate.add(Calendar.MONTH,1)
                var timePicker: d.c.a.g.a? = null
                try {
                    timePicker = d.c.a.g.a(activity, { date, v ->
                        val format = SimpleDateFormat(DateUtils.instance.minutePattern)
                        deliveryTime = format.format(date)
                        tv_deliveryDetail.text = deliveryTime
                    })
                    timePicker.n(booleanArrayOf(true, true, true, true, true, false)) //显示年月日时分
                    timePicker.e("取消") //取消按钮文字
                    timePicker.k("确定") //确认按钮文字
                    timePicker.j(selectedColor)
                    timePicker.d(normalColor)
                    timePicker.m("请选择提货时间") //标题
                    timePicker.h(false)
                    timePicker.c(false)
                    timePicker.l(Color.BLACK)
                    timePicker.i(Calendar.getInstance(), selectedDate) //起始终止时间设定
                    timePicker.g( "年", "月", "日", "时", "分", "秒") //年月日时分秒的单位
                    timePicker.b(false)
                    timePicker.a().t()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        ll_receipt.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)//选择
            // The current receipt id, or "" when none is chosen, is passed so the picker can mark
            // it; the result comes back in onActivityResult under the same firstValue request
            // code.
            var id = ""
            if (receipt != null) {
                id = receipt!!.id
            }
            bundle.putString("selectId", id)
            openActivityForResult(ReceiptAct::class.java, firstValue, bundle)
        }
        ll_exchange.setOnClickListener {
          // The popup edits the presenter's exchange list; on confirm, the presenter re-matches
          // the exchange goods.
          ExchangePopup(activity,object :ActionCallback{
              override fun onTriggered() {
                  presenter.matchExchangeGoods()
              }
          }).showExchangeDialog(presenter.couponGoods,presenter.exchangeGoods)
        }
        ll_bfsz.setOnClickListener{//选择礼包
            SZBFGiftPopop(activity, object : ActionCallback {
                override fun onTriggered() {
                    refreshGoodsList()
                }
            }).showGiftPopup(presenter.szbfGroups,false)
        }
        ll_coupon.setOnClickListener{//优惠券选择
            CouponPopup(activity,object :ActionCallback{
                @SuppressLint("SetTextI18n")
                override fun onTriggered() {
                    // The coupon popup marks its choice through isChecked on the presenter's
                    // coupons, so the selection is read back by that flag before the totals and
                    // delivery fee are redrawn.
                    selectedCoupon = presenter.coupons.find { it.isChecked }
                    tv_coupon.text = "满${selectedCoupon!!.limitAmt}元优惠${selectedCoupon!!.subAmt}元"
                    updateCouponAmount()
                    updateAmounts()
                }
            }).showCouponPopup(presenter.coupons)
        }
        ll_mjmq.setOnClickListener{
            MJDetailPopup(activity).showMjDetailPopup(presenter.promotionGoods)
        }
        tv_settlement.setOnClickListener { //结算
            // Opens the payment popup with this screen; the order is then placed through
            // submitOrder.
            PayPopup(this).show()
        }
    }

    fun initRecyclerView() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
        // The adapter starts empty and is filled by refreshGoodsList once data arrives.
        adapter = GoodsAdapter(this, R.layout.item_pay_goods, ArrayList())
        rcv_goods.adapter = adapter
    }

    /**
     * Holds the screen so it can reach its activity for colours; rows are bound in K and memo
     * edits go through the nested listeners.
     */
    class GoodsAdapter(private val act: PayAct, layoutId: Int, data: MutableList<Goods>) : b<Goods, BaseViewHolder>(layoutId, data) {
        /**
         * Sets a corner label per goods type. Gift types "1", "4" and "5" show price and amount as
         * 0.0. Exchange goods ("3") are priced by exchangeCount, combination goods ("2") by
         * realQty, and any other type by realQty - exchangeCount with no label.
         */
        override fun K(holder: BaseViewHolder, item: Goods) { // 设置不同商品类型右上角标签
            when (item.type) {
                "1"->{
                    holder.setGone(R.id.tv_imgTopRight,false)
                    holder.setText(R.id.tv_imgTopRight,"买赠")
                    holder.setText(R.id.tv_price,"0.0")
                    holder.setText(R.id.tv_amt,"0.0")
                }
                "2"->{
                    holder.setGone(R.id.tv_imgTopRight,false)
                    holder.setText(R.id.tv_imgTopRight,"组合")
                    holder.setText(R.id.tv_price, item.price.toString())
                    holder.setText(R.id.tv_amt, NumberUtils.instance.formatDouble(NumberUtils.instance.multiplyDoubles(item.realQty, item.price)))
                }
                "3"->{
                    holder.setGone(R.id.tv_imgTopRight,false)
                    holder.setText(R.id.tv_imgTopRight,"兑换")
                    holder.setText(R.id.tv_price, item.price.toString())
                    holder.setText(R.id.tv_amt, NumberUtils.instance.formatDouble(NumberUtils.instance.multiplyDoubles(item.exchangeCount, item.price)))
                }
                "4"->{
                    holder.setGone(R.id.tv_imgTopRight,false)
                    holder.setText(R.id.tv_imgTopRight,"首赠")
                    holder.setText(R.id.tv_price,"0.0")
                    holder.setText(R.id.tv_amt,"0.0")
                }
                "5"->{
                    holder.setGone(R.id.tv_imgTopRight,false)
                    holder.setText(R.id.tv_imgTopRight,"满赠")
                    holder.setText(R.id.tv_price,"0.0")
                    holder.setText(R.id.tv_amt,"0.0")
                }
                else->{
                    holder.setGone(R.id.tv_imgTopRight,true)
                    holder.setText(R.id.tv_price, item.price.toString())
                    holder.setText(R.id.tv_amt, NumberUtils.instance.formatDouble(NumberUtils.instance.multiplyDoubles(item.realQty-item.exchangeCount, item.price)))
                }
            }
            // Quantities show decimals only when measureFlag is "1"; otherwise they are truncated
            // to whole numbers. For example, 2.5 shows as "2".
            if ("3" == item.type) { // 3：兑换商品
                val isMeasureFlag = "1" == item.measureFlag
                holder.setText(R.id.tv_qty, if(isMeasureFlag) item.exchangeCount.toString() else item.exchangeCount.toInt().toString())
            }else{
                val qtyTxt = if ("1"==item.measureFlag)
                    NumberUtils.instance.formatDouble(item.realQty - item.exchangeCount)
                else (item.realQty - item.exchangeCount).toInt().toString()
                holder.setText(R.id.tv_qty, qtyTxt)
            }
            holder.setText(R.id.tv_itemName, item.itemName)
            holder.setText(R.id.tv_itemNo, item.itemNo)
            holder.setText(R.id.tv_unit, if (StringUtil.instance.isBlank(item.unit)) "" else "/" + item.unit)
            // 设置赠品提示
            if ("0" == item.giftType) {
                holder.setText(R.id.tv_itemSize,"(确认收货后获得)")
                holder.setTextColor(R.id.tv_itemSize, ContextCompat.getColor(act.activity, R.color.orange_f65900))
            } else {
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setTextColor(R.id.tv_itemSize, ContextCompat.getColor(act.activity, R.color.gray_6))
            }
            // 设置商品图片
            GoodsViewHelper.instance.loadGoodsPic(R(), holder.getView<ImageView>(R.id.iv_pic), item)
            // 设置退货标签
            GoodsViewHelper.instance.setEnReturnGoodsVisibility(holder.getView<TextView>(R.id.tv_enReturnGoods), item)
            // 设置违禁标签
            GoodsViewHelper.instance.setProhibitVisibility(holder.getView<TextView>(R.id.tv_isProhibit), item)
                // Assigning flags replaces every other paint flag, so anti-aliasing is switched
                // back on after the underline is set.
                holder.getView<TextView>(R.id.tv_memo).let{
                    //下划线
                    it.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                    it.paint.isAntiAlias = true
                    it.text = item.memo
                    // A new listener is attached on every bind, tied to the item of that row, so
                    // recycled views edit the right goods.
                    it.setOnClickListener(MemoClickListener(this,it,item))
                }
              }

        /**
         * 备注输入框
         */
        class MemoClickListener:View.OnClickListener{
            /**
             * Keeps the row's TextView and goods so the input result can update both.
             */
            val goods:Goods
            val textView:TextView
            private val adapter:GoodsAdapter
            constructor(adapter:GoodsAdapter,textView:TextView,goods:Goods){
                this.adapter = adapter
                this.textView = textView
                this.goods = goods
            }
            override fun onClick(v: View) {
                // Opens the input popup prefilled with the current memo.
                InputPopup(textView.context,MemoInputListener(this))
                    .show("请输入商品备注",0,goods.memo)
            }

        }
        /**
         * Receives the popup's text and writes it both to the row label and to goods.memo. The
         * stored memo is what goodsJson sends, after whitespace is removed, at the next submit.
         */
        class MemoInputListener:InputPopup.InputCallback{
            private val clickListener:MemoClickListener
            constructor(clickListener: MemoClickListener){
                this.clickListener = clickListener
            }

            override fun onInput(text: String, extra: Int) {
                clickListener.textView.text = text
                clickListener.goods.memo = text
            }

        }

    }
}
