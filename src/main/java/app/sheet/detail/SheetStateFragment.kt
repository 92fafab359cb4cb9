/*
 * Fetches and lists the state history of the sheet whose number the host SheetDetailAct holds.
 * initViews calls setupRecycler before loadSheetStates, because the request callbacks use the
 * lateinit adapter. loadSheetStates posts the sheet number to orderFlowUrl and parses each element
 * of the response data into a SheetState in sheetStates. The row binder reads the same list to
 * find the last row. The loading view goes to the adapter first; the empty view, with the default
 * or an error message, follows when nothing parses or the request fails.
 */
package app.sheet.detail

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.mvp.base.BaseFragment
import app.util.CollectionUtils
import app.util.DateUtils
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.SheetState
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import kotlinx.android.synthetic.main.fragment_mine_sheet_state.*
import org.json.JSONArray

class SheetStateFragment : BaseFragment() {

    /**
     * Assigned only in setupRecycler; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: d.e.a.a.a.b<SheetState, BaseViewHolder>
    /**
     * Cleared at the start of every load so a reload does not append to the previous states.
     */
    val sheetStates: MutableList<SheetState> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_sheet_state
    }

    override fun initViews(savedInstanceState: Bundle?, rootView: View) {
        setupRecycler()
        loadSheetStates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Inflated against rcv_state with attachToRoot false, so it gets the RecyclerView's layout
     * params without being added to it yet.
     */
    private fun createEmptyView(message: String = "没有数据..."): View {
        val empty = layoutInflater.inflate(R.layout.layout_empty, rcv_state, false)
        empty.findViewById<TextView>(R.id.tv_notData).text = message
        empty.setOnClickListener(EmptyViewClickListener)
        return empty
    }

    fun createLoadingView(message: String = "正在加载..."): View {
        val empty = layoutInflater.inflate(R.layout.layout_loading, rcv_state, false)
        empty.findViewById<TextView>(R.id.tv_loading).text = message
        empty.setOnClickListener(LoadingViewClickListener)
        return empty
    }

    fun loadSheetStates() {
        sheetStates.clear()
        val params = ApiUrls.instance.commonParams
        // Throws if the fragment is detached or hosted by any activity other than SheetDetailAct.
        val sheetNo = (activity as SheetDetailAct).sheetNo
        params.put("sheetNo", sheetNo)
        NetManager.postFragmentRequest(this, ApiUrls.instance.orderFlowUrl, params,
                object : BaseObserver() {
                    override fun onSuccess(baseBean: BaseBean) {
                        try {
                            // The data is re-serialised by gson and parsed back, so it must
                            // serialise to a JSON array; otherwise the JSONException is caught and
                            // the list stays empty.
                            val dataArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                            val count = dataArray.length()
                            for (i in 0 until count) {
                                // The catch sits outside the loop, so if the third of five
                                // elements fails to parse, the first two states are kept and
                                // shown.
                                val state = NetManager.gson.fromJson(dataArray[i].toString(),SheetState::class.java)
                                sheetStates.add(state)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Checked after the catch, so a parse failure and an empty response both
                        // end in the default empty message.
                        if (CollectionUtils.isEmptyList(sheetStates)) {
                            adapter.t0(createEmptyView())
                        } else {
                            adapter.v0(sheetStates)
                        }
                    }

                    override fun onServerError(baseBean: BaseBean) {
                        // The server's own message is shown in place of the default text.
                        adapter.t0(createEmptyView(baseBean.msg))
                    }

                    override fun onFailure(failureCode: Int, errorMeg: String) {
                        adapter.t0(createEmptyView(errorMeg))
                    }
                })
    }

    fun setupRecycler() {
        RecyclerViewHelper.setBaseVertical(requireRxActivity(), rcv_state)
        RecyclerViewHelper.setItemDecoration(rcv_state, 7, 7, 0, 0)
        adapter = object : d.e.a.a.a.b<SheetState, BaseViewHolder>(R.layout.item_mine_sheet_state, ArrayList()) {
            // Fills one row: createDate is split by DateUtils into separate date and time texts,
            // and status and operDesc are shown as they are.
            override fun K(helper: BaseViewHolder, item: SheetState) {
                val dateParts = item.createDate
                val date = DateUtils.instance.extractDatePart(dateParts)
                val time = DateUtils.instance.extractTimePart(dateParts)
                helper.setText(R.id.tv_date, date)
                helper.setText(R.id.tv_time, time)
                helper.setText(R.id.tv_state, item.status)
                helper.setText(R.id.tv_operDesc, item.operDesc)
                // The last state gets no divider line below it
                if (helper.layoutPosition == sheetStates.size - 1) {
                    helper.setGone(R.id.dlv, true)
                } else {
                    helper.setGone(R.id.dlv, false)
                }
            }
        }
        rcv_state.adapter = adapter
        // Runs before any request is made; loadSheetStates later passes its own view through the
        // same t0 call.
        adapter.t0(createLoadingView())
    }

    /**
     * One shared instance is attached to every empty view this fragment creates.
     */
    internal object EmptyViewClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }

    internal object LoadingViewClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }
}
