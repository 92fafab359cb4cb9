/*
 * Shows a two-level goods category list beside a goods list, and lets the user pick categories,
 * sort by price, filter by brand, refresh, search, open OfenBuyAct or scan an order after a camera
 * permission check. initViews wires the click, refresh and tab listeners, builds the category and
 * goods adapters, then asks GoodsPresenter for categories; the presenter answers through
 * showClasses and showGoods. showClasses restores the positions remembered by clsAdapter and hands
 * the chosen pair to selectClass, which routes the load by whether the second-level class has a
 * supplierNo. selectedClsSecond keeps the last selection so pull-to-refresh can repeat the same
 * load.
 */
package com.bradavia.dianjia.mvp.main.goods

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.GoodsClsSecond
import com.bradavia.dianjia.dialog.BrandPopup
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.dianjia.mvp.home.ofen.OfenBuyAct
import com.bradavia.dianjia.mvp.main.MainAct
import d.f.a.a.c.s
import d.n.b.e_2
import app.ViewIds
import app.goods.list.GoodsImageListener
import app.goods.list.GoodsAdapterHelper
import app.mvp.base.BasePresenterFragment
import app.goods.category.CartFlyAnimator
import app.goods.category.GoodsClsAdapter
import app.goods.category.GoodsClsView
import app.util.CollectionUtils
import app.util.StringUtil
import app.config.AppEnvironment
import app.config.AppState
import app.widget.RecyclerViewHelper
import app.client.core.util.ui.SlideAnimations

class GoodsFragment : BasePresenterFragment<GoodsClsView, GoodsPresenter>(), GoodsClsView, GoodsImageListener {
    override fun getLayoutId(): Int
        = R.layout.fragment_goods

    /**
     * Assigned in initViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mainAct: MainAct
        private set
    private lateinit var clsAdapter: GoodsClsAdapter
    private lateinit var goodsAdapter: d.e.a.a.a.b<Goods, BaseViewHolder>
    /**
     * Holds the last second-level class passed to selectClass, even a null one or one with a blank
     * clsNo. The refresh listener and selectSupplierClass branch on it.
     */
    var selectedClsSecond: GoodsClsSecond? = null
        private set

    /**
     * Set only through setLoadingState; while it is true, neither setLoadingState nor onResume
     * calls goodsAdapter.j().
     */
    private var loading = false
    private var firstResume = true


    fun setLoadingState(isLoading: Boolean) {
        loading = isLoading
        if (!loading) {
            goodsAdapter.j()
        }
    }

    /**
     * Forwards the reload to the hosting MainAct instead of loading anything here.
     */
    override fun onReload() {
        mainAct.onItemsUpdated()
    }

    override fun onResume() {
        super.onResume()
        firstResume = false

        if (!loading && !firstResume) {
            goodsAdapter.j()
        }
    }

    override fun initViews(bundle: Bundle?, view: View) {
        // Throws ClassCastException unless activity is a MainAct. Later code reads colors and
        // views from mainAct.
        mainAct = activity as MainAct
        setupListeners()

        // The adapter receives this fragment as its GoodsClsView.
        clsAdapter = GoodsClsAdapter(this)

        this.view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).layoutManager = LinearLayoutManager(rxActivity)
        this.view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).adapter = clsAdapter
        // The category list stays hidden until showClasses gets a non-empty list and slides it in.
        this.view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).visibility = View.GONE

        RecyclerViewHelper.setBaseVertical(rxActivity, this.view!!.findViewById<RecyclerView>(ViewIds.rcv_goods))
        RecyclerViewHelper.setItemDecoration(this.view!!.findViewById<RecyclerView>(ViewIds.rcv_goods), 2, 2, 0, 0)

        goodsAdapter = GoodsAdapterHelper.createAdapter(rxActivity, 1, this)
        // Passes a loading placeholder to goodsAdapter.t0; showGoods and showClasses later pass an
        // empty-state view the same way.
        goodsAdapter.t0 (createLoadingView())

        // 尾部占位视图
        val view = LayoutInflater.from(rxActivity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.G(view)

        this.view!!.findViewById<RecyclerView>(ViewIds.rcv_goods).adapter = goodsAdapter

        // Runs last because the presenter answers through showClasses and showGoods, which read
        // both lateinit adapters assigned above.
        presenter.loadCategories()
    }

    override fun showLoading() {
        super.showLoadingDialog()
    }
    override fun hideLoading() {
        hideLoading(200)
    }

    override fun showGoods(goodsList: List<Goods>) {
        // An empty list clears the rows and swaps in the empty-state view. A non-empty list jumps
        // back to the top, so a newly chosen category does not open mid-scroll.
        if (CollectionUtils.isEmptyList(goodsList)) {
            goodsAdapter.v0(ArrayList())
            goodsAdapter.t0( createEmptyView() )
        } else {
            goodsAdapter.v0(goodsList)
            view!!.findViewById<RecyclerView>(ViewIds.rcv_goods).scrollToPosition(0)
        }
    }

    /**
     * Inflated against rcv_goods for its layout parameters but not attached; the caller hands it
     * to the adapter. showGoods uses the default text, while showClasses passes its own.
     */
    fun createEmptyView(s1: String = "没有数据..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, this.view!!.findViewById<RecyclerView>(ViewIds.rcv_goods), false)
        (view.findViewById<View?>(R.id.tv_notData) as TextView).text = s1
        view.setOnClickListener(EmptyClickListener)
        return view
    }
    fun createLoadingView(s1: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, this.view!!.findViewById<RecyclerView>(ViewIds.rcv_goods), false)
        (view.findViewById<View?>(R.id.tv_loading) as TextView).text = s1
        view.setOnClickListener(LoadingClickListener)
        return view
    }

    /** EmptyView click监听 */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }
    private object LoadingClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    override fun showClasses(goodsClsList: List<GoodsClsFirst>) {
        // With no categories, only the goods list's placeholder changes; rcv_cls stays hidden and
        // no selection is made.
        if (CollectionUtils.isEmptyList(goodsClsList)) {
            goodsAdapter.t0(createEmptyView( "未找到类别信息" ))
            return
        }

        // 恢复展开状态
        if(goodsClsList.size > clsAdapter.firstPosition) {
            // Remembered positions are reused only while in range. With firstPosition 3 and a list
            // of two classes, the else branch picks the first class instead. The second level
            // applies the same check and falls back to its first entry.
            view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).animation = SlideAnimations.moveToRightVisible()
            // The chosen class is marked expanded only when AppEnvironment.isNotTrialEnv() returns
            // true.
            goodsClsList[clsAdapter.firstPosition].expanded = (AppEnvironment.isNotTrialEnv())
            clsAdapter.selectedFirst = (goodsClsList[clsAdapter.firstPosition])

            val goodsClsSecondList= clsAdapter.selectedFirst!!.goodsClsSecondList
            // selectedSecond is assigned only when the second level is non-empty; otherwise the
            // earlier value stays in place.
            if (!CollectionUtils.isEmptyList(goodsClsSecondList)) {
                clsAdapter.selectedSecond = (
                    (if(goodsClsSecondList.size > clsAdapter.secondPosition)
                            goodsClsSecondList[clsAdapter.secondPosition]
                        else    goodsClsSecondList.first()) as GoodsClsSecond
                )
            }
        }else {
            view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(ViewIds.rcv_cls).animation = SlideAnimations.moveToRightVisible()
            // first() cannot throw here, since the empty case returned above.
            goodsClsList.first().expanded = (AppEnvironment.isNotTrialEnv())
            clsAdapter.selectedFirst = (goodsClsList.first())

            val goodsClsSecondList= clsAdapter.selectedFirst!!.goodsClsSecondList
            if (!CollectionUtils.isEmptyList(goodsClsSecondList)) {
                clsAdapter.selectedSecond = (
                    (if(goodsClsSecondList.size > clsAdapter.secondPosition)
                            goodsClsSecondList[clsAdapter.secondPosition]
                        else    goodsClsSecondList.first()) as GoodsClsSecond
                )
            }
        }

        // 更新UI
        clsAdapter.S().clear()
        clsAdapter.v0(goodsClsList as MutableList<GoodsClsFirst>)

        // 默认选择并加载商品
        if (clsAdapter.selectedFirst != null && clsAdapter.selectedSecond != null) {
            selectClass(clsAdapter.selectedFirst!!, clsAdapter.selectedSecond!!, true)
            return
        }
        // Without a complete first and second pair, no goods are requested and the empty view is
        // shown.
        showGoods(ArrayList())
    }

    override fun createPresenter(): GoodsPresenter {
        return GoodsPresenter(this)
    }


    /**
     * Public, so a selection can also come from outside the category list; showLoading is passed
     * on to whichever presenter load runs.
     */
    @SuppressLint("SetTextI18n")
    fun selectClass(firstCls: GoodsClsFirst, secondCls: GoodsClsSecond?, showLoading: Boolean = true) {
        selectedClsSecond = secondCls
        // The header row ll_clsMsg is hidden only when both supplierName and customDescription are
        // blank. Otherwise each of its text views shows only if its own field is set.
        if(StringUtil.isBlank(firstCls.supplierName)
            &&StringUtil.isBlank(firstCls.customDescription)){
            view!!.findViewById<LinearLayout>(ViewIds.ll_clsMsg).visibility = View.GONE
        }else{
            view!!.findViewById<LinearLayout>(ViewIds.ll_clsMsg).visibility = View.VISIBLE

            if(StringUtil.isBlank(firstCls.supplierName)){
                view!!.findViewById<TextView>(ViewIds.tv_clsMsg).visibility = View.GONE
            }else{
                view!!.findViewById<TextView>(ViewIds.tv_clsMsg).visibility = View.VISIBLE
                // For supplierName "A" and minDeliveryMomey 50, the text reads "A    起送价:50".
                view!!.findViewById<TextView>(ViewIds.tv_clsMsg).setText(firstCls.supplierName+"    起送价:"+firstCls.minDeliveryMomey)
            }

            if(StringUtil.isBlank(firstCls.customDescription)){
                view!!.findViewById<TextView>(ViewIds.tv_memo).visibility = View.GONE
            }else{
                view!!.findViewById<TextView>(ViewIds.tv_memo).visibility = View.VISIBLE
                view!!.findViewById<TextView>(ViewIds.tv_memo).setText(firstCls.customDescription)
            }
        }
        // A null or blank clsNo loads nothing and only passes a message to s.h. A blank supplierNo
        // loads goods items directly; otherwise loadSupplierInfo runs.
        if (secondCls == null||StringUtil.isBlank(secondCls.clsNo)) {
            s.h("未找到类别")
        }else{
            if(StringUtil.isBlank(secondCls.supplierNo)){
                presenter.loadGoodsItems(secondCls, showLoading)
            }else{
                presenter.loadSupplierInfo(secondCls, showLoading)
            }
        }
    }

    /**
     * Starts the cart animation from the goods image toward mainAct.tartgetView inside
     * mainAct.contentView.
     */
    override fun onImageLoaded(iv_pic: ImageView) {
        CartFlyAnimator
            .flyToCart(rxActivity, iv_pic, mainAct.contentView, mainAct.tartgetView)
    }

    private fun setupListeners() {
        // Scanning needs the camera. PermissionX first shows the rationale from
        // CameraRationaleHandler and sends users who denied it for good toward settings through
        // CameraDeniedHandler. It opens ScanOrderAct only when every requested permission is
        // granted.
        view!!.findViewById<LinearLayout>(ViewIds.ll_scanOrder).setOnClickListener {
            // 请求相机权限
            val request = PermissionX.init(rxActivity)
                .permissions(android.Manifest.permission.CAMERA)
            request.onExplainRequestReason(CameraRationaleHandler)
            request.onForwardToSettings(CameraDeniedHandler)
            request.request(object : RequestCallback {
                override fun onResult(isAllGranted: Boolean, deniedPermissions: List<String>, neverAskPermissions: List<String>) {
                    if (isAllGranted) {
                        openActivity(ScanOrderAct::class.java)
                    } else {
                        // Any denial, permanent or not, ends with this message passed to s.c.
                        s.c("您拒绝了权限")
                    }
                }
            })
        }
        view!!.findViewById<TextView>(ViewIds.tv_searchGoods).setOnClickListener{
            openActivity(SearchGoodsAct::class.java)
        }
        view!!.findViewById<LinearLayout>(ViewIds.ll_ofen).setOnClickListener{
            openActivity(OfenBuyAct::class.java)
        }
        // 刷新监听 - 重新加载当前类别数据
        view!!.findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).E { refreshlayout ->
            refreshlayout.a()
            // Emptied on every pull, before either reload starts.
            AppState.timestamps.clear()
            // Without a second-level selection, the whole category tree is fetched again.
            // Otherwise the same route as selectClass runs, without a showLoading argument.
            if(selectedClsSecond == null){
                presenter.loadCategories()
            }else{
                if(StringUtil.isBlank(selectedClsSecond!!.supplierNo)){
                    presenter.loadGoodsItems(selectedClsSecond!!)
                }else{
                    presenter.loadSupplierInfo(selectedClsSecond!!)
                }
            }
        }

        view!!.findViewById<DslTabLayout>(ViewIds.tab_layout).g {
            h { i, selectIndexList, reselect, fromUser ->
            if (selectIndexList.first() == 2) {
                /** 筛选 仅显示筛选的品牌列表 */
                presenter.sortType = selectIndexList.first()
                // sortType becomes 2 before the brand check, so it changes even when no popup
                // opens.
                if (CollectionUtils.isEmptyList(presenter.brandList)) {
                    s.h( "该类别没有品牌信息")
                } else {
                    val builder = e_2.a(rxActivity)
                    builder.k(view!!.findViewById<DslTabLayout>(ViewIds.tab_layout))
                    builder.o(false)
                    // The chosen brand numbers reach presenter.applyFilter as a single string.
                    val pop = BrandPopup(rxActivity, presenter.brandList, object : BrandPopup.BrandSelectListener{
                        override fun onBrandsSelected(brandNos: String) {
                            presenter.applyFilter(brandNos)
                        }
                    })
                    builder.e(pop)
                    pop.L()
                }
                // The price tab is greyed with secondaryColor whether or not the popup opened.
                view!!.findViewById<TextView>(ViewIds.tvSortPrice).setTextColor(mainAct.secondaryColor)
                view!!.findViewById<ImageView>(ViewIds.ivSortPrice).setColorFilter(mainAct.secondaryColor)
            } else if (selectIndexList.first() == 1 || presenter.sortType != selectIndexList.first()) {
                // Example: if priceAscending is false and price is tapped again, it becomes true
                // and the icon below switches to sort_up.
                if (reselect) {
                    // 重复点击价格 - 切换升序/降序
                    presenter.priceAscending = !presenter.priceAscending
                }
                presenter.sortType = selectIndexList.first()
                presenter.applyFilter()
                // The price text and icon use primaryColor only while tab 1 is the selected index.
                view!!.findViewById<TextView>(ViewIds.tvSortPrice).setTextColor(if (selectIndexList.first() == 1)mainAct.primaryColor else mainAct.secondaryColor)
                view!!.findViewById<ImageView>(ViewIds.ivSortPrice).setImageResource(if (presenter.priceAscending)R.mipmap.sort_up else R.mipmap.sort_dwon)
                view!!.findViewById<ImageView>(ViewIds.ivSortPrice).setColorFilter(if (selectIndexList.first() == 1)mainAct.primaryColor else mainAct.secondaryColor)
            }
            }
        }

    }

    /** 通过类别编号编码选中 */
    fun selectClsByNo(clsNo: String, sourceNo: String) {
        // selectSupplierClass calls this with an empty sourceNo.
        clsAdapter.selectByClsNo(clsNo, sourceNo)
    }

    /** 选择系统默认类 */
    fun selectSupplierClass() {
        // Nothing changes when the current second-level class already has a blank supplierNo.
        // Otherwise the first top-level class with a blank supplierNo is selected by its clsNo; if
        // there is none, nothing happens.
        if (selectedClsSecond != null && StringUtil.isBlank(selectedClsSecond!!.supplierNo)) {
            return
        }
        // 选择系统默认类别
        for (f in presenter.firstClsList) {
            if (StringUtil.isBlank(f.supplierNo)) {
                selectClsByNo(f.clsNo, "")
                return
            }
        }
    }


    /** 相机权限回调处理 */
    private object CameraRationaleHandler : ExplainReasonCallback {
        /**
         * PermissionX calls this when an explanation is due before asking for the camera again.
         */
        override fun onExplainReason(page: ExplainScope, permissions: List<String>) {
            page.showRequestReasonDialog(permissions, "使用扫码时需要获取相机权限", "确定", "取消")
        }
    }
    private object CameraDeniedHandler : ForwardToSettingsCallback {
        /**
         * Used after the camera permission was denied with don't-ask-again; it points the user to
         * the app settings.
         */
        override fun onForwardToSettings(page: ForwardScope, permissions: List<String>) { page.showForwardToSettingsDialog(permissions, "请在应用设置中开启相机权限", "确定", "取消") }
    }
}
