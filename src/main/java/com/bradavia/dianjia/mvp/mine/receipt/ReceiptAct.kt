/*
 * Lists the user's receipt entries (taxpayer and tax number) and lets the user add, edit and
 * delete them through ReceiptPresenter. The launching intent's "bundle" extra picks the mode: type
 * 1 shows selection marks and a bottom bar with confirm and cancel, and any other value only
 * browses. selectId holds the chosen entry's id. It is compared with each row while binding and
 * again on confirm, which returns the matching Receipt as the "receipt" extra. initData resolves
 * the tint colors and builds the adapter before asking the presenter to load, because showReceipts
 * dereferences the adapter.
 */
package com.bradavia.dianjia.mvp.mine.receipt

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.mvp.mine.receipt.ReceiptPresenter
import app.mvp.mine.receipt.ReceiptView
import app.util.CollectionUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Receipt
import com.bradavia.dianjia.dialog.ReceiptPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import d.f.a.a.c.s

@SuppressLint("NonConstantResourceId")
class ReceiptAct : BaseMvpActivity<ReceiptView, ReceiptPresenter>(), ReceiptView {

    /**
     * Read from the launching bundle; only 1 enables the selection marks and the confirm/cancel
     * bar.
     */
    var type = 0//0：查看模式 1：选择模式
    /**
     * Id of the chosen receipt, taken from the bundle and changed by row taps. It drives both the
     * check marks and the result of confirm.
     */
    var selectId = ""
    var adapter: d.e.a.a.a.b<Receipt, BaseViewHolder>? = null
    /**
     * Resolved from theme attributes in initData; used to tint the checked and unchecked icons.
     */
    var themeColor = 0
    var grayColor = 0

    override fun createPresenter(): ReceiptPresenter = ReceiptPresenter(this)

    override fun getLayoutId(): Int = R.layout.act_mine_receipt

    override fun initData(bundle: Bundle?) {
        val typedValue = TypedValue()
        // With resolveRefs true, typedValue.resourceId names the color resource the attribute
        // points to, which ContextCompat turns into a color int.
        theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        themeColor = ContextCompat.getColor(activity, typedValue.resourceId)

        val grayValue = TypedValue()
        theme.resolveAttribute(R.attr.gray_bf, grayValue, true)
        grayColor = ContextCompat.getColor(activity, grayValue.resourceId)

        val bundleExtra = intent.getBundleExtra("bundle")
        // The "bundle" extra is required; the !! throws if the caller did not supply it.
        type = bundleExtra!!.getInt("type", 0)
        selectId = bundleExtra.getString("selectId", "")
        if (type == 1) {
            findViewById<TextView>(R.id.tv_topTitle).text = "选择发票"
        } else {
            // In browse mode the bottom bar is hidden, so confirm and cancel cannot be reached.
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            findViewById<TextView>(R.id.tv_topTitle).text = "我的发票"
        }
        findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.add)
        findViewById<ImageView>(R.id.iv_topRight).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE
        // The adapter must exist before loadReceipts, since showReceipts uses adapter!!.
        initClickListeners()
        initRecyclerView()
        presenter.loadReceipts()
    }

    fun createEmptyView(): View {
        return createEmptyView("没有数据...")
    }

    fun createEmptyView(hint: String): View {
        // Inflated against the list for layout parameters but not attached (attachToRoot false);
        // the adapter receives it.
        val inflate =
            layoutInflater.inflate(R.layout.layout_empty, this.findViewById<RecyclerView>(R.id.rcv_receipt), false)
        val textView = inflate.findViewById<TextView>(R.id.tv_notData)
        textView.text = hint
        inflate.setOnClickListener(EmptyViewClickListener)
        return inflate
    }

    override fun hideLoadingView() {
        hideLoading()
    }

    override fun showLoadingView(text: String) {
        showLoading(text)
    }

    /**
     * The list always goes to the adapter. The placeholder from createEmptyView is passed as well
     * only when CollectionUtils reports the list empty.
     */
    override fun showReceipts(receiptList: List<Receipt>) {
        adapter!!.v0(receiptList)
        if (CollectionUtils.isEmptyList(receiptList)) {
            adapter!!.t0(createEmptyView())
        }
    }

    fun createLoadingView(): View {
        return createLoadingView("正在加载...")
    }

    fun createLoadingView(hint: String): View {
        val inflate =
            layoutInflater.inflate(R.layout.layout_loading, this.findViewById<RecyclerView>(R.id.rcv_receipt), false)
        val textView = inflate.findViewById<TextView>(R.id.tv_loading)
        textView.text = hint
        inflate.setOnClickListener(LoadingViewClickListener)
        return inflate
    }

    fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.rcv_receipt)
        RecyclerViewHelper.setBaseVertical(activity, recyclerView)

        RecyclerViewHelper.setItemDecoration(recyclerView, 2, 2, 0, 0)
        adapter = object :
            d.e.a.a.a.b<Receipt, BaseViewHolder>(R.layout.item_mine_receipt, ArrayList()) {
            @SuppressLint("ResourceAsColor")
            override fun K(holder: BaseViewHolder, item: Receipt) {
                holder.setText(R.id.tv_taxpayer, item.taxpayer)
                holder.setText(R.id.tv_taxNumber, item.taxNumber)
                if (type == 1) {
                    holder.setGone(R.id.iv_select, false)
                    item.select = item.id == selectId
                    if (item.select) {
                        holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                        holder.getView<ImageView>(R.id.iv_select).setColorFilter(themeColor)
                    } else {
                        holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                        holder.getView<ImageView>(R.id.iv_select).setColorFilter(grayColor)
                    }
                } else {
                    holder.setGone(R.id.iv_select, true)
                }

                // Opens the popup in mode 1, prefilled with this row. Blank taxpayer or tax number
                // shows a message and skips presenter.updateReceipt.
                holder.getView<ImageView>(R.id.iv_edit).setOnClickListener {
                    ReceiptPopup(activity, object : ReceiptPopup.ReceiptCallback {
                        override fun submit(mode: Int, taxpayer: String, taxNumber: String) {
                            if (StringUtil.isBlank(taxpayer) || StringUtil.isBlank(taxNumber)) {
                                s.h("单位和税务号不能为空")
                                return
                            }
                            presenter.updateReceipt(item, taxpayer, taxNumber)
                        }
                    }).showReceiptPopup(1, item.taxpayer, item.taxNumber)
                }
                // A tap on the already-selected row returns early. Other rows store their id in
                // selectId, and the marks follow it once rows are bound again.
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    if (item.select) {
                        return@setOnClickListener
                    }
                    selectId = item.id
                    j()
                }
                // Deletion goes straight to the presenter with no confirmation step.
                holder.getView<TextView>(R.id.tv_delete).setOnClickListener {
                    presenter.deleteReceipt(item)
                }
            }
        }
        // A loading placeholder is shown until the presenter delivers data.
        adapter!!.t0(createLoadingView())
        recyclerView.adapter = adapter
    }

    fun initClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            // Add flow: the popup opens in mode 0 and applies the same blank check before
            // presenter.addReceipt.
            ReceiptPopup(activity, object : ReceiptPopup.ReceiptCallback {
                override fun submit(mode: Int, taxpayer: String, taxNumber: String) {
                    if (StringUtil.isBlank(taxpayer) || StringUtil.isBlank(taxNumber)) {
                        s.h("单位和税务号不能为空")
                        return
                    }
                    presenter.addReceipt(taxpayer, taxNumber)
                }

            }).showReceiptPopup(0)
        }
        findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            // Cancel returns a freshly constructed Receipt with the same result code as confirm,
            // so the caller can tell the two apart only by the receipt's content.
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("receipt", Receipt())
            intent.putExtras(bundle)
            setResult(secondValue, intent)
            finish()
        }
        findViewById<Button>(R.id.bt_sure).setOnClickListener {
            // The chosen receipt is the first item whose id matches selectId. With none, a message
            // is shown and the screen stays open.
            val receipt: Receipt? = adapter!!.S().find { it.id == selectId }
            if (receipt == null) {
                s.g("请选择发票")
                return@setOnClickListener
            }

            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("receipt", receipt)
            intent.putExtras(bundle)
            setResult(secondValue, intent)
            finish()
        }
    }

    /**
     * Does nothing; attached to the loading placeholder.
     */
    object LoadingViewClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Does nothing; attached to the empty-list placeholder.
     */
    object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }
}
