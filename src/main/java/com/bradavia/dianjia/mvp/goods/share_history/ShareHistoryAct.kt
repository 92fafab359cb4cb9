/*
 * Shows saved scanned goods grouped into share records, read from LitePal and listed in a
 * RecyclerView. initData must set up the adapter before loadHistory, because loadHistory writes
 * into the lateinit adapter. Each group is keyed by the goods' itemId, which also serves as the
 * record's date in epoch milliseconds. A row can delete its group from the database, export it and
 * share the file, or open its detail screen. A "refresh_share_history" String sent on EventBus
 * reloads the whole list.
 */
package com.bradavia.dianjia.mvp.goods.share_history

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.bean.ShareHistory
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import app.util.CollectionUtils.Companion.isEmptyList
import app.util.DateUtils
import app.util.ExcelExporter
import app.util.ShareUtils
import app.widget.RecyclerViewHelper
import d.e.a.a.a.b
import kotlinx.android.synthetic.main.act_goods_share_history.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.litepal.LitePal

class ShareHistoryAct : BaseActivity() {

    /**
     * Assigned only in setupAdapter, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: b<ShareHistory, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.act_goods_share_history

    override fun initData(state: Bundle?) {
        tv_topTitle.text = "分享历史"

        // Paired with the unregister in onDestroy; while registered, onGetEventBus receives every
        // String posted on the default bus.
        EventBus.getDefault().register(this)

        setBackListener()
        setupAdapter()
        loadHistory()
    }

    fun setupAdapter() {
        RecyclerViewHelper.setBaseVertical(getActivity(), rcv_history)
        adapter = ShareHistoryAdapter(this, R.layout.item_goods_share_history, arrayListOf())
        rcv_history.adapter = adapter
    }

    fun loadHistory() {
        val list = LitePal.where("itemId != ?", "").find(ScanGoods::class.java)
        if (list.isEmptyList<ScanGoods>()) {
            adapter.v0(arrayListOf())
            adapter.t0(createEmptyView())
        } else {
            // Rows sharing an itemId form one ShareHistory; for example, itemIds [A, A, B] give
            // two records holding two goods and one goods.
            val map = list.groupBy({it.itemId}, {it})
            val historyList = arrayListOf<ShareHistory>()
            for (entry in map.entries) {
                historyList.add(ShareHistory().apply {
                    date = entry.key
                    goodsList.addAll(entry.value)
                })
            }

            // A list with one record is already in order, so sorting is skipped.
            if (historyList.size > 1)
                historyList.sortWith(DateComparator<ShareHistory>())

            adapter.v0(historyList)
        }
    }

    // Orders histories by date, newest first
    class DateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues((o2 as ShareHistory).date, (o1 as ShareHistory).date)
    }

    fun createEmptyView(content: String = "没有分享记录..."): View {
        return layoutInflater.inflate(R.layout.layout_empty, rcv_history, false).apply {
            findViewById<TextView>(R.id.tv_notData).text = content
        }
    }

    fun setBackListener() {
        iv_back.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onGetEventBus(event: String) {
        // Every other String event is ignored.
        if (event == "refresh_share_history")
            loadHistory()
    }

    class ShareHistoryAdapter(
        private val act: ShareHistoryAct,
        resId: Int,
        data: MutableList<ShareHistory>
    ) : b<ShareHistory, BaseViewHolder>(resId, data)
    {

        override fun K(holder: BaseViewHolder, item: ShareHistory) {
            // The date is the itemId string parsed as epoch milliseconds, so a non-numeric itemId
            // makes toLong throw NumberFormatException.
            holder.setText(
                R.id.tv_shareDate,
                DateUtils.instance.formatMillis(item.date.toLong(), DateUtils.instance.dateTimePattern)
            )
            holder.setText(R.id.tv_sku, item.goodsList.size.toString())

            // realQty values are summed as doubles and truncated for display, so 1.5 and 2.0 show
            // as "3".
            var qty = 0.0
            item.goodsList.forEach {
                qty += it.realQty
            }
            holder.setText(R.id.tv_qty, qty.toInt().toString())

            holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                ConfirmDialog(act.getActivity(), DeleteConfirmListener(item, holder)).showWithLeft(
                    "删除后不可恢复，确定删除？",
                    "再想想",
                    "立即删除",
                    1
                )
            }

            holder.getView<ImageView>(R.id.iv_share).setOnClickListener {
                // Exports only this record's goods, and the result is handed directly to the share
                // call.
                val excel = ExcelExporter.instance.exportGoods(
                    item.goodsList,
                    "自采清单"
                )
                ShareUtils.shareFile(act.getActivity(), excel)
            }

            holder.getView<TextView>(R.id.tv_detail).setOnClickListener {
                val bundle = Bundle()
                // The whole record, goods included, travels to the detail screen as a Serializable
                // extra.
                bundle.putSerializable("shareHistory", item)
                act.openActivity(ShareHistoryDetailAct::class.java, bundle)
            }
        }

        inner class DeleteConfirmListener(
            private val item: ShareHistory,
            private val holder: BaseViewHolder
        ) : IndexCallback
        {
            override fun onIndexChosen(index: Int) {
                // Any index other than 1 leaves both the database and the list unchanged.
                if (index == 1) {
                    // The record's date is the itemId its goods were grouped by, so this removes
                    // exactly the rows that made up the record.
                    LitePal.deleteAll(ScanGoods::class.java, "itemId = ?", item.date)

                    // adapterPosition is read when the user confirms, not when the row was bound,
                    // so it reflects rows removed since binding.
                    this@ShareHistoryAdapter.r0(holder.adapterPosition)

                    if (S().isEmptyList<ShareHistory>())
                        t0(act.createEmptyView())
                }
            }
        }
    }
}
