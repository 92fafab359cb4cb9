/*
 * Cart screen fragment that splits the goods in AppState.goodsGroups into order groups and shows
 * them through CartAdapter. initViews sets up the listeners and the adapter, then asks
 * CartPresenter to load the cart. The CartView callbacks showGoods and showEmpty render the
 * result. When the fragment becomes visible again, through onHiddenChanged or onResume,
 * reloadIfChanged either reloads from the presenter or rebuilds from the current state. A
 * draggable order-count button opens a summary popup on a short tap, and two icons start camera
 * scanning or clear the cart.
 */
package app.cart.adapter

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.config.AppState
import app.mvp.base.BasePresenterFragment
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.NumberUtils
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.dialog.CartOrderPopup
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.main.cart.CartPresenter
import com.permissionx.guolindev.PermissionX
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.fragment_cart.*

class CartFragment : BasePresenterFragment<CartView, CartPresenter>(), CartView {


    // Rebuilt in place by showGoods and emptied by showEmpty; this same list object is given to
    // CartAdapter and to the order popup.
    val groups: MutableList<GoodsGroup> = ArrayList()

    // Last value seen in onHiddenChanged; onResume skips the reload while this is true.
    private var hidden = false
    private var firstLoad = true

    // Assigned in initViews; showGoods and showEmpty dereference it with !!, so they must not run
    // before initViews.
    var adapter: CartAdapter? = null

    // Cast from the host activity in initViews, so the fragment must be hosted by MainAct;
    // updateMainCart fails if called earlier.
    lateinit var mainAct: MainAct

    override fun createPresenter(): CartPresenter {
        return CartPresenter(this)
    }

    // Hiding only records the flag, and showing again triggers reloadIfChanged.
    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        if (hidden) {
            return
        }
        reloadIfChanged()
    }

    override fun getLayoutId(): Int = R.layout.fragment_cart

    // Listeners are attached first, the loading panel is shown instead of the list, and only then
    // is the cart requested.
    override fun initViews(savedInstanceState: Bundle?, view: View) {
        mainAct = activity as MainAct

        initClickListeners()

        btn_orderCount.visibility = View.GONE
        refreshLayout.visibility = View.GONE
        ll_loading.visibility = View.VISIBLE
        rcv_goods.layoutManager = LinearLayoutManager(rxActivity)
        adapter = CartAdapter(this, groups)
        rcv_goods.adapter = adapter

        presenter.loadCart(false)
    }


    override fun hideLoading() = bHideLoading()

    override fun showLoading() = bShowLoading("正在加载...")

    // Own-branch goods become up to two groups, and each other key in AppState.goodsGroups becomes
    // one supplier group; the adapter and the header controls are then updated from the result.
    @SuppressLint("SetTextI18n")
    override fun showGoods() {
        // Cleared first so that repeated calls rebuild the groups instead of appending duplicates.
        groups.clear()
        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE
        updateMainCart()
        AppState.goodsGroups.forEach {
            if(it.key == AppState.admin.dbBranchNo){  //本店商品按库存类型拆成两单
                // stockType "0" goes to goodsType "0" with the normal start amount, and any other
                // value goes to goodsType "1" with the refrigeration amount; for example, stock
                // types "0","1","0" give a "1" group with 1 item and a "0" group with 2 items.
                if (!CollectionUtils.isEmptyList(it.value.filter { good -> good.stockType != "0" })) {
                    GoodsGroup().also { group ->
                        group.goodsType = "1"
                        group.sourceName = AppState.admin.dbBranchName
                        group.sourceNo = AppState.admin.dbBranchNo
                        group.startMoney = NumberUtils.formatMoneyStr(AppState.commonSetting.refrigeration)
                        group.goodsList = it.value.filter { good -> good.stockType != "0" } as MutableList<Goods>
                        // Inserting at index 0 keeps own-branch groups ahead of supplier groups
                        // whatever the map order; the "0" group is added last, so it ends up
                        // first.
                        groups.add(0, group)
                    }
                }
                if (!CollectionUtils.isEmptyList(it.value.filter { good -> good.stockType == "0" })) {
                    GoodsGroup().also { group ->
                        group.goodsType = "0"
                        group.sourceName = AppState.admin.dbBranchName
                        group.sourceNo = AppState.admin.dbBranchNo
                        group.startMoney = NumberUtils.formatMoneyStr(AppState.commonSetting.normal)
                        group.goodsList = it.value.filter { good -> good.stockType == "0" } as MutableList<Goods>
                        groups.add(0, group)
                    }
                }
            }else{//其他供货方的商品各成一单
                if (!CollectionUtils.isEmptyList(it.value)) {
                    GoodsGroup().also { group ->
                        group.goodsType = "2"
                        // Name, number and start price are taken from the first item, so every
                        // item under one key is assumed to share the same source; first() is
                        // reached only after the emptiness check.
                        group.sourceName = it.value.first().sourceName
                        group.sourceNo = it.value.first().sourceNo
                        group.startMoney = NumberUtils.roundAmount(it.value.first().startPrice)
                        group.goodsList = it.value
                        groups.add(group)
                    }
                }
            }
        }

        // Also reached when every entry is empty, which leaves the same UI state as showEmpty.
        if (CollectionUtils.isEmptyList(groups)) {
            adapter!!.r0(true)
            iv_delete.visibility = View.INVISIBLE
            btn_orderCount.visibility = View.GONE
        } else {
            adapter!!.r0(false)
            adapter!!.groupList = groups
            adapter!!.notifyDataSetChanged()
            iv_delete.visibility = View.VISIBLE
            btn_orderCount.visibility = View.VISIBLE
            // The label shows the number of groups, for example 3 groups give "共3单".
            btn_orderCount.text = "共" + groups.size + "单"

        }
    }

    override fun showEmpty() {
        groups.clear()
        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE
        adapter!!.r0(true)
        iv_delete.visibility = View.INVISIBLE
        btn_orderCount.visibility = View.GONE
        updateMainCart()
    }

    private fun initClickListeners() {
        refreshLayout.E {
            it.a()
            presenter.loadCart(true)
        }

        iv_scan.setOnClickListener {
            // The rationale and settings callbacks are registered before request(), and the
            // scanner opens only when camera permission is granted.
            val request = PermissionX.init(rxActivity).permissions(Manifest.permission.CAMERA)
            request.onExplainRequestReason(CameraRationale)
            request.onForwardToSettings(CameraDenied)
            request.request { granted, grantedList, deniedList ->
                if (granted) {
                    openActivity(ScanOrderAct::class.java)
                }else{
                    s.c("您拒绝了权限")
                }
            }
        }

        iv_delete.setOnClickListener {
            ConfirmDialog(rxActivity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    // Only index 1, the confirm side, clears the cart and logs the "cleanCart"
                    // analytics event.
                    when (index) {
                        1 -> {
                            presenter.clearCart()
                            MobclickAgent.onEvent(rxActivity, "cleanCart")
                        }
                    }
                }
            }).showWithLeft("确定清空购物车商品？", "取消", "确定", 1)
        }

        setOrderBtnTouchListener()
    }

    //设置订单事件监听
    private var downTime: Long = 0
    // downRawX/downRawY move along with each move event, while startX/startY keep the press point;
    // on release the two are compared to tell a tap from a drag.
    private var downRawX = 0
    private var downRawY = 0
    private var startX = 0
    private var startY = 0
    // Captured from rl_content on each press and used as the drag bounds.
    private var parentWidth = 0
    private var parentHeight = 0
    private var right = 0
    private var bottom = 0
    private var left = 0
    private var top = 0
    private fun setOrderBtnTouchListener() {
        btn_orderCount.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    //获取控件父布局的宽和高
                    val parent = rl_content
                    parentHeight = parent.height
                    parentWidth = parent.width
                    //记录按下的时间
                    downTime = System.currentTimeMillis()
                    downRawX = event.rawX.toInt() //获取点击的位置（距离屏幕左上角的距离）
                    startX = downRawX
                    downRawY = event.rawY.toInt()
                    startY = downRawY
                }
                MotionEvent.ACTION_MOVE -> {
                    //因为每次dx和dy只是控件到手机左上角的距离所以需要加上移动的距离，否则就只移动一点点
                    val dx = event.rawX.toInt() - downRawX
                    val dy = event.rawY.toInt() - downRawY
                    //获取控件到手机左边，上边，右边，下边的距离
                    left = view.left + dx
                    top = view.top + dy
                    right = view.right + dx
                    bottom = view.bottom + dy
                    //判断控件在移动过程中右不在屏幕的中
                    if (left < 0) {
                        left = 0
                        right = left + view.width
                    }
                    if (right > parentWidth) {
                        right = parentWidth
                        left = right - view.width
                    }
                    if (top < 0) {
                        top = 0
                        bottom = top + view.height
                    }
                    if (bottom > parentHeight) {
                        bottom = parentHeight
                        top = bottom - view.height
                    }
                    //用layout使控件移动
                    view.layout(left, top, right, bottom)
                    // Resets the baseline so that the next move event adds only its own delta.
                    downRawX = event.rawX.toInt()
                    downRawY = event.rawY.toInt()
                }
                MotionEvent.ACTION_UP -> {
                    //在松开时判断判断按下的时间，一般来说点击按下的时间会比较短，所以加了1秒
                    if (System.currentTimeMillis() - downTime < 1000) {
                        //不能是直接点下，手指有无意识的上下移动，所以在一定范围内
                        if (Math.abs(startX - downRawX) < 5 && Math.abs(startY - downRawY) < 5) {
                            val cartOrderPopup = CartOrderPopup(rxActivity)
                            // The popup gets the current groups plus the totals computed by the
                            // presenter.
                            cartOrderPopup.showOrderPopup(groups,
                                presenter.totalNum(), presenter.totalAmount(), presenter.discountAmount(), presenter.payAmount())
                        }
                    }
                    // layout() alone can be undone by the next layout pass, so the dragged
                    // position is stored as top-left margins in new layout params.
                    val params  = RelativeLayout.LayoutParams(view.width, view.height)
                    params.setMargins(view.left, view.top, 0, 0)
                    view.layoutParams = params
                }
            }
            // Returning false lets the button's own touch handling still run after this listener.
            false
        }

    }

    // Tells the host activity that the cart items changed; it needs mainAct, so it only works
    // after initViews.
    fun updateMainCart() {
        mainAct.onItemsUpdated()
    }

    //有商品变动时重新请求购物车，否则直接刷新列表
    private fun reloadIfChanged() {
        // A single goods item with isChange set anywhere forces a full reload; otherwise the list
        // is rebuilt from the state already in memory.
        var isChange = false
        AppState.goodsGroups.forEach { entry ->
            if(entry.value.any {
                    it.isChange
                }){  isChange = true }

        }

        if (isChange) {
            presenter.loadCart(true)
        } else {
            showGoods()
        }
    }

    // While hidden, the reload is left to onHiddenChanged.
    override fun onResume() {
        super.onResume()
        // firstLoad is cleared after the check, so the first resume skips the reload started by initViews.
        if (!hidden && !firstLoad) {
            reloadIfChanged()
        }
        firstLoad = false
    }
}
