/*
 * Loads the account's balance detail records once, when the view is created, and lists them in
 * rcv_detail. initView must run first: it builds the adapter and shows a loading view, and every
 * request callback then dereferences that adapter to show either the records or an empty view.
 * Records with a zero amount are dropped, and the adapter shows each amount with its sign flipped.
 * Taps on the loading and empty views do nothing.
 */
package app.mine.balance

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager as OpickLoader
import app.mvp.base.BaseFragment
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.LogUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.BalanceDetail
import d.e.a.a.a.b
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.fragment_mine_balance.*
import org.json.JSONArray
import org.json.JSONException

/**
 * 授信额度明细
 */
class BalanceDetailFragment : BaseFragment() {
    /**
     * Cleared and refilled on each load, then passed to the adapter when it is not empty.
     */
    val balanceDetails: MutableList<BalanceDetail> = ArrayList()
    var adapter: b<BalanceDetail, BaseViewHolder>? = null


    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_balance
    }

    override fun initViews(savedInstanceState: Bundle?, view: View) {
        initView()
        loadBalanceDetails()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    fun loadBalanceDetails() {
        balanceDetails.clear()
        val params = ApiUrls.instance.commonParams
        // Sends only the common parameters and ties the request to this fragment.
        OpickLoader.request(this, ApiUrls.instance.accountFrozenFlowUrl,params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val data = JSONArray(OpickLoader.getGson().toJson(baseBean.data))
                    for (i in 0 until data.length()) {
                        val balanceDetail = OpickLoader.getGson().fromJson(data.getJSONObject(i).toString(), BalanceDetail::class.java)
                        // Rows whose busiAmt is exactly 0.0 are not listed.
                        if(balanceDetail.busiAmt!=0.0) balanceDetails.add(balanceDetail)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    LogUtils.instance.infoDefault("授信明细解析错误")
                }
                // If nothing remains after filtering, the empty view is used; otherwise the
                // records go to the adapter.
                if (CollectionUtils.isEmptyList(balanceDetails)) adapter!!.t0(createEmptyView())
                else adapter!!.v0(balanceDetails)
            }

            override fun onServerError(baseBean: BaseBean) {
                s.c(baseBean.msg)

                // Server and network errors also end with the empty view, after the message.
                adapter!!.t0(createEmptyView())
            }

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                adapter!!.t0(createEmptyView())
            }
        })
    }


    fun initView() {
        RecyclerViewHelper.setBaseVertical(requireRxActivity(), rcv_detail)
        // Starts with an empty list, and the records arrive later from loadBalanceDetails.
        adapter = BalanceDetailAdapter(R.layout.item_mine_balance_detial, ArrayList())
        adapter!!.t0(createLoadingView())
        rcv_detail.adapter = adapter
    }

    private class BalanceDetailAdapter constructor(layoutResId: Int, data: MutableList<BalanceDetail>) :
        b<BalanceDetail, BaseViewHolder>(layoutResId, data) {

        override fun K(helper: BaseViewHolder, item: BalanceDetail) {
            helper.setText(R.id.tv_sheetNo, item.sheetNo)
            helper.setText(R.id.tv_memo, item.memo)
            helper.setText(R.id.tv_date, DateUtils.instance.extractBeforeDot(item.createDate))
            // The sign is flipped for display. A scaled amount of -50.0 shows as "+50.0" and one
            // of 20.0 shows as "-20.0", because only positive results get the plus sign.
            val money: Double = -1*NumberUtils.instance.toScaledDouble(item.busiAmt)
            if (money > 0) {
                helper.setText(R.id.tv_money, "+$money")
            } else {
                helper.setText(R.id.tv_money, "$money")
            }

        }
    }

    /**
     * Every caller in this class uses the default text.
     */
    fun createEmptyView(emptyString: String = "没有数据..."): View {
        // Inflated with rcv_detail as the parent so its layout params suit the list, but it is not
        // attached to it.
        val notDataView =
            layoutInflater.inflate(R.layout.layout_empty, rcv_detail, false)
        (notDataView.findViewById<View>(R.id.tv_notData) as TextView).text = emptyString
        notDataView.setOnClickListener(EmptyClickListener)
        return notDataView
    }

    fun createLoadingView(loadingString: String = "正在加载..."): View {
        val loadingView =
            layoutInflater.inflate(R.layout.layout_loading, rcv_detail, false)
        (loadingView.findViewById<View>(R.id.tv_loading) as TextView).text = loadingString
        // A no-op listener, so taps on the loading view have no effect.
        loadingView.setOnClickListener(LoadingClickListener)

        return loadingView
    }

    //空数据点击不可点击
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }

    private object LoadingClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }
}
