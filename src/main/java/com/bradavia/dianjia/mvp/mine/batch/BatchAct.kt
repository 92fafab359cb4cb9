/*
 * Screen that looks up a goods item by typed keyword, camera scan or a saved search, then lists
 * batch records for the chosen item. Each keyword goes to the presenter's searchGoods, and the
 * presenter answers through showGoods(list). An empty result brings back the history panel, one
 * match is shown directly, and several matches are offered in a selection popup built on
 * goodsAdapter. showGoods(goods) fills the goods panel, puts a loading placeholder in the batch
 * list and asks the presenter for batches, which come back through showGoodsBatches. initData must
 * run before any presenter result, because the callbacks expect both adapters to exist.
 */
package com.bradavia.dianjia.mvp.mine.batch

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.makeramen.roundedimageview.RoundedImageView
import com.permissionx.guolindev.PermissionX
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsBatch
import com.bradavia.dianjia.bean.SearchHistory
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.goods.scan.ScanAct
import d.f.a.a.c.s
import app.api.ApiUrls
import app.goods.list.GoodsViewHelper
import app.goods.search2.GoodsSearchPresenter
import app.goods.search2.GoodsSearchView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.NumberUtils
import app.widget.RecyclerViewHelper
import org.litepal.LitePal

class BatchAct: BaseMvpActivity<GoodsSearchView, GoodsSearchPresenter>(), GoodsSearchView {
    /**
     * Created in initBatchList and bound to rcv_batch; showGoodsBatches refills it for each goods
     * item that is opened.
     */
    var batchAdapter: d.e.a.a.a.b<GoodsBatch, BaseViewHolder>? = null
    /**
     * Created in initGoodsAdapter; it gets data only when a search returns more than one goods,
     * and is then handed to the selection popup.
     */
    var goodsAdapter: d.e.a.a.a.b<Goods, BaseViewHolder>? = null

    /**
     * Null until the first search with several matches; kept so that a row click in goodsAdapter
     * can reach the popup that listed it.
     */
    var popup: BasePopupView?=null

    override fun getLayoutId(): Int
        = R.layout.act_mine_batch

    override fun createPresenter(): GoodsSearchPresenter {
        return GoodsSearchPresenter(this)
    }

    override fun showLoading() {
        showLoadingDialog("正在查询...")

    }

    override fun hideLoading() {
        hideLoadingDialog()
    }

    override fun showGoods(goodsList: List<Goods>) {
        // No match hides the goods panel and the batch list, then reloads history, which itself
        // stays hidden when no saved rows exist.
        if (CollectionUtils.isEmptyList(goodsList)) {
            findViewById<View>(R.id.ll_goods).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rcv_batch).visibility = View.GONE

            loadSearchHistory()

            return
        }

        // A single match skips the popup and opens that goods right away.
        if (goodsList.size == 1) {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
            showGoods(goodsList.first())
            return
        }

        findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE


        goodsAdapter!!.v0(goodsList)

        // Stored in popup so the row click listener built in initGoodsAdapter can call u() on it
        // after opening the chosen goods.
        popup = SelectPopup<Goods>(activity).show2("请选择", goodsAdapter!!)
    }

    override fun showGoodsBatches(goodsBatchList: List<GoodsBatch>) {
        batchAdapter!!.v0(goodsBatchList)

        // The list is filled first; only an empty result also gets the placeholder from
        // createEmptyView.
        if (CollectionUtils.isEmptyList(goodsBatchList)) {
            batchAdapter!!.t0(createEmptyView())
        }
    }

    /**
     * Listeners are registered before the adapters exist; this works only because they fire on
     * later user input, not during setup.
     */
    override fun initData(bundle: Bundle?) {
        MobclickAgent.onEvent(activity, "batch")

        findViewById<TextView>(R.id.tv_topTitle).text = "批次查询"

        initListeners()
        loadSearchHistory()
        initGoodsAdapter()
        initBatchList()
    }

    /**
     * Inflated against rcv_batch with attachToRoot false, so it takes that parent's layout params
     * but is not added to it; the caller passes it to batchAdapter.
     */
    fun createEmptyView(tip: String = "没有找到批次信息..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, this.findViewById<RecyclerView>(R.id.rcv_batch),
            false)

        val emptyText = emptyView.findViewById<TextView>(R.id.tv_notData)
        emptyText.text = tip

        // Swallow clicks on the placeholder
        emptyView.setOnClickListener { }

        return emptyView
    }

    /**
     * Used by showGoods(goods) while a batch request is running; same inflation rule as
     * createEmptyView.
     */
    fun createLoadingView(tip: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, this.findViewById<RecyclerView>(R.id.rcv_batch),
            false)

        val loadingText = loadingView.findViewById<TextView>(R.id.tv_loading)
        loadingText.text = tip

        // Swallow clicks on the placeholder
        loadingView.setOnClickListener { }

        return loadingView
    }

    fun initBatchList() {
        RecyclerViewHelper.setBaseVertical(activity, findViewById(R.id.rcv_batch))
        // Spacing 5, 5, 0, 0 is passed straight to RecyclerViewHelper.
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv_batch), 5, 5, 0, 0)

        batchAdapter = object : d.e.a.a.a.b<GoodsBatch, BaseViewHolder>(R.layout.item_mine_batch, ArrayList<GoodsBatch>()) {
            override fun K(helper: BaseViewHolder, batch: GoodsBatch) {
                helper.setText(R.id.tv_sheetNo, batch.sheetNo)
                // outQty is shown through toIntString and the two dates through extractDatePart.
                helper.setText(R.id.tv_count, NumberUtils.toIntString(batch.outQty))

                helper.setText(R.id.tv_productDate, DateUtils.extractDatePart(batch.productionDate))
                helper.setText(R.id.tv_effcetDate, DateUtils.extractDatePart(batch.effcetDate))
            }
        }

        findViewById<RecyclerView>(R.id.rcv_batch).adapter = batchAdapter
    }

    fun initGoodsAdapter() {
        goodsAdapter = object : d.e.a.a.a.b<Goods, BaseViewHolder>(R.layout.item_goods_select, ArrayList<Goods>()) {
            override fun K(helper: BaseViewHolder, goods: Goods) {
                // picUrl may list several images separated by commas; only the first is shown
                val picRealUrl = if (goods.picUrl.contains(",")) {
                    goods.picUrl.split(",")[0]
                } else {
                    goods.picUrl
                }
                // Example: itemNo "1001" with picUrl "a.jpg,b.jpg" loads bdItemPicUrl +
                // "1001/a.jpg"; the placeholder shows while loading and the error image if loading
                // fails.
                Glide.with(activity).load(ApiUrls.bdItemPicUrl + goods.itemNo + "/" + picRealUrl).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(helper.getView<ImageView>(R.id.iv_pic))

                GoodsViewHelper.setStockType(activity, helper.getView(R.id.tv_stockType), goods)

                helper.setText(R.id.tv_itemName, goods.itemName)
                helper.setText(R.id.tv_itemNo, goods.itemNo)
                helper.setText(R.id.tv_itemSubNo, goods.itemSubno)
                helper.setText(R.id.tv_itemSize, goods.itemSize)
                helper.setText(R.id.tv_price, NumberUtils.formatDouble(goods.price))

                // The row opens its goods in the panel first; popup may still be null, hence the
                // safe call.
                helper.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    showGoods(goods)

                    popup?.u()
                }
            }
        }
    }

    fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Camera permission is requested on every tap; once granted, ScanAct is opened for a
        // result with firstValue, and its answer returns in onActivityResult.
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            PermissionX.init(activity)
                .permissions(Manifest.permission.CAMERA)
                .onExplainRequestReason { scope, permissions ->
                    scope.showRequestReasonDialog(permissions, "使用扫码时需要获取相机权限", "确定", "取消")
                }
                .onForwardToSettings { scope, permissions ->
                    scope.showForwardToSettingsDialog(permissions, "请在应用设置中开启相机权限", "确定", "取消")
                }
                .request { isGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
                    if (isGranted) {
                        openActivityForResult(ScanAct::class.java, firstValue)
                    } else {
                        s.c("您拒绝了权限")
                    }
                }
        }

        // Only the search IME action is consumed; other actions return false so the field keeps
        // its default handling.
        findViewById<EditText>(R.id.et_content).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()

                val keyword = findViewById<EditText>(R.id.et_content).text.toString()
                // Surrounding spaces are trimmed before the query reaches the presenter.
                presenter.searchGoods(keyword.trim())

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        findViewById<TextView>(R.id.tv_cleanHistory).setOnClickListener {
            // Only rows with searchType "2" are deleted, so saved searches of other types remain;
            // the panel is hidden without rebuilding its adapter.
            LitePal.deleteAll(SearchHistory::class.java, "searchType = ?", "2")
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
        }
    }

    fun showGoods(goods: Goods) {
        findViewById<View>(R.id.ll_goods).visibility = View.VISIBLE

        // Same first-image rule as the rows in goodsAdapter: text before the first comma, or the
        // whole picUrl.
        val picRealUrl = if (goods.picUrl.contains(",")) {
            goods.picUrl.split(",")[0]
        } else {
            goods.picUrl
        }
        Glide.with(activity).load(ApiUrls.bdItemPicUrl + goods.itemNo + "/" + picRealUrl).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(findViewById<RoundedImageView>(R.id.iv_pic))

        GoodsViewHelper.setStockType(activity, findViewById(R.id.tv_stockType), goods)

        findViewById<TextView>(R.id.tv_itemName).text = goods.itemName
        findViewById<TextView>(R.id.tv_itemNo).text = goods.itemNo
        findViewById<TextView>(R.id.tv_itemSubNo).text = goods.itemSubno
        findViewById<TextView>(R.id.tv_itemSize).text = goods.itemSize
        findViewById<TextView>(R.id.tv_price).text = NumberUtils.formatDouble(goods.price)

        // The list is made visible with the loading placeholder before the request, so the user
        // sees loading until showGoodsBatches answers.
        findViewById<RecyclerView>(R.id.rcv_batch).visibility = View.VISIBLE
        batchAdapter!!.t0(createLoadingView())

        // Batches are looked up by itemNo alone.
        presenter.loadGoodsBatches(goods.itemNo)
    }

    fun loadSearchHistory() {
        // Reads saved searches of type "2"; each call builds a fresh adapter over this list.
        val searchHistories = LitePal.where("searchType = ?", "2").find(SearchHistory::class.java).toList()
        if (CollectionUtils.isEmptyList(searchHistories)) {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
            return
        }

        findViewById<LinearLayout>(R.id.ll_history).visibility = View.VISIBLE

        RecyclerViewHelper.setBaseVertical(activity, findViewById(R.id.rcv_history))
        RecyclerViewHelper.setItemDecoration(findViewById(R.id.rcv_history), 5, 5, 0, 0)

        val historyAdapter = object : d.e.a.a.a.b<SearchHistory, BaseViewHolder>(R.layout.item_goods_history_search, searchHistories) {
            override fun K(helper: BaseViewHolder, history: SearchHistory) {
                helper.setText(R.id.tv_keyword, history.keyword)
                // Tapping a saved keyword copies it into the search box and searches with it as
                // stored, without the trim used for typed input.
                helper.getView<TextView>(R.id.tv_keyword).setOnClickListener {
                    findViewById<EditText>(R.id.et_content).setText(history.keyword)

                    presenter.searchGoods(history.keyword)
                }
                // The row is removed from the adapter, then every stored row with that keyword and
                // type "2" is deleted, so duplicates of one keyword all go at once.
                helper.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    this.q0(history)

                    LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", history.keyword, "2")

                    // Once S() is empty, the whole history panel is hidden.
                    if (CollectionUtils.isEmptyList(S())) {
                        findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.rcv_history).adapter = historyAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only resultCode equal to thirdValue is handled and requestCode is not checked; missing
        // data or extras end the method silently.
        if (resultCode == thirdValue) {
            data ?: return

            val bundle = data.extras ?: return
            // A missing "scanResult" extra becomes an empty string; the trimmed value is shown in
            // the search box and searched.
            val result = bundle.getString("scanResult", "").trim()
            findViewById<EditText>(R.id.et_content).setText(result)

            presenter.searchGoods(result)
        }
    }
}
