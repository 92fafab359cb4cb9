/*
 * Runs the search screen used to pick one goods item for a return and hand it back to the caller.
 * A keyword reaches the presenter's searchGoods in one of three ways: the keyboard search action,
 * a tap on a saved history entry, or an HMS barcode scan. Each search passes stockType and
 * sheetType, which are read from the launching intent. The presenter answers through showGoods,
 * which fills the single-selection result list and saves a successful keyword in LitePal history
 * rows tagged searchType "3". On confirm, the selected goods is either sent on to the presenter or
 * returned at once through showReturnGoods, which sets the result and finishes.
 */
package com.bradavia.dianjia.mvp.mine.return_search

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.ml.scan.HmsScanBase
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.SearchHistory
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity

import app.goods.list.GoodsViewHelper
import app.goods.returns.GoodsReturnPresenter
import app.goods.returns.GoodsReturnView
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import d.f.a.a.c.s

import kotlinx.android.synthetic.main.act_mine_return_search.*

import org.litepal.LitePal

class ReturnSearchAct : BaseMvpActivity<GoodsReturnView, GoodsReturnPresenter>(), GoodsReturnView {

    /**
     * Created in initGoodsList; row click handlers index into its data with selectedPosition.
     */
    lateinit var adapter : BaseQuickAdapter<Goods, BaseViewHolder>
    /**
     * Adapter index of the checked row, or -1 when none. It is kept in step with selectedGoods and
     * the item's isSelected flag so that only one row shows check_on.
     */
    var selectedPosition = -1
    var selectedGoods : Goods? = null
    /**
     * Both are read once in initData, defaulting to "0" when the key is absent, and are passed
     * unchanged to every search.
     */
    lateinit var stockType : String
    lateinit var sheetType : String

    override fun getLayoutId(): Int {
        return R.layout.act_mine_return_search
    }

    override fun createPresenter(): GoodsReturnPresenter { return GoodsReturnPresenter(this) }

    override fun initData(savedInstanceState: Bundle?) {
        val bundle = intent.getBundleExtra("bundle")
        stockType   = bundle.getString("stockType", "0")
        sheetType   = bundle.getString("sheetType", "0")

        tv_topTitle.text = "退货商品搜索"
        // Stays hidden until the text watcher sees non-blank input.
        iv_clean.visibility = View.GONE


        // Only the layout manager is set here; loadHistory builds a new adapter on each call.
        RecyclerViewHelper.setBaseVertical(activity, rcv_history)

        loadHistory()
        initGoodsList()
        initListeners()
    }

    /**
     * Setting a click listener makes the empty view take taps itself, so they do nothing.
     */
    fun createEmptyView(text : String = "没有找到相关商品..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        (emptyView.findViewById<View>(R.id.tv_notData) as TextView).text = text
        emptyView.setOnClickListener(NoOpClickListener)
        return emptyView
    }

    override fun showGoods(keyword: String, goodsList: MutableList<Goods>) {
        // Reset selection when showing goods
        selectedPosition = -1
        selectedGoods = null

        // Show the new results
        adapter.v0(goodsList)

        // With no results, the empty view is shown and the history section is reloaded. With
        // results, history is hidden and the keyword is recorded.
        if (CollectionUtils.isEmptyList(goodsList)) {
            adapter.setEmptyView(createEmptyView())
            loadHistory()
        } else {
            ll_history.visibility = View.GONE

            // Deleting before saving keeps one row per keyword. For example, searching "abc" twice
            // leaves a single "abc" entry.
            LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", keyword, "3")

            val obj = SearchHistory()
            obj.keyword     = keyword
            obj.searchType  = "3"
            obj.save()
        }
    }

    fun initGoodsList(){
        RecyclerViewHelper.setBaseVertical(activity, rcv_goods)
        RecyclerViewHelper.setItemDecoration(rcv_goods, 5, 5, 0, 0)
        adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_return_search, arrayListOf()){
            override fun convert(helper: BaseViewHolder, item: Goods) {
                GoodsViewHelper.loadGoodsPic(context, helper.getView<ImageView>(R.id.iv_pic), item)

                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemSubNo, item.itemSubno)


                helper.setText(R.id.tv_itemNo, item.itemNo)
                helper.setText(R.id.tv_itemSize, item.itemSize)
                helper.setText(R.id.tv_itemPrice, "¥" + NumberUtils.formatPrice(item.price))

                GoodsViewHelper.setStockType(context, helper.getView<TextView>(R.id.tv_stockType), item)

                // The check icon mirrors the isSelected flag stored on the Goods object itself, so
                // it survives row recycling.
                if (item.isSelected){
                    helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
                }else{
                    helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
                }

                helper.getView<LinearLayout>(R.id.ll_item)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Clears the previous row before marking this one. For example,
                            // tapping row 2 and then row 5 sets row 2's flag to false and redraws
                            // it, then marks row 5 and sets selectedPosition to 5. Tapping the
                            // same row again clears it and re-selects it, so it stays checked.
                            if (selectedPosition >= 0){
                                adapter.data[selectedPosition].isSelected = false
                                adapter.notifyItemChanged(selectedPosition)
                            }
                            item.isSelected = true
                            selectedGoods = item
                            selectedPosition = helper.adapterPosition
                            adapter.notifyItemChanged(selectedPosition)
                        }
                    })
            }
        }
        rcv_goods.adapter = adapter
    }

    /**
     * Reads every row tagged "3". It is called on start, after an empty result and whenever the
     * search box turns blank, so the section reflects the latest saved keywords.
     */
    fun loadHistory(){
        val historyList : MutableList<SearchHistory> = LitePal
            .where("searchType = ?", "3")
            .find(SearchHistory::class.java)
            .toMutableList()
        if (CollectionUtils.isEmptyList(historyList)){
            ll_history.visibility = View.GONE
        }else{
            ll_history.visibility = View.VISIBLE

            rcv_history.adapter = object: BaseQuickAdapter<SearchHistory, BaseViewHolder>(R.layout.item_goods_history_search, historyList){
                override fun convert(helper: BaseViewHolder, item: SearchHistory) {
                    helper.setText(R.id.tv_keyword, item.keyword)

                    helper.getView<TextView>(R.id.tv_keyword).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Fills the box and then searches at once, without waiting for the
                            // keyboard action.
                            et_search.setText(item.keyword)
                            presenter.searchGoods(item.keyword, stockType, sheetType)
                        }
                    })

                    helper.getView<ImageView>(R.id.iv_delete).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Removes the entry both from the list and from the database. When the
                            // last entry goes, the whole section is hidden.
                            remove(item)
                            LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", item.keyword, "3")
                            if (CollectionUtils.isEmptyList(data)){
                                ll_history.visibility = View.GONE
                            }
                        }
                    })
                }
            }
        }
    }

    fun initListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        iv_clean.setOnClickListener {
            et_search.setText("")
        }

        iv_scan.setOnClickListener {
            // The scanner opens only when all three permissions are granted; any denial takes the
            // else branch. firstValue is the request code that onActivityResult matches against.
            PermissionX.init(activity)
                .permissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(CameraPermissionRationale)
                .onForwardToSettings(PermissionDeniedHandler)
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        // ALL_SCAN_TYPE lets the scanner accept every supported code format.
                        ScanUtil.startScan(this@ReturnSearchAct, firstValue, HmsScanAnalyzerOptions
                            .Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create())
                    } else {
                        s.c("您拒绝了权限")
                    }
                }
        }

        tv_cleanHistory.setOnClickListener {
            // Deletes only the rows tagged "3", leaving other search types untouched.
            LitePal.deleteAll(SearchHistory::class.java, "searchType = ?", "3")
            ll_history.visibility = View.GONE
        }

        et_search.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // When the box turns blank, for example after iv_clean, the history is reloaded.
                // This shows keywords saved by the searches just made.
                if (StringUtil.isBlank(s.toString())) {
                    loadHistory()
                    iv_clean.visibility = View.GONE
                } else {
                    iv_clean.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        et_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action triggers a search, using the trimmed text. Returning
                // true consumes the event; any other action returns false so default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    presenter.searchGoods(et_search.text.toString().trim(), stockType, sheetType)
                    return true
                }
                return false
            }
        })

        bt_sure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Confirming requires a selection. If sheetType is "0", the choice goes through
                // the presenter instead of being returned immediately.
                if (selectedGoods == null){
                    s.g("您还没有选择退货商品")
                }else{
                    if (sheetType == "0"){
                        presenter.loadReturnableGoods(selectedGoods!!)
                    }else{
                        showReturnGoods()
                    }
                }
            }
        })
    }

    override fun showReturnGoods() {
        val intent = Intent()
        // The selected goods is returned under the "goods" key, with secondValue as the result
        // code.
        intent.putExtra("goods", selectedGoods)

        setResult(secondValue, intent)
        finish()
    }

    /**
     * Both overrides only delegate to the base activity.
     */
    override fun hideLoading() {
        super.hideLoading()
    }

    override fun showLoading(text: String) {
        super.showLoading(text)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data is ignored.
        if (data == null) return

        // Only the scan request is handled. Its HmsScan result fills the box and searches with
        // showResult, which is not trimmed, unlike the keyboard path.
        if (requestCode == firstValue) {
            val scanBase: HmsScanBase? = data.getParcelableExtra("SCAN_RESULT")
            if(scanBase != null) {
                val hmsScan = scanBase as HmsScan
                et_search.setText(hmsScan.showResult)
                presenter.searchGoods(hmsScan.showResult, stockType, sheetType)
            }
        }
    }

    /**
     * Shown when a permission is permanently denied. It offers a dialog that leads to the app
     * settings.
     */
    private object PermissionDeniedHandler : ForwardToSettingsCallback {
        override fun onForwardToSettings(scope: ForwardScope, deniedList: MutableList<String>) {
            scope.showForwardToSettingsDialog(deniedList, "请在应用设置中开启相机权限", "确定", "取消")
        }
    }

    /**
     * Shown when the user has denied a permission once, before it is asked for again.
     */
    private object CameraPermissionRationale : ExplainReasonCallback {
        override fun onExplainReason(scope: ExplainScope, deniedList: MutableList<String>) {
            scope.showRequestReasonDialog(deniedList, "使用扫码时需要获取相机权限", "确定", "取消")
        }
    }

    /**
     * A stateless singleton shared by every empty view created in createEmptyView.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Empty implementation - intentionally does nothing
        }
    }
}
