/*
 * Shows the goods of one saved share record, lets the user change or delete them, and exports them
 * as a spreadsheet to share. initData reads the ShareHistory from the intent, builds GoodsAdapter,
 * fills it with the record's goodsList and fills the summary bar. Every quantity change or delete
 * writes straight to the matching LitePal ScanGoods rows, matched by itemId and itemSubno, and
 * sets dataChanged. onStop reads that flag and, if set, posts a refresh event on EventBus. Export
 * first needs both storage permissions to be granted.
 */
package com.bradavia.dianjia.mvp.goods.share_history

import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.CollectionUtils
import app.util.ExcelExporter
import app.util.NumberUtils
import app.util.ShareUtils
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.bean.ShareHistory
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import d.e.a.a.a.b
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.act_goods_share_history_detail.*
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal

/**
 * 分享历史详情，可以导出，也可以编辑之前的数据
 */
class ShareHistoryDetailAct :BaseActivity(){
    /**
     * Lateinit, so it is assigned in initAdapter; any use before that call throws.
     */
    lateinit var goodsAdapter: b<ScanGoods, BaseViewHolder>
    /**
     * Set to true by deletes and count edits and read in onStop to decide whether to post the
     * refresh event.
     */
    private var dataChanged=false
    /**
     * initAdapter must run before goodsAdapter.v0 because goodsAdapter is lateinit. A missing
     * "bundle" extra fails at !!, and a missing or wrong "shareHistory" value fails at the cast.
     */
    override fun initData(bundle: Bundle?) {
            tv_topTitle.text="分享记录详情"
            bindClickListeners()
            initAdapter()
        val shareHistory=intent.getBundleExtra("bundle")!!.get("shareHistory") as ShareHistory
            goodsAdapter.v0(shareHistory.goodsList)
            updateSummary()
        }

    fun getAdapter()=goodsAdapter

    override fun getLayoutId(): Int=R.layout.act_goods_share_history_detail


    /**
     * Inflates with rcv_goods as parent only for layout params; attachToRoot is false, so the
     * caller decides where the view goes.
     */
    fun createEmptyView(emptyText:String="没有找到自采商品，请选择日期或去扫码...")=layoutInflater.inflate(
        R.layout.layout_empty,
        rcv_goods,
        false
    ).apply { findViewById<TextView>(R.id.tv_notData).setText(emptyText) }

    fun initAdapter() {
        RecyclerViewHelper.setBaseVertical(activity,rcv_goods)
        goodsAdapter = GoodsAdapter(R.layout.item_scan_goods, arrayListOf())
        rcv_goods.adapter=goodsAdapter
    }

    private fun bindClickListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        // Stops with a message when there are no goods; otherwise asks for the storage permissions
        // before exporting.
        tv_exportShare.setOnClickListener {
            if(CollectionUtils.isEmptyList(getAdapter().S())){
                s.g("未找到自采购商品")
                return@setOnClickListener
            }
            val request = PermissionX.init(activity)
                .permissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
            // Both handlers are stateless objects, so one instance serves every click.
            request.onExplainRequestReason(ShowRationaleHandler)
            request.onForwardToSettings(ForwardToSettingsHandler)
            request.request(object : RequestCallback {
                override fun onResult(
                    isAllGranted: Boolean,
                    grantedList: MutableList<String>,
                    deniedList: MutableList<String>
                ) {
                    // Exports only when every requested permission is granted; a partial grant
                    // takes the else branch.
                    if (isAllGranted) {
                        val file = ExcelExporter.exportGoods(getAdapter().S(),"自采清单")
                       ShareUtils.shareFile(activity,file)
                    } else {
                        s.c("您拒绝了存储权限")
                    }
                }

            })

        }
    }

    private  object ShowRationaleHandler : ExplainReasonCallback {
        override fun onExplainReason(request: ExplainScope, all: MutableList<String>) {
            request.showRequestReasonDialog(all, "导出要获取存储权限", "确定", "取消")
        }
    }

    private  object ForwardToSettingsHandler : ForwardToSettingsCallback {
        override fun onForwardToSettings(request: ForwardScope, all: MutableList<String>) {
            request.showForwardToSettingsDialog(all, "请在应用设置中开启存储权限", "确定", "取消")
        }
    }


    /**
     * SKU is the number of entries, not the sum of quantities. Quantities are summed as Double and
     * truncated only at the end, so 1.5 + 2.25 = 3.75 shows as 3.
     */
    fun updateSummary(){
        //sku
        tv_sku.text=getAdapter().S().size.toString()

        //数量
        var totalCount=0.toDouble()
        getAdapter().S().forEach {
            totalCount+=it.realQty
        }
        tv_count.text=totalCount.toInt().toString()
    }

    fun setDataChanged(isChanged:Boolean){
        dataChanged=isChanged
    }

    /**
     * Shared by plus, minus and manual input. It refreshes the summary and this row's text, then
     * stores realQty on every ScanGoods row with the same itemSubno and itemId.
     */
    fun updateGoodsCount(item:ScanGoods,baseViewHolder:BaseViewHolder){
        dataChanged=true
        updateSummary()
        baseViewHolder.setText(R.id.tv_count,item.realQty.toInt().toString())
        val realQty=ContentValues()
        realQty.put("realQty",item.realQty)
        LitePal.updateAll(ScanGoods::class.java,realQty,"itemSubno = ? and itemId = ?",item.itemSubno,item.itemId)
    }

    /**
     * The flag is not cleared here, so each later stop posts the event again while it stays true.
     */
    override fun onStop() {
        super.onStop()
        if(dataChanged){
            EventBus.getDefault().post("refresh_share_history")
        }
    }

    /**
     * Declared inner so its click handlers can reach activity members such as setDataChanged,
     * createEmptyView and ll_bottom.
     */
    inner class GoodsAdapter(layoutResId: Int, data: MutableList<ScanGoods>) :
        b<ScanGoods, BaseViewHolder>(layoutResId, data) {
        /**
         * Listeners are set again on each bind, so each one acts on the item currently bound to
         * that holder.
         */
        override fun K(baseViewHolder: BaseViewHolder, item: ScanGoods) {
            baseViewHolder.setText(R.id.tv_itemName,item.itemName)
            baseViewHolder.setText(R.id.tv_itemSubNo,item.itemSubno)
            baseViewHolder.setText(R.id.tv_salePrice,item.salePrice.toString())
            baseViewHolder.setText(R.id.tv_count,item.realQty.toInt().toString())

            // Deletes the database rows first, then the list entry. When nothing is left, it shows
            // the empty view and hides the bottom bar instead of updating the summary.
            baseViewHolder.getView<TextView>(R.id.tv_delete).setOnClickListener {
              setDataChanged(true)
                LitePal.deleteAll(ScanGoods::class.java,"itemId = ? and itemSubno = ?",item.itemId,item.itemSubno)
                q0(item)
                if(CollectionUtils.isEmptyList(S())){
                    t0(createEmptyView())
                    ll_bottom.visibility=View.GONE
                }else{
                    updateSummary()
                }
            }

            // Has no upper bound.
            baseViewHolder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                item.realQty++
                updateGoodsCount(item,baseViewHolder)
            }

            // Guarded by realQty > 0, so a count of 0 does not go down to -1.
            baseViewHolder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                if(item.realQty>0){
                    item.realQty--
                    updateGoodsCount(item,baseViewHolder)
                }
            }
            // The popup starts with the truncated current count. The entered text is parsed by
            // NumberUtils.parseScaledDouble and then goes through the same updateGoodsCount path.
            baseViewHolder.getView<TextView>(R.id.tv_count).setOnClickListener(){
                InputPopup(activity,InputPopup.InputCallback { content, id ->
                    item.realQty = NumberUtils.parseScaledDouble(content)
                    updateGoodsCount(item,baseViewHolder)
                }).show("请输入采购数量", 1,item.realQty.toInt().toString())
            }
        }
    }


}
