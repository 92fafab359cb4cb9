/*
 * Sets up a screen for entering goods to return, in one of two modes chosen by sheetType from the
 * launching bundle: "0" shows a GoodsReturnAdapter list whose totals come from each entry's
 * childGoodsList, and any other value shows the inner GoodsAdapter list of single goods. Goods
 * come back one at a time from ReturnSearchAct through onActivityResult and are put at the top of
 * goodsList, which both adapters share. The GoodsAdapter click listeners edit the Goods objects in
 * that list in place and call updateTotals, so the submit checks and presenter.submitReturnOrder
 * see the edited counts, return types and dates. initData must run first, since it sets stockType
 * and sheetType for everything else.
 */
package com.bradavia.dianjia.mvp.mine.return_add

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiUrls
import app.goods.list.GoodsViewHelper
import app.mine.returns.adapter.GoodsReturnAdapter
import app.mine.returns.adapter.ReturnAddPresenter
import app.mine.returns.adapter.ReturnAddView
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.return_search.ReturnSearchAct
import d.f.a.a.c.s
import org.greenrobot.eventbus.EventBus
import java.util.Date

//退货录入页面
class ReturnAddAct : BaseMvpActivity<ReturnAddView, ReturnAddPresenter>(), ReturnAddView {
    /**
     * Set once in initData from the bundle, defaulting to "0"; it picks the title prefix and is
     * passed on to the search screen and the submit call.
     */
    lateinit var stockType: String
    /**
     * "0" selects the sheet mode and anything else the single-goods mode; read again by the
     * recycler setup, the submit checks, updateTotals and onActivityResult.
     */
    lateinit var sheetType: String
    /**
     * Shared by whichever adapter is built, so adding or editing here is what the list shows after
     * a notify.
     */
    val goodsList = mutableListOf<Goods>()
    /**
     * Only built when sheetType is not "0"; touching it in sheet mode throws because it stays
     * uninitialized.
     */
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>
    /**
     * Only built when sheetType is "0"; the same lateinit rule applies the other way round.
     */
    lateinit var sheetAdapter: GoodsReturnAdapter
    /**
     * Both totals are reset and summed again from goodsList on every updateTotals call, never
     * adjusted incrementally.
     */
    var totalCount: Double = 0.0
    var totalMoney: Double = 0.0
    override fun getLayoutId() = R.layout.act_mine_return_add

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        // The launching intent must carry a "bundle" extra, or the !! throws a
        // NullPointerException before the screen is set up.
        var bundle: Bundle = intent.getBundleExtra("bundle")!!
        stockType = bundle.getString("stockType", "0")
        sheetType = bundle.getString("sheetType", "0")
        // The stock label also depends on ApiUrls.clientNo for "0" and "1"; an unknown stockType
        // gives an empty prefix.
        val secondTitle = when (stockType) {
            "0" ->
                if (ApiUrls.clientNo == 16) "统配" else "常温"

            "1" ->
                if (ApiUrls.clientNo == 16) "中转" else "冷藏"

            "2" -> "冷藏"
            "3" -> "生鲜"
            else -> ""
        }
        val suffixTitle = when (sheetType) {
            "0" -> "单据退货"
            "1" -> "商品退货"
            else -> ""
        }
        // Example: stockType "3" with sheetType "1" gives "生鲜商品退货"; unknown values for both leave
        // the title empty.
        findViewById<TextView>(R.id.tv_topTitle).text = secondTitle + suffixTitle
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_topRight).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.search)
        // Listeners and the recycler are set up before loadData so the views are ready for
        // whatever the presenter returns.
        bindListeners()
        initRecycler()
        presenter.loadData()
    }

    fun initRecycler() {
        // Sheet mode uses a plain LinearLayoutManager and GoodsReturnAdapter, while the other mode
        // uses the helper layout, item spacing and an empty view that opens the search.
        if (sheetType == "0") {
            findViewById<RecyclerView>(R.id.rcv_goods).layoutManager = LinearLayoutManager(getActivity())
            sheetAdapter = GoodsReturnAdapter(this, goodsList)
            findViewById<RecyclerView>(R.id.rcv_goods).adapter = sheetAdapter
            sheetAdapter.r0(true)
        } else {
            RecyclerViewHelper.setBaseVertical(getActivity(), findViewById(R.id.rcv_goods))
            RecyclerViewHelper.setItemDecoration(
                findViewById(R.id.rcv_goods),
                7,
                7,
                0,
                0
            )
            goodsAdapter = GoodsAdapter(R.layout.item_mine_return_goods, goodsList)
            goodsAdapter.setEmptyView(createEmptyView())
            findViewById<RecyclerView>(R.id.rcv_goods).adapter = goodsAdapter
            goodsAdapter.setEmptyView(createEmptyView())
        }
    }

    /**
     * 创建空布局视图
     */
    fun createEmptyView(emptyText: String = "点击添加商品..."): View {
        // Inflated against the RecyclerView for layout params but not attached, since the adapter
        // places the empty view itself.
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById(R.id.rcv_goods), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = emptyText
        // Tapping the empty view opens the same search as the top-right button, with the same
        // stockType and sheetType.
        emptyView.setOnClickListener {
            val bundle = Bundle().apply {
                putString("stockType", stockType)
                putString("sheetType", sheetType)
            }
            // firstValue is the request code that onActivityResult compares against.
            openActivityForResult(ReturnSearchAct::class.java, firstValue, bundle)
        }
        return emptyView
    }

    override fun createPresenter() = ReturnAddPresenter(this)
    override fun hideLoading() {
        hideLoadingDefault()
    }

    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        //搜索商品
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            val bundle = Bundle().apply {
                putString("stockType", stockType)
                putString("sheetType", sheetType)
            }
            openActivityForResult(ReturnSearchAct::class.java, firstValue, bundle)
        }
        // The when yields a message for the first failed check, or null once the remark popup has
        // been opened; only a non-null message is handed to s.g.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            when {
                // Check order matters: an empty list is reported before missing quantities, and
                // missing quantities before missing return types.
                CollectionUtils.isEmptyList(goodsList) -> {
                    "请录入退货商品"
                }

                //单据退货时以最后一张单据为准
                if (sheetType == "0") goodsList.lastOrNull()?.childGoodsList?.any { it2 -> it2.count > 0 } != true
                else !goodsList.any { it.count > 0 } -> {
                    "请录入退货数量"
                }

                // Entries with a count of zero or less need no return type; every entry with a
                // positive count must have a non-blank returnType.
                if (sheetType == "0") goodsList.lastOrNull()?.childGoodsList?.all { it2 -> it2.count <= 0 || !StringUtil.isBlank(it2.returnType) } != true
                else !goodsList.all { it.count <= 0 || !StringUtil.isBlank(it.returnType) } -> {
                    "还有商品没有录入退货类型， 请全部录入后再提交"
                }

                else -> {
                    InputPopup(getActivity(), object : InputPopup.InputCallback {
                        override fun onInput(text: String, index: Int) {
                            // The remark typed in the popup is sent along with the whole
                            // goodsList, so edits made in the rows are what gets submitted.
                            presenter.submitReturnOrder(sheetType, stockType, goodsList, text)
                        }
                    }).showWithLines("请输入退货备注", 0, "", 3)
                    null
                }
            }?.let { s.g(it) }
        }
    }

    /**
     * 重新计算合计
     */
    fun updateTotals() {
        // Example in the single-goods mode: counts 2 and 1.5 at prices 3.5 and 4.0 give totalCount
        // 3.5, shown as "3" because toInt truncates, and totalMoney 7.0 + 6.0 = 13.0.
        totalCount = 0.0
        totalMoney = 0.0
        goodsList.forEach {
            // Sheet mode sums the children of every entry using avgPrice, while the other mode
            // sums the entries themselves using price.
            if (sheetType == "0") { //单据退货
                it.childGoodsList.forEach {
                    totalCount += it.count
                    totalMoney += NumberUtils.multiplyDoubles(it.count, it.avgPrice)
                }
            } else { //商品退货
                totalCount += it.count
                totalMoney += NumberUtils.multiplyDoubles(it.count, it.price)
            }
        }
        findViewById<TextView>(R.id.tv_allCount).text = totalCount.toInt().toString()
        findViewById<TextView>(R.id.tv_allMoney).text = NumberUtils.formatDouble(totalMoney)
    }

    override fun showLoading(msg: String) {
        showLoadingDefault(msg)
    }

    override fun onSubmitSuccess() {
        // Other screens listening on the default EventBus for the "refresh_return" string can
        // reload after a submit, before this screen closes.
        EventBus.getDefault().post("refresh_return")
        s.f("退货单提交成功！")
        finish()
    }

    override fun onBackPressed() {
        // An empty list closes at once; otherwise the screen only closes when the dialog reports
        // index 1, and any other choice keeps the entered goods.
        if (CollectionUtils.isEmptyList(goodsList)) finish()
        else ConfirmDialog(getActivity(), object : IndexCallback {
            override fun onIndexChosen(index: Int) {
                if (index == 1) finish()
            }
        }).showWithLeft("您已添加商品，确定退出退货？", "再想想", "确定退出", 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes and null data are ignored.
        if (requestCode == firstValue) {
            val goods = data?.getSerializableExtra("goods") as Goods?
            goods?.let {
                // Duplicates are matched by itemNo; a repeat is rejected with a message and the
                // list stays unchanged.
                if (goodsList.any { it0 -> it0.itemNo == it.itemNo }) s.g("当前列表已存在此商品")
                else {
                    // Inserting at index 0 puts the newest goods at the top; only the adapter
                    // built for the current sheetType is notified.
                    goodsList.add(0, goods)
                    //刷新
                    if (sheetType == "0") sheetAdapter.notifyDataSetChanged()
                    else goodsAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Used only in the single-goods mode; each bind creates fresh listeners that capture the row's
     * Goods and views, so a recycled row never edits the goods it used to show.
     */
    inner class GoodsAdapter(layoutResId: Int, data: MutableList<Goods>?) :
        BaseQuickAdapter<Goods, BaseViewHolder>(layoutResId, data) {
        @SuppressLint("SetTextI18n")
        override fun convert(holder: BaseViewHolder, goods: Goods) {
            // picUrl is overwritten from imgName before the picture is loaded.
            goods.picUrl = goods.imgName
            GoodsViewHelper.loadGoodsPic(context, holder.getView(R.id.iv_pic), goods)
            holder.setText(R.id.tv_itemName, goods.itemName)
            holder.setText(R.id.tv_itemSubNo, goods.itemSubno)
            holder.setText(R.id.tv_itemNo, goods.itemNo)
            holder.setText(R.id.tv_itemSize, goods.itemSize)
            holder.setText(R.id.tv_itemPrice, "¥" + NumberUtils.formatDouble(goods.price))
            // This field shows maxSupplyQty, the same limit that the plus button and typed input
            // enforce.
            holder.setText(R.id.tv_returnCount, goods.maxSupplyQty.toInt().toString())
            GoodsViewHelper.setStockType(context, holder.getView(R.id.tv_stockType), goods)

            val moneyView = holder.getView<TextView>(R.id.tv_money)
            val countView = holder.getView<TextView>(R.id.tv_count)
            // Goods with measureFlag "1" show a decimal count such as "1.5"; others are truncated,
            // so 2.0 shows as "2".
            countView.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
            moneyView.text = "¥" + NumberUtils.formatDouble(NumberUtils.multiplyDoubles(goods.count, goods.price))

            holder.setText(R.id.tv_productionDate, goods.productionDate)
            holder.setText(R.id.tv_returnType, presenter.returnTypeName(goods.returnType))
            //退货类型选择
            holder.getView<TextView>(R.id.tv_returnType).setOnClickListener(ReturnTypeClickListener(holder, goods))
            //生产日期选择
            holder.getView<TextView>(R.id.tv_productionDate).setOnClickListener(ProductionDateClickListener(holder, goods))
            //减少退货数
            holder.getView<ImageView>(R.id.iv_minus).setOnClickListener(MinusClickListener(goods, countView, moneyView))
            //新增退货数
            holder.getView<ImageView>(R.id.iv_plus).setOnClickListener(PlusClickListener(goods, countView, moneyView))
            //退货数量
            holder.getView<TextView>(R.id.tv_count).setOnClickListener(CountClickListener(goods, countView, moneyView))
        }

        /**
         * 退货类型点击事件
         */
        inner class ReturnTypeClickListener(
            private val holder: BaseViewHolder,
            private val goods: Goods
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // The names keep the order of presenter.returnTypes, so the picked index maps back
                // to the matching keyId.
                val typeNames = presenter.returnTypes.map { it.keyCnValue }.toTypedArray()
                d.n.b.e_2.a(getActivity()).apply {
                    k(v)
                    a(typeNames, IntArray(0), ReturnTypePickListener()).L()
                }
            }

            inner class ReturnTypePickListener : d.n.b.h.f_2 {
                override fun a(index: Int, text: String?) {
                    holder.setText(R.id.tv_returnType, text)
                    // Only the keyId is stored on the goods; the visible text is set directly on
                    // the holder without a rebind.
                    goods.returnType = presenter.returnTypes[index].keyId
                }
            }
        }

        /**
         * 生产日期点击事件
         */
        inner class ProductionDateClickListener(
            private val holder: BaseViewHolder,
            private val goods: Goods
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                d.c.a.g.a(getActivity(), ProductionDatePickListener()).a().t()
            }

            inner class ProductionDatePickListener : d.c.a.i.e_2 {
                override fun a(date: Date, v: View?) {
                    // A date equal to the current time is accepted; anything later is rejected and
                    // the goods keep their previous date.
                    if (date.time <= System.currentTimeMillis()) {
                        val dp = DateUtils.formatDate(date, DateUtils.datePattern)
                        holder.setText(R.id.tv_productionDate, dp)
                        // Stored as a string in DateUtils.datePattern, the same form the row shows
                        // after a rebind.
                        goods.productionDate = dp
                    } else s.g("日期不能超过今天")
                }
            }
        }

        /**
         * 减少退货数点击事件
         */
        inner class MinusClickListener(
            private val goods: Goods,
            private val countView: TextView,
            private val moneyView: TextView
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // The count only decreases while it is above zero, and never below it.
                if (goods.count > 0) {
                    // Example: a count of 0.5 would become -0.5, so maxOf clamps it to 0.0.
                    goods.count = maxOf(goods.count - 1, 0.0)
                    countView.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                    moneyView.text = "¥" + NumberUtils.formatDouble(NumberUtils.multiplyDoubles(goods.count, goods.price))
                    // Totals are recomputed after each change so the footer matches the row text.
                    updateTotals()
                }
            }
        }

        /**
         * 新增退货数点击事件
         */
        inner class PlusClickListener(
            private val goods: Goods,
            private val countView: TextView,
            private val moneyView: TextView
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // Example: with maxSupplyQty 3, a count of 2 rises to 3 and the next tap is
                // refused; the step is always 1 even for decimal goods.
                if (goods.count.plus(1) > goods.maxSupplyQty) s.g("不能超过最大退货数量")
                else {
                    goods.count += 1
                    countView.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                    moneyView.text = "¥" + NumberUtils.formatDouble(NumberUtils.multiplyDoubles(goods.count, goods.price))
                    updateTotals()
                }
            }
        }

        /**
         * 退货数量点击事件
         */
        inner class CountClickListener(
            private val goods: Goods,
            private val countView: TextView,
            private val moneyView: TextView
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                val inputType = if (goods.measureFlag == "1") 2 else 1
                InputPopup(getActivity(), CountInputListener()).run {
                    show("请输入退货数量", inputType, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
                }
            }

            inner class CountInputListener : InputPopup.InputCallback {
                override fun onInput(text: String, index: Int) {
                    // Blank input means 0.0; text that is not a number leaves the count unchanged
                    // without any message.
                    val input = if (StringUtil.isBlank(text)) 0.0 else (text.toDoubleOrNull() ?: return)
                    // Input above maxSupplyQty is refused and the old count and text stay as they
                    // were.
                    if (input > goods.maxSupplyQty) s.g("不能超过最大退货数量")
                    else {
                        goods.count = input
                        countView.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                        moneyView.text = "¥" + NumberUtils.formatDouble(NumberUtils.multiplyDoubles(goods.count, goods.price))
                        updateTotals()
                    }
                }
            }
        }
    }
}
