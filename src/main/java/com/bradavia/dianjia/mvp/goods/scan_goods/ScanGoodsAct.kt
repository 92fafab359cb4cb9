/*
 * Shows a list of scanned goods saved for a chosen day, lets the user adjust or delete them, and
 * exports them to a spreadsheet that can be shared. initData builds a seven-day date list and asks
 * the presenter to load the selected day; results arrive through the ScanOrderView callbacks
 * showScanGoods and showUploadSuccess. presenter.scanGoods is the shared list that the summary,
 * delete and export all read, and selectDate scopes every LitePal query. Each quantity change or
 * delete is written straight to the database. A draggable scan button opens the scan-order screen
 * when it is tapped.
 */
package com.bradavia.dianjia.mvp.goods.scan_goods

import android.Manifest
import android.content.ContentValues
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.DateInfo
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.dialog.CheckDatePopup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.goods.share_history.ShareHistoryAct

import app.popup.ConfirmDialog
import app.scanorder.presenter.ScanOrderPresenter
import app.scanorder.presenter.ScanOrderView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.ExcelExporter
import app.util.NumberUtils
import app.util.ShareUtils
import app.widget.RecyclerViewHelper

import kotlinx.android.synthetic.main.act_goods_scan_goods.*

import org.litepal.LitePal

/**
 * 《自采商品》界面
 */
class ScanGoodsAct : BaseMvpActivity<ScanOrderView, ScanOrderPresenter>(), ScanOrderView {

    override fun getLayoutId(): Int
        = R.layout.act_goods_scan_goods

    /**
     * initListeners and initRecyclerView only register handlers and create the adapter, so
     * selectDate is assigned before any handler can read it.
     */
    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "自采商品"
        iv_topRight.setImageResource(R.mipmap.screen)
        tv_topRight.text = "今天"
        ll_topRight.visibility = View.VISIBLE
        iv_topRight.visibility = View.VISIBLE
        initListeners()
        initRecyclerView()

        // The list holds today plus the six previous days, seven entries in all, with today first.
        // For i = 1 the offset is 1 * 24 * 3600 * 1000 = 86,400,000 ms, one day back. The largest
        // offset, for i = 6, is 518,400,000 ms, which still fits in an Int.
        selectDate = DateUtils.instance.getDateInfo(System.currentTimeMillis())
        dateList.add(selectDate)
        for (i in 1..6) {
            val time = System.currentTimeMillis() - (i * 24 * 3600 * 1000)
            val dateInfo: DateInfo = DateUtils.instance.getDateInfo(time)
            dateList.add(dateInfo)
        }
        presenter.loadByDate(selectDate)
    }

    override fun hideLoading() {
        super.hideLoading()
    }

    /**
     * The bottom bar is hidden when the loaded list is empty. The summary is refreshed in both
     * cases, so it shows zeros for an empty day.
     */
    override fun showScanGoods(scanGoodsList: MutableList<ScanGoods>) {
        adapter.v0(scanGoodsList)
        if (CollectionUtils.isEmptyList(scanGoodsList)) {
            adapter.t0(createEmptyView())
            ll_bottom.visibility = View.GONE
        } else ll_bottom.visibility = View.VISIBLE

        refreshSummary()
    }

    override fun showLoading(text: String) {
        showLoadingDefault(text)
    }

    fun initListeners() {
        iv_back.setOnClickListener { finish() }
        tv_shareHistory.setOnClickListener { openActivityDefault(ShareHistoryAct::class.java) }
        ll_topRight.setOnClickListener {
            val builder = d.n.b.e_2.a(activity)
            builder.k(ll_topRight)
            builder.o(false)
            val popup: BasePopupView = CheckDatePopup(activity,
                selectDate,
                dateList,
                object : CheckDatePopup.CheckDateCallback {
                    // Picking a date replaces selectDate, shows its week text in the title and
                    // reloads. Later database updates and deletes then target the new date.
                    override fun onDateChecked(dateInfo: DateInfo) {
                        selectDate = dateInfo
                        tv_topRight.text = selectDate.week
                        presenter.loadByDate(selectDate)
                    }
                })
            builder.e(popup)
            popup.L()
        }
        tv_exportShare.setOnClickListener {
            // Export stops before the permission request when there is nothing to upload.
            if (CollectionUtils.isEmptyList(presenter.scanGoods)) {
                d.f.a.a.c.s.g("未找到自采购商品")
                return@setOnClickListener
            }

            // The upload runs only after both storage permissions are granted. A denial shows a
            // message and changes nothing.
            val permissionBuilder = PermissionX.init(activity).permissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissionBuilder.onExplainRequestReason(RationaleListener)
            permissionBuilder.onForwardToSettings(DeniedListener)
            permissionBuilder.request(object : RequestCallback {
                override fun onResult(
                    granted: Boolean, permissions: List<String>, deniedPermissions: List<String>
                ) {
                    if (granted) {
                        presenter.uploadScanGoods()
                    } else {
                        d.f.a.a.c.s.c("您拒绝了存储权限")
                    }
                }
            })
        }
        // Dragging moves the button inside rl_content. The parent size is captured on ACTION_DOWN
        // so that each move is clamped against the current bounds.
        ibtn_scan.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    parentHeight = rl_content.height
                    parentWidth = rl_content.width
                    downTime = System.currentTimeMillis()
                    lastX = event.rawX.toInt()
                    downX = lastX
                    lastY = event.rawY.toInt()
                    downY = lastY
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement is measured from the last event, not from the press point, so each
                    // step adds only the new delta to the current view edges.
                    val dx = event.rawX.toInt() - lastX
                    val dy = event.rawY.toInt() - lastY
                    left = v.left + dx
                    top = v.top + dy
                    right = v.right + dx
                    bottom = v.bottom + dy
                    // The edges are clamped while the view keeps its size. With parentWidth 1080,
                    // width 150 and right dragged to 1100, right becomes 1080 and left becomes
                    // 930.
                    if (left < 0) {
                        left = 0
                        right = left + v.width
                    }
                    if (right > parentWidth) {
                        right = parentWidth
                        left = right - v.width
                    }
                    if (top < 0) {
                        top = 0
                        bottom = top + v.height
                    }
                    if (bottom > parentHeight) {
                        bottom = parentHeight
                        top = bottom - v.height
                    }
                    v.layout(left, top, right, bottom)
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }
                MotionEvent.ACTION_UP -> {
                    // A short press without noticeable movement counts as a tap
                    if (System.currentTimeMillis() - downTime < 1000) {
                        // lastX and lastY hold the last ACTION_MOVE position, or the press point
                        // if the finger never moved. A tap therefore means less than 1000 ms and
                        // less than 5 px drift on each axis, and it replaces this screen with
                        // ScanOrderAct.
                        if (Math.abs(downX - lastX) < 5 && Math.abs(downY - lastY) < 5) {
                            openActivityDefault(ScanOrderAct::class.java)
                            finish()
                        }
                    }
                    // The dragged position is copied into margins so the next layout pass keeps
                    // the button where it was dropped, instead of undoing the earlier v.layout
                    // calls.
                    val lp = RelativeLayout.LayoutParams(v.width, v.height)
                    lp.setMargins(v.left, v.top, 0, 0)
                    v.layoutParams = lp
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            false
        }
    }

    override fun showUploadSuccess() {
        //将已上传的商品加上一个标记
        val values = ContentValues()
        // Only rows for the selected date whose itemId is empty are stamped with the current
        // millis. Rows already stamped no longer match the empty-itemId filter.
        values.put("itemId", System.currentTimeMillis().toString())
        LitePal.updateAll(
            ScanGoods::class.java,
            values,
            "date = ? and itemId = ?",
            selectDate.dateTime,
            ""
        )

        // The file is built from presenter.scanGoods before the list is cleared below. Clearing
        // first would export an empty sheet.
        val file = ExcelExporter.instance.exportGoods(presenter.scanGoods,"自采清单")
        val confirmDialog = ConfirmDialog(activity) { index ->
            when (index) {
                1 -> {
                    //分享到微信
                    ShareUtils.shareFile(activity, file)
                }
            }
        }
        confirmDialog.showWithLeft("商品已导出，是否分享到微信？", "稍后再说", "立即分享", 1)

        presenter.scanGoods.clear()
        adapter.v0(ArrayList())
        adapter.t0(createEmptyView())
        ll_bottom.visibility = View.GONE

        hideLoading()
    }

    /**
     * The total adds every realQty and truncates the sum, so quantities 2.5 and 1.0 show as 3.
     */
    fun refreshSummary() {
        tv_sku.text = presenter.scanGoods.size.toString()
        var totalCount = 0.0
        for (goods in presenter.scanGoods) totalCount += goods.realQty
        tv_count.text = totalCount.toInt().toString()
    }

    /**
     * The summary and this row are updated on screen, then realQty is saved to the row matched by
     * itemSubno, selectDate and the item's own itemId.
     */
    fun updateItemQty(item: ScanGoods, holder: BaseViewHolder) {
        refreshSummary()
        holder.setText(R.id.tv_count, item.realQty.toInt().toString())
        val values = ContentValues()
        values.put("realQty", item.realQty)
        item.apply {
            LitePal.updateAll(
                ScanGoods::class.java,
                values,
                "itemSubno = ? and date = ? and itemId = ?",
                itemSubno,
                selectDate.dateTime,
                itemId
            )
        }
    }

    /**
     * The default text is used whenever the list becomes empty, whether after loading, after
     * export or after deleting the last row.
     */
    fun createEmptyView(s: String = "没有找到自采商品，请选择日期或去扫码..."): View {
        val v = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        val tvNotData = v.findViewById<TextView>(R.id.tv_notData)
        tvNotData.text = s
        return v
    }

    fun initRecyclerView() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
        adapter = ScanGoodsAdapter(R.layout.item_scan_goods, ArrayList())
        rcv_goods.adapter = adapter
    }

    override fun createPresenter(): ScanOrderPresenter = ScanOrderPresenter(this)

    private var downX = 0
    private var downY = 0
    private var lastX = 0
    private var lastY = 0
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    private var parentWidth = 0
    private var parentHeight = 0
    private var downTime: Long = 0

    lateinit var selectDate: DateInfo
    val dateList = ArrayList<DateInfo>()
    /**
     * The same adapter instance created in initRecyclerView is later refilled by showScanGoods,
     * showUploadSuccess and the delete handler.
     */
    private lateinit var adapter: d.e.a.a.a.b<ScanGoods, BaseViewHolder>


    /**
     * The inner class reads the activity's selectDate, presenter and views, so its click handlers
     * always act on the currently selected date.
     */
    inner class ScanGoodsAdapter : d.e.a.a.a.b<ScanGoods, BaseViewHolder> {

        constructor(layoutResId: Int, data: MutableList<ScanGoods>) : super(layoutResId, data)

        override fun K(helper: BaseViewHolder, item: ScanGoods) {
            helper.setText(R.id.tv_itemName, item.itemName)
            helper.setText(R.id.tv_itemSubNo, item.itemSubno)
            helper.setText(R.id.tv_salePrice, item.salePrice.toString())
            helper.setText(R.id.tv_count, item.realQty.toInt().toString())

            // The database row is matched on date, itemSubno and itemId, so duplicates of one
            // product with different itemId values are deleted separately. After the deletion the
            // item is also removed from presenter.scanGoods, keeping the summary consistent with
            // the database.
            helper.getView<TextView>(R.id.tv_delete).setOnClickListener {
                //删除
                LitePal.deleteAll(
                    ScanGoods::class.java,
                    "date = ? and itemSubno = ? and itemId = ?",
                    selectDate.dateTime,
                    item.itemSubno,
                    item.itemId
                )

                q0(item)
                presenter.scanGoods.remove(item)
                if (CollectionUtils.isEmptyList(S())) {
                    t0(createEmptyView())
                    ll_bottom.visibility = View.GONE
                } else refreshSummary()
            }
            helper.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                // Plus adds a whole unit with no upper limit and saves at once.
                item.realQty += 1.0
                updateItemQty(item, helper)
            }
            helper.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                // Minus only runs while the quantity is above zero, so a quantity of 0 stays at 0.
                if (item.realQty > 0) {
                    item.realQty -= 1.0
                    updateItemQty(item, helper)
                }
            }
            helper.getView<TextView>(R.id.tv_count).setOnClickListener {
                InputPopup(activity, object : InputPopup.InputCallback {
                    override fun onInput(s: String, id: Int) {
                        // Typed text replaces the quantity outright through NumberUtils, then
                        // follows the same save path as plus and minus.
                        item.realQty = NumberUtils.instance.parseScaledDouble(s)
                        updateItemQty(item, helper)
                    }
                }).show("请输入采购数量", 1, item.realQty.toInt().toString())
            }
        }
    }


    /**
     * The rationale dialog appears when the system reports that the user should be told why
     * storage access is needed before it is asked for again.
     */
    private object RationaleListener : ExplainReasonCallback {
        override fun onExplainReason(request: ExplainScope, permissions: List<String>) {
            request.showRequestReasonDialog(permissions, "导出要获取存储权限", "确定", "取消")
        }
    }

    /**
     * If the permission cannot be requested again, this dialog sends the user to the app settings
     * to enable it.
     */
    private object DeniedListener : ForwardToSettingsCallback {
        override fun onForwardToSettings(request: ForwardScope, permissions: List<String>) {
            request.showForwardToSettingsDialog(permissions, "请在应用设置中开启存储权限", "确定", "取消")
        }
    }

}
