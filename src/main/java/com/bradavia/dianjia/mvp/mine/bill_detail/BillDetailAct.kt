/*
 * Shows one bill's header (number, date, time, amount, pay and receipt status) from the Bill
 * passed in the launching intent, then lists that bill's goods lines. initData fills the header
 * and builds the list adapter with a loading view in place. It then asks BillDetailPresenter to
 * load the details, and the presenter answers through showDetails. The empty and loading views are
 * inflated against rcv_bill without being attached.
 */
package com.bradavia.dianjia.mvp.mine.bill_detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.api.ApiUrls
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import app.bill.detail.BillDetailPresenter
import app.bill.detail.BillDetailView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Bill
import com.bradavia.dianjia.bean.BillDetail
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import d.e.a.a.a.b
import kotlinx.android.synthetic.main.act_mine_bill_detail.*

class BillDetailAct : BaseMvpActivity<BillDetailView, BillDetailPresenter>(), BillDetailView {


    // Null until initGoodsAdapter runs; showDetails dereferences it with !!, so the adapter must
    // exist before the presenter reports back.
    var adapter: b<BillDetail, BaseViewHolder>? = null

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "对账单详情"
        initClickListeners()
        // Throws if the intent has no "bundle" extra, or if its "bill" entry is missing or is not
        // a Bill.
        val bill = intent.getBundleExtra("bundle")!!.get("bill") as Bill
        tv_sheetNo.text = bill.sheetNo
        tv_date.text = DateUtils.extractDatePart(bill.workDate)
        tv_time.text = DateUtils.extractTimePart(bill.workDate)
        tv_sheetMoney.text = NumberUtils.formatMoney(bill.sheetAmt)
        var payStatusStr = ""
        var receiptStatusStr = ""
        // Codes other than "0", "1" and "2" leave the string empty, so tv_state may show only one
        // status, or just a space.
        when (bill.payStatus) {
            "0" -> {
                payStatusStr = "未支付"
            }
            "1" -> {
                payStatusStr = "已支付"
            }
            "2" -> {
                payStatusStr = "部分支付"
            }
        }
        when (bill.receiptStatus) {
            "0" -> {
                receiptStatusStr = "未收款"
            }
            "1" -> {
                receiptStatusStr = "已收款"
            }
            "2" -> {
                receiptStatusStr = "部分收款"
            }
        }

        // For example, payStatus "1" with receiptStatus "2" shows "已支付 部分收款".
        tv_state.text = "$payStatusStr $receiptStatusStr"
        // The adapter is built before loadDetails, so it is ready by the time showDetails is
        // called.
        initGoodsAdapter()
        presenter.loadDetails(bill)

    }

    // Shared by every empty view; its empty body means a tap on the view does nothing.
    object EmptyViewClickListener: View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }

    fun createEmptyView(tip: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(
            R.layout.layout_empty,
            rcv_bill,
            false
        )
        val tv_notData = emptyView.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text = tip
        emptyView.setOnClickListener(EmptyViewClickListener)
        return emptyView
    }

    // Shared by every loading view; taps do nothing.
    object LoadingViewClickListener: View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }
    fun createLoadingView(tip: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(
            R.layout.layout_loading,
            rcv_bill,
            false
        )
        val tv_loading = loadingView.findViewById<TextView>(R.id.tv_loading)
        tv_loading.text = tip
        loadingView.setOnClickListener(LoadingViewClickListener)
        return loadingView
    }

    fun initGoodsAdapter() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
        RecyclerViewHelper.setItemDecoration(rcv_goods, 7, 7, 0, 0)
        // The anonymous subclass binds one BillDetail into a row: it loads the picture with Glide,
        // then sets the name, sub number, item number, size and formatted price.
        adapter = object: b<BillDetail, BaseViewHolder>(R.layout.item_mine_sheet_goods, ArrayList<BillDetail>()){
            override fun K(holder: BaseViewHolder, item: BillDetail) {
                val imgNames = item.imgName
                // Only the first of several comma-separated image names is shown
                val tempImgName = if (imgNames.contains(",")) imgNames.split(",")[0] else imgNames
                // For example, itemNo "A01" with imgName "p1.jpg,p2.jpg" gives bdItemPicUrl +
                // "A01/p1.jpg".
                val url = ApiUrls.bdItemPicUrl + item.itemNo + "/" + tempImgName
                Glide.with(activity)
                    .load(url)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(holder.getView(R.id.iv_pic)!!)
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_itemPrice, NumberUtils.formatMoney(item.validPrice))
            }
        }
        // Despite its name, this holds the loading view, which is given to the adapter before any
        // rows arrive.
        val emptyView = createLoadingView()
        adapter!!.t0(emptyView)
        rcv_goods.adapter = adapter
    }

    override fun createPresenter(): BillDetailPresenter {
        return BillDetailPresenter(this)
    }

    fun initClickListeners() {
        iv_back.setOnClickListener { finish() }
    }

    override fun showDetails(billDetailList: List<BillDetail>) {
        // On an empty result a fresh empty view replaces the loading view and no rows are passed;
        // otherwise the rows go to v0.
        if (CollectionUtils.isEmptyList(billDetailList)){
            adapter!!.t0(createEmptyView())
        }else{
            adapter!!.v0(billDetailList)
        }
    }

    override fun getLayoutId(): Int = R.layout.act_mine_bill_detail

}
