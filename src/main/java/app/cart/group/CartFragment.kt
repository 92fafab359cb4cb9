/*
 * Shows the cart as goods groups built from the shared AppState.goodsGroups map. It reloads
 * through NewCartPresenter when any item is marked changed, and otherwise regroups locally in
 * onShow. initViews must run first: it sets mainAct, wires the listeners, shows the loading view
 * and starts the first loadCart(false). Visibility changes and onResume go through
 * updateEmptyState. onShow, onHide, onLoad and onClear implement NavView. The order-count button
 * can be dragged inside rl_content and opens an order popup when tapped.
 */
package app.cart.group

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.config.AppState
import app.mvp.base.BasePresenterFragment
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.NumberUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.dialog.CartOrderPopup
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.main.MainAct
import com.bradavia.dianjia.mvp.main.new_cart.NewCartPresenter
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.PermissionBuilder
import d.f.a.a.c.s
import d.r.a.b.d.a.f_2
import d.r.a.b.d.d.g_2
import kotlin.math.abs

class CartFragment : BasePresenterFragment<NavView, NewCartPresenter>(), NavView {
    /**
     * Created in initViews; onShow and onHide dereference it with !!, so they need initViews to
     * have run.
     */
    var cartAdapter: CartGroupAdapter? = null
        private set
    /**
     * Rebuilt by onShow on every display and cleared by onHide; passed to the adapter at
     * construction and read by the order popup and the button count.
     */
    val goodsGroups: MutableList<GoodsGroup> = ArrayList<GoodsGroup>()
    /**
     * Last value from onHiddenChanged; onResume skips updating while it is true.
     */
    private var hidden = false
    /**
     * Raw screen coordinates of the previous touch event, advanced on each ACTION_MOVE so that
     * moves are applied as deltas.
     */
    private var lastX = 0
    private var lastY = 0
    /**
     * Pointer position at ACTION_DOWN; ACTION_UP compares it with lastX/lastY to tell a tap from a
     * drag.
     */
    private var touchStartX = 0
    private var touchStartY = 0

    /**
     * Candidate bounds of the dragged button, clamped to the container before v.layout is called.
     */
    private var buttonLeft = 0
    private var buttonTop = 0
    private var buttonRight = 0
    private var buttonBottom = 0
    /**
     * Size of rl_content, read on every ACTION_DOWN and used as the drag limits.
     */
    private var containerWidth = 0
    private var containerHeight = 0

    /**
     * Time of ACTION_DOWN; a release within 1000 ms counts towards a tap.
     */
    private var lastClickTime: Long = 0


    /**
     * Set in initViews; refreshMainAct throws UninitializedPropertyAccessException if it is called
     * before that.
     */
    private lateinit var mainAct: MainAct
    private var needsRefresh = true



    override fun createPresenter(): NewCartPresenter {
        return NewCartPresenter(this)
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_cart
    }

    /**
     * Only a fragment becoming visible triggers an update; hiding just records the flag.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        if (hidden) {
            return
        }
        updateEmptyState()
    }

    fun initListeners() {
        // The callback passed here reloads the cart with true, the same mode updateEmptyState uses
        // for changed items.
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).E(object :
            g_2 {
            override fun e(refreshlayout: f_2) {
                refreshlayout.a()
                presenter.loadCart(true)
            }
        })

        requireView().findViewById<ImageView>(ViewIds.iv_scan).setOnClickListener(View.OnClickListener {
            // PermissionX asks for CAMERA. It shows CameraRationale's reason dialog after a denial
            // and CameraDeniedRationale's settings dialog once the permission is permanently
            // refused; only a full grant opens ScanOrderAct.
            val request: PermissionBuilder = PermissionX.init(rxActivity)
                .permissions(Manifest.permission.CAMERA)
            request.onExplainRequestReason(CameraRationale)
            request.onForwardToSettings(CameraDeniedRationale)
            request.request(object : RequestCallback {
                override fun onResult(
                    allGranted: Boolean,
                    grantedPermissions: MutableList<String?>,
                    deniedPermissions: MutableList<String?>
                ) {
                    if (allGranted){
                        openActivity(ScanOrderAct::class.java)
                    } else {
                        s.c("您拒绝了权限")
                    }
                }
            })

        })
        requireView().findViewById<ImageView>(ViewIds.iv_delete).setOnClickListener {
            ConfirmDialog(rxActivity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    // Only choice 1 clears the cart and logs the cleanCart analytics event; any
                    // other index leaves the cart untouched.
                    if (index == 1) {
                        presenter.clearCart()
                        MobclickAgent.onEvent(rxActivity, "cleanCart")
                    }
                }
            }).showWithLeft("确定清空购物车商品？", "取消", "确定", 1)
        }

        // Returns false for every event, so the button's own touch handling still runs after this
        // listener.
        requireView().findViewById<Button>(ViewIds.btn_orderCount).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The container size is re-read on each press, so the bounds follow layout
                    // changes between drags.
                    containerHeight = requireView().findViewById<RelativeLayout>(ViewIds.rl_content)!!.height
                    containerWidth = requireView().findViewById<RelativeLayout>(ViewIds.rl_content)!!.width
                    lastClickTime = System.currentTimeMillis();
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                    touchStartX = lastX
                    touchStartY = lastY
                }

                MotionEvent.ACTION_UP -> {
                    // Tap test: the release comes under 1000 ms after the press, and the last move
                    // position is within 4 px of the start on both axes. For example, a press at
                    // (100,200) last moved to (103,198) opens the popup, but one moved to
                    // (106,200) does not.
                    if ((System.currentTimeMillis() - lastClickTime) < 1000 && (abs(lastX - touchStartX) < 5 && abs(lastY - touchStartY) < 5)) {
                        CartOrderPopup(rxActivity).showOrderPopup(
                            goodsGroups, presenter.cartOrderData(),
                            presenter.cartOrderOptions(),presenter.cartOrderExtras(), presenter.cartOrderState()
                        )
                    }
                    // Storing the dragged position as top-left margins keeps it through the next
                    // layout pass, which would otherwise undo the position set by v.layout during
                    // the drag.
                    val layoutParams = RelativeLayout.LayoutParams(v.width, v.height)
                    layoutParams.setMargins(v.left, v.top, 0, 0)
                    v.layoutParams = layoutParams
                }

                MotionEvent.ACTION_MOVE -> {
                    // Delta since the previous event, not since the press, so each move shifts the
                    // button from where it currently is.
                    val moveX = event.rawX.toInt() - lastX
                    val moveY = event.rawY.toInt() - lastY

                    //计算控件位置
                    buttonLeft = v.left + moveX
                    buttonTop = v.top + moveY
                    buttonRight = v.right + moveX
                    buttonBottom = v.bottom + moveY

                    //判断是否越界

                    if (buttonLeft < 0) {
                        // Pinning an edge and recomputing the opposite one keeps the size. The
                        // right and bottom checks run later, so they win when the view is larger
                        // than the container.
                        buttonLeft = 0
                        buttonRight = buttonLeft + v.width
                    }

                    // Example: width 200, containerWidth 1080, left 950 with no move gives right
                    // 1150. That is clamped to right 1080, so left becomes 880.
                    if (buttonRight > containerWidth) {
                        buttonRight = containerWidth
                        buttonLeft = buttonRight - v.width
                    }

                    if (buttonTop < 0) {
                        buttonTop = 0
                        buttonBottom = buttonTop + v.height
                    }

                    if (buttonBottom > containerHeight) {
                        buttonBottom = containerHeight
                        buttonTop = buttonBottom - v.height
                    }
                    v.layout(buttonLeft, buttonTop, buttonRight, buttonBottom)

                    // Advanced only here, so after a drag the ACTION_UP tap test compares the last
                    // move position with the start.
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }

                else -> {}
            }
            return@setOnTouchListener false
        }
    }


    fun refreshMainAct() {
        mainAct.onItemsUpdated()
    }

    fun updateEmptyState() {

        // Any goods flagged isChange in any source forces a presenter reload with true. Otherwise
        // the cart is regrouped from the in-memory map via onShow, and an empty map leads to an
        // empty cart.
        val anyChange = AppState.goodsGroups.any { entry ->
            entry.value.any { it.isChange }
        }

        if (anyChange) {
            presenter.loadCart(true);
        } else {
            onShow()
        }

    }
    override fun onResume() {
        super.onResume()
        needsRefresh = false
        // Hidden fragments skip the update; onHiddenChanged(false) performs it when they are shown
        // again.
        if (!hidden) {
            updateEmptyState()
        }
    }

    override fun initViews(savedInstanceState: Bundle?, rootView: View) {
        // Must precede initListeners and any refreshMainAct call; the cast throws
        // ClassCastException if the host activity is not a MainAct.
        mainAct = activity as MainAct
        initListeners()
        // Starts in the loading state: the order button and the list stay hidden until onShow
        // reveals the list and hides ll_loading.
        requireView().findViewById<Button>(ViewIds.btn_orderCount).visibility = View.GONE
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.ll_loading).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(ViewIds.rcv_goods)
            .setLayoutManager(LinearLayoutManager(rxActivity))
        cartAdapter = CartGroupAdapter(this, goodsGroups)
        requireView().findViewById<RecyclerView>(ViewIds.rcv_goods).setAdapter(cartAdapter)
        // The first load uses false, unlike the true used by pull-to-refresh and changed-item
        // reloads.
        presenter.loadCart(false)


    }

    override fun onLoad() {
        hideLoading()
    }

    override fun onClear() {
        showLoading("正在加载...")
    }

    @SuppressLint("SetTextI18n")
    override fun onShow() {
        // Rebuilt from scratch on each call, so groups never accumulate across calls.
        goodsGroups.clear()
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).visibility = View.VISIBLE
        requireView().findViewById<View>(ViewIds.ll_loading).visibility = View.GONE
        refreshMainAct()
        // Entries for other sources each become one type "2" group, appended in map order. The
        // admin's own branch (dbBranchNo) is split into type "0" and type "1" groups placed at the
        // front. Only goods with a count above 0 are kept.
        for (entry in AppState.goodsGroups.entries) {
            if (entry.key != AppState.admin.dbBranchNo) {
                val filterList: MutableList<Goods> = entry.value.filter { g -> g.count > 0 } as MutableList<Goods>
                if (!CollectionUtils.isEmptyList(filterList)) {
                    val group = GoodsGroup()
                    group.goodsType = "2"
                    // entry.value has at least one item here because filterList is non-empty, so
                    // first() has an element. The name, number and start amount all come from that
                    // first item.
                    group.sourceName = entry.value.first().sourceName
                    group.sourceNo = entry.value.first().sourceNo
                    group.startMoney = NumberUtils.roundAmount(entry.value.first().startPrice)
                    group.goodsList = filterList
                    goodsGroups.add(group)
                }
            } else {
                // Goods with stockType "0" go to the dry list; any other value goes to the frozen
                // list.
                val dryList: MutableList<Goods> = entry.value.filter { g -> g.stockType == "0" && g.count > 0 } as MutableList<Goods>
                val frozenList: MutableList<Goods> = entry.value.filter { g -> g.stockType != "0" && g.count > 0 } as MutableList<Goods>
                // Frozen is inserted at index 0 first and dry after it, so the final order is dry,
                // frozen, then other sources. For example, entries [X, branch] give [dry, frozen,
                // X].
                if (!CollectionUtils.isEmptyList(frozenList)) {
                    val group = GoodsGroup()
                    group.goodsType = "1"
                    group.sourceName = AppState.admin.dbBranchName
                    group.sourceNo = AppState.admin.dbBranchNo
                    // Branch start amounts come from commonSetting via parseAmount: refrigeration
                    // for frozen and normal for dry. Other sources round their first item's
                    // startPrice instead.
                    group.startMoney = NumberUtils.parseAmount(AppState.commonSetting.refrigeration)
                    group.goodsList = frozenList
                    goodsGroups.add(0, group)
                }
                if (!CollectionUtils.isEmptyList(dryList)) {
                    val group = GoodsGroup()
                    group.goodsType = "0"
                    group.sourceName = AppState.admin.dbBranchName
                    group.sourceNo = AppState.admin.dbBranchNo
                    group.startMoney = NumberUtils.parseAmount(AppState.commonSetting.normal)
                    group.goodsList = dryList
                    goodsGroups.add(0, group)
                }
            }
        }
        // With no groups, the delete icon is made invisible, keeping its space, and the order
        // button is removed from layout.
        if (CollectionUtils.isEmptyList(goodsGroups)) {
            cartAdapter!!.r0(true)
            requireView().findViewById<ImageView>(ViewIds.iv_delete).visibility = View.INVISIBLE
            requireView().findViewById<Button>(ViewIds.btn_orderCount).visibility = View.GONE
        } else {
            cartAdapter!!.r0(false)
            cartAdapter!!.groupList = goodsGroups
            cartAdapter!!.j()
            requireView().findViewById<ImageView>(ViewIds.iv_delete).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIds.btn_orderCount).visibility = View.VISIBLE
            // The label shows the group count; for example, 3 groups gives 共3单.
            requireView().findViewById<Button>(ViewIds.btn_orderCount).text = "共" + goodsGroups.size + "单"
        }

    }

    override fun onHide() {
        // Resets the same controls as an empty onShow, but without reading AppState.
        goodsGroups.clear()
        cartAdapter!!.r0(true)
        requireView().findViewById<Button>(ViewIds.btn_orderCount).visibility = View.GONE
        requireView().findViewById<ImageView>(ViewIds.iv_delete).visibility = View.INVISIBLE
        refreshMainAct()
    }
}
