/*
 * Lists the BalanceDetail entries returned by czFlowUrl. initViews builds the vertical
 * RecyclerView with a StoreValueAdapter showing a loading placeholder, then starts the request.
 * The reply data is reparsed into balanceDetails, keeping only entries whose two amounts differ.
 * The adapter then receives either those entries or an empty-data placeholder, and failure or
 * server error also ends in that placeholder. Because each callback uses adapter with !!,
 * initRecyclerView has to run before loadBalanceDetails.
 */
package app.mine.balance

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BaseFragment
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.BalanceDetail
import d.f.a.a.c.s
import org.json.JSONArray
import org.json.JSONException

class StoreValueDetailFragment : BaseFragment() {

    /**
     * Entries from the latest request; emptied when a load starts and filled only on a successful
     * reply.
     */
    val balanceDetails: MutableList<BalanceDetail> = mutableListOf()
    /**
     * Set once in initRecyclerView; stays null before that, and every callback uses it with !!.
     */
    var adapter: BaseQuickAdapter<BalanceDetail, BaseViewHolder>? = null

    /**
     * A no-op listener still makes the placeholder clickable, so touches on it are consumed there.
     */
    object StoreValueEmptyClickListener : View.OnClickListener {
        override fun onClick(view: View) {}
    }

    object StoreValueLoadingClickListener : View.OnClickListener {
        override fun onClick(view: View) {}
    }

    override fun getLayoutId(): Int {
        // Shares the layout with BalanceFragment, so the list is found under ViewIds.rcv_detail
        // here as well.
        return R.layout.fragment_mine_balance
    }

    override fun initViews(savedInstanceState: Bundle?, view: View) {
        // The adapter has to be in place before the request below can call back into it.
        initRecyclerView()
        loadBalanceDetails()
    }

    fun createEmptyView(msg: String = "没有数据..."): View {
        // Passing the RecyclerView as root with attachToRoot false only supplies layout
        // parameters; a null fragment view means no parent is used.
        val inflate = layoutInflater.inflate(R.layout.layout_empty, view?.findViewById<RecyclerView>(ViewIds.rcv_detail), false)
        (inflate.findViewById<View>(R.id.tv_notData) as TextView).text = msg
        inflate.setOnClickListener(StoreValueEmptyClickListener)
        return inflate
    }

    fun initRecyclerView() {
        RecyclerViewHelper.setBaseVertical(requireRxActivity(), requireView().findViewById(ViewIds.rcv_detail))
        adapter = StoreValueAdapter(R.layout.item_mine_balance_detial, mutableListOf())
        // The loading placeholder is given to the adapter before the adapter is set on the
        // RecyclerView.
        adapter!!.t0(createLoadingView())
        requireView().findViewById<RecyclerView>(ViewIds.rcv_detail).adapter = adapter
    }

    fun createLoadingView(msg: String = "正在加载..."): View {
        val inflate = layoutInflater.inflate(R.layout.layout_loading, view?.findViewById<RecyclerView>(ViewIds.rcv_detail), false)
        (inflate.findViewById<View>(R.id.tv_loading) as TextView).text = msg
        inflate.setOnClickListener(StoreValueLoadingClickListener)
        return inflate
    }

    fun loadBalanceDetails() {
        // Rows from a previous load are dropped so a reload does not duplicate them.
        balanceDetails.clear()
        with(ApiUrls.instance) {
            NetManager.request(
                this@StoreValueDetailFragment,
                czFlowUrl,
                commonParams,
                object : BaseObserver() {
                    override fun onSuccess(baseBean: BaseBean) {
                        try {
                            // The reply data goes through Gson to JSON text and back into a
                            // JSONArray; a non-array reply throws JSONException, adds nothing and
                            // leads to the empty view.
                            val jSONArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                            var i = 0
                            val length = jSONArray.length()
                            while (i < length) {
                                // Gson maps each element's JSON text onto a BalanceDetail.
                                val balanceDetail =
                                    NetManager.gson.fromJson(jSONArray.getJSONObject(i).toString(), BalanceDetail::class.java)
                                // Entries without a net change are skipped
                                if (balanceDetail.busiAmt != balanceDetail.busiFrozenAmt) {
                                    balanceDetails.add(balanceDetail)
                                }
                                i++
                            }
                        } catch (e: JSONException) {
                            // If parsing fails mid-array, the entries already added are still
                            // shown.
                            e.printStackTrace()
                            LogUtils.instance.infoDefault("储值明细解析错误")
                        }
                        // Empty when the reply had no entries or when every entry had equal
                        // busiAmt and busiFrozenAmt.
                        if (CollectionUtils.isEmptyList(balanceDetails)) {
                            adapter!!.t0(createEmptyView())
                        } else {
                            adapter!!.v0(balanceDetails)
                        }
                    }

                    override fun onFailure(errorCode: Int, errorMeg: String) {
                        s.b(errorMeg)
                        // Both error paths leave the list showing the empty placeholder with the
                        // default text.
                        adapter!!.t0(createEmptyView())
                    }

                    override fun onServerError(baseBean: BaseBean) {
                        s.c(baseBean.msg)
                        adapter!!.t0(createEmptyView())
                    }
                })
        }
    }

    /**
     * Fills one row per BalanceDetail with sheet number, memo, date cut by DateUtils, and the
     * signed net amount.
     */
    class StoreValueAdapter(layoutResId: Int, data: MutableList<BalanceDetail>) : BaseQuickAdapter<BalanceDetail, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: BalanceDetail) {
            helper.setText(R.id.tv_sheetNo, item.sheetNo)
            helper.setText(R.id.tv_memo, item.memo)
            helper.setText(R.id.tv_date, DateUtils.instance.extractBeforeDot(item.createDate))
            // The net amount is busiAmt minus busiFrozenAmt, scaled by NumberUtils; 100.0 minus
            // 40.0 gives 60.0 before scaling.
            val formatDouble: Double = NumberUtils.instance.toScaledDouble(item.busiAmt - item.busiFrozenAmt)
            // Positive values are prefixed with "+", as in "+60.0"; zero and negative values show
            // as Kotlin prints them, as in "0.0" or "-7.5".
            if (formatDouble > 0) {
                helper.setText(R.id.tv_money, "+" + formatDouble)
            } else {
                helper.setText(R.id.tv_money, "" + formatDouble)
            }
        }
    }
}
