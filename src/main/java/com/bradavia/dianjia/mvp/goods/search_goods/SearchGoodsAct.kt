/*
 * Lets a user find goods by typing, tapping a hot word, history entry or suggestion, or scanning a
 * code, and every path ends in presenter.searchItems with the current searchType. Results come
 * back through the GroupListener callbacks: onDataChanged and onDataCleared show and hide the
 * loading dialog, and onGroupsLoaded hides the start panels and fills a group list that shares
 * presenter.goodsGroups. While the box is blank the hot words and stored history show, and typing
 * in goods mode queries local GoodsName rows for suggestions. A footer shows cart count and total
 * from AppState, recomputed on create and on restart.
 */
package com.bradavia.dianjia.mvp.goods.search_goods

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.GoodsName
import com.bradavia.dianjia.bean.SearchHistory
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.permissionx.guolindev.PermissionX

import d.f.a.a.c.s
import app.goods.list.PromotionHelper
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import app.config.AppEnvironment
import app.config.AppState
import app.cart.search.GroupListener
import app.cart.search.SearchGroupAdapter
import app.goods.category.CartFlyAnimator

import kotlinx.android.synthetic.main.act_goods_search.*

import org.litepal.LitePal

import org.greenrobot.eventbus.EventBus

class SearchGoodsAct : BaseMvpActivity<GroupListener, SearchGoodsPresenter>(), GroupListener {
    /**
     * Created in initData; onGroupsLoaded and onRestart use it with !!, so they rely on initData
     * having run first.
     */
    private var goodsAdapter: SearchGroupAdapter? = null
    /**
     * Assigned in initKeywordList; filterKeywords uses it, so it must be set before the first
     * non-blank edit in goods mode.
     */
    private lateinit var keywordAdapter: BaseQuickAdapter<GoodsName, BaseViewHolder>
    /**
     * Changed only by the tab bar; it picks the hint and whether typing shows suggestions.
     */
    var searchType = 0          // 0:商品搜索  1:品牌搜索

    override fun getLayoutId(): Int {
        return R.layout.act_goods_search
    }

    override fun initData(savedInstanceState: Bundle?) {
        MobclickAgent.onEvent(this, "searchGoods")
        tv_topTitle.text = "商品搜索"
        iv_clean.visibility = View.GONE
        bindListeners()
        // The footer is filled straight from AppState before any search runs.
        updateCartSummary()

        RecyclerViewHelper.setGridBase(activity, rcv_hotSearch, 3)
        RecyclerViewHelper.setItemDecoration(rcv_hotSearch, 20, 20, 20, 20)
        RecyclerViewHelper.setBaseVertical(activity, rcv_history)
        loadHotSearch()
        loadSearchHistory()
        initKeywordList()

        rcv_goods.apply {
            layoutManager = LinearLayoutManager(activity)
            // The adapter is built over the presenter's own goodsGroups list rather than a copy
            // made here.
            goodsAdapter = SearchGroupAdapter(this@SearchGoodsAct, presenter.goodsGroups)
            adapter = goodsAdapter
        }
    }

    override fun createPresenter(): SearchGoodsPresenter = SearchGoodsPresenter(this)

    fun bindListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        iv_clean.setOnClickListener {
            et_search.setText("")
        }

        // A full grant starts the scanner for all code types with request code firstValue, the
        // same code onActivityResult matches.
        iv_scan.setOnClickListener {
            val permissionRequest = PermissionX.init(activity).permissions(CAMERA)
            permissionRequest.onExplainRequestReason { scope, permissions ->
                scope.showRequestReasonDialog(permissions, "使用扫码时需要获取相机权限", "确定", "取消")
            }
            permissionRequest.onForwardToSettings { scope, permissions ->
                scope.showForwardToSettingsDialog(permissions, "请在应用设置中开启相机权限", "确定", "取消")
            }
            permissionRequest.request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    ScanUtil.startScan(this, firstValue, HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create())
                } else {
                    s.c("您拒绝了权限")
                }
            }
        }

        tab_layout.g {
            h { index, selectIndexList, selected, fromUser ->
                if (fromUser && !selected) {
                    searchType = selectIndexList.first()
                    presenter.searchItems(et_search.text.toString().trim(), searchType)

                    if (searchType == 0) {
                        et_search.hint = "请输入商品名称、条码、编号"
                    } else {
                        et_search.hint = "请输入品牌名称"
                    }
                }
            }
        }

        tv_cleanHistory.setOnClickListener {
            // Deletes only rows stored with searchType "1", the same filter loadSearchHistory
            // reads with.
            LitePal.deleteAll(SearchHistory::class.java, "searchType = ?", "1")
            ll_history.visibility = View.GONE
        }

        tv_toCart.setOnClickListener {
            // Posts the plain string "to_cart" on the default EventBus before closing, so
            // subscribers decide what it does.
            EventBus.getDefault().post("to_cart")
            finish()
        }

        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank box puts the screen back in its start state: results hidden, hot words
                // and history reloaded, clear icon and suggestions hidden.
                if (StringUtil.isBlank(s.toString())) {
                    sticky_layout.visibility = View.GONE
                    loadHotSearch()
                    loadSearchHistory()
                    iv_clean.visibility = View.GONE
                    rcv_keyword.visibility = View.GONE
                } else {
                    iv_clean.visibility = View.VISIBLE
                    // In brand mode no suggestions are shown while typing; only an explicit search
                    // runs.
                    if (searchType == 0) {
                        filterKeywords()
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        tv_search.setOnClickListener {
            hideKeyboard()
            presenter.searchItems(et_search.text.toString().trim(), searchType)
        }

        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                presenter.searchItems(et_search.text.toString().trim(), searchType)
                // Returning true consumes the search action so default IME handling is skipped;
                // other actions return false and pass through.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * 加载搜索历史
     */
    fun loadSearchHistory() {
        // Re-reads the stored history and builds a new adapter on each call, so the list always
        // matches the database.
        val historyList = LitePal.where("searchType = ?", "1").find(SearchHistory::class.java).toMutableList()
        if (CollectionUtils.isEmptyList(historyList)) {
            ll_history.visibility = View.GONE
            return
        }

        ll_history.visibility = View.VISIBLE
        rcv_history.adapter = object : BaseQuickAdapter<SearchHistory, BaseViewHolder>(R.layout.item_goods_history_search, historyList) {
            override fun convert(holder: BaseViewHolder, item: SearchHistory) {
                holder.setText(R.id.tv_keyword, item.keyword)
                holder.getView<TextView>(R.id.tv_keyword).setOnClickListener {
                    et_search.setText(item.keyword)
                    presenter.searchItems(item.keyword, searchType)
                }
                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    // Removes the row from the adapter first, then deletes every stored row with
                    // that keyword and searchType "1"; the panel hides once the adapter has no
                    // rows left.
                    remove(item)
                    LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", item.keyword, "1")
                    if (CollectionUtils.isEmptyList(data)) {
                        ll_history.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * 加载热门搜索
     */
    fun loadHotSearch() {
        // Collects the six configured hot words in order, skipping blank ones; if only words 2 and
        // 5 are set, the grid shows two cells.
        val hotSearchList = ArrayList<String>()

        hotSearchList.apply {
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord1)) {
                add(AppState.commonSetting.searchHotWord1)
            }
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord2)) {
                add(AppState.commonSetting.searchHotWord2)
            }
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord3)) {
                add(AppState.commonSetting.searchHotWord3)
            }
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord4)) {
                add(AppState.commonSetting.searchHotWord4)
            }
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord5)) {
                add(AppState.commonSetting.searchHotWord5)
            }
            if (!StringUtil.isBlank(AppState.commonSetting.searchHotWord6)) {
                add(AppState.commonSetting.searchHotWord6)
            }
        }

        // With no configured words the whole hot-search panel is hidden.
        if (CollectionUtils.isEmptyList(hotSearchList)) {
            ll_hotSearch.visibility = View.GONE
            return
        }

        ll_hotSearch.visibility = View.VISIBLE
        rcv_hotSearch.adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_goods_hot_search, hotSearchList) {
            override fun convert(holder: BaseViewHolder, item: String) {
                holder.setText(R.id.tv_hotSearch, item)
                holder.getView<TextView>(R.id.tv_hotSearch).setOnClickListener {
                    et_search.setText(item)
                    presenter.searchItems(item, searchType)
                }
            }
        }
    }

    /**
     * 加载商品提示
     */
    fun initKeywordList() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_keyword)
        keywordAdapter = object : BaseQuickAdapter<GoodsName, BaseViewHolder>(R.layout.item_goods_keyword, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: GoodsName) {
                val searchKey = et_search.text.toString()
                // Highlights the first exact occurrence of the typed text; for name "green tea"
                // and text "tea", index 6 and end 9 colour the last three characters red.
                val index = item.itemName.indexOf(searchKey)
                if (index >= 0) {
                    val end = index + searchKey.length
                    val ss = SpannableStringBuilder(item.itemName).apply {
                        setSpan(ForegroundColorSpan(Color.RED), index, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    }
                    holder.setText(R.id.tv_keyword, ss)
                } else {
                    holder.setText(R.id.tv_keyword, item.itemName)
                }

                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    et_search.setText(item.itemName)
                    presenter.searchItems(item.itemName, searchType)
                    // setText runs the text watcher synchronously, which may show this list again
                    // through filterKeywords, so it is hidden only after that.
                    rcv_keyword.visibility = View.GONE
                }
            }
        }
        rcv_keyword.adapter = keywordAdapter
    }

    fun filterKeywords() {
        val searchKey = et_search.text.toString()
        // 每个字符后插入 %，做模糊匹配
        val keyword = StringBuffer()
        // Builds a pattern with a wildcard after each character, so "abc" becomes "a%b%c%" and the
        // query below uses "%a%b%c%".
        searchKey.toCharArray().forEach {
            keyword.append("$it%")
        }

        // Matches names holding the typed characters in order with anything between them, such as
        // "a-b-c" for "abc".
        var keywordList = LitePal.where("itemName like ?", "%$keyword").find(GoodsName::class.java)
        // Sorting is skipped for zero or one match.
        if (keywordList.size > 1) {
            // 按关键字在名称中出现的位置排序，未出现的排在最后
            keywordList.sortWith { o1, o2 ->
                var index1 = o1.itemName.indexOf(searchKey)
                if (index1 < 0) {
                    // Names without the contiguous text get 9999, which sorts them after every
                    // name that contains it; for "tea", "tea cup" (0) comes before "green tea"
                    // (6).
                    index1 = 9999
                }
                var index2 = o2.itemName.indexOf(searchKey)
                if (index2 < 0) {
                    index2 = 9999
                }

                // The list's sortWith is stable, so ties keep the order the database returned.
                compareValues(index1, index2)
            }
        }

        if (CollectionUtils.isEmptyList(keywordList)) {
            rcv_keyword.visibility = View.GONE
        } else {
            rcv_keyword.visibility = View.VISIBLE
            // The adapter is created in initKeywordList and only gets its data here.
            keywordAdapter.v0(keywordList)
        }
    }

    override fun onDataChanged() {
        showLoading("正在查询...")
    }

    override fun onDataCleared() {
        hideLoading()
    }

    /**
     * Any result, even an empty one, replaces the start panels and suggestions with the result
     * area.
     */
    override fun onGroupsLoaded(goodsGroupList: List<GoodsGroup>) {
        sticky_layout.visibility = View.VISIBLE
        ll_history.visibility = View.GONE
        ll_hotSearch.visibility = View.GONE
        rcv_keyword.visibility = View.GONE

        if (CollectionUtils.isEmptyList(goodsGroupList)) {
            // An empty result passes true to r0 and leaves groups and rows as they were.
            goodsAdapter!!.r0(true)
        } else {
            goodsAdapter!!.r0(false)
            // A non-empty result passes false to r0, replaces the groups and redraws every row.
            goodsAdapter!!.groups = goodsGroupList
            goodsAdapter!!.notifyDataSetChanged()
        }
    }

    fun flyToCart(iv_pic: ImageView) {
        // Passes the tapped image with rl_content and tv_toCart to CartFlyAnimator.
        CartFlyAnimator.flyToCart(activity, iv_pic, rl_content, tv_toCart)
    }

    fun updateCartSummary() {
        // Cart lines are kept per branch, keyed by the current admin's dbBranchNo.
        val goodsList = AppState.goodsGroups[AppState.admin.dbBranchNo]
        if (CollectionUtils.isEmptyList(goodsList)) {
            tv_count.text = "0"
            tv_money.text = "0.0"
            return
        }

        // Counts are doubles summed and then truncated, so counts 1.5 and 2 show "3".
        val goodsCount = goodsList!!.sumByDouble { it.count }.toInt()
        tv_count.text = goodsCount.toString()

        // Only lines with a positive count add to the total, each as the resolved promotion price
        // times count; two lines at 2.5 with count 2 sum to 10.0 before formatting.
        var goodsMoney = goodsList
            .filter { it.count > 0 }
            .sumByDouble {
                NumberUtils.multiplyDoubles(PromotionHelper.resolvePrice(it), it.count)
            }
        tv_money.text = NumberUtils.formatDouble(goodsMoney)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data is ignored for every request code.
        if (data == null) {
            return
        }

        when (requestCode) {
            firstValue -> {
                //处理扫描结果。
                val obj = data.getParcelableExtra<Parcelable>("SCAN_RESULT") as HmsScan
                if (obj != null) {
                    // A scan with a blank display value does nothing.
                    if (StringUtil.isBlank(obj.showResult)) {
                        return
                    }
                    var barCode = obj.showResult
                    // 价签条码按 "o" 分为四段时，取第三段
                    if (PreferenceStore.getInstance().getBooleanOrDefault("priceTag", AppEnvironment.isLocalEnv())) {
                        if (barCode.contains("o")) {
                            val strSplit = barCode.split("o")
                            // For "AoBoCoD" the parts are A, B, C, D and "C" is kept; a code that
                            // splits into any other count is used whole.
                            if (strSplit.size == 4) {
                                barCode = strSplit[2]
                            }
                        }
                    }

                    // Putting the code in the box runs the text watcher before the search starts.
                    et_search.setText(barCode)
                    presenter.searchItems(barCode, searchType)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts the plain string "count_cart" on the default EventBus as the screen is destroyed.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Redraws the rows and recomputes the footer from AppState each time the activity comes
        // back from being stopped.
        goodsAdapter!!.notifyDataSetChanged()
        updateCartSummary()
    }
}
