package com.bradavia.dianjia.mvp.main.cart

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BaseFragment
import app.mvp.base.BasePresenter
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.CartSelect
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.UpdataGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil
import common.util.ToastUtil
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

/**
 * What both cart tabs do with the server's cart: send the lines changed here, load the cart that
 * comes back, ask whether today's accepted orders may be replenished, and empty the cart. The two
 * carts show the result through their own view interfaces.
 */
abstract class CartSyncPresenter<V>(val fragment: BaseFragment) : BasePresenter<V>() {

    /**
     * The answer of couldReplenishment: normalReplenishFlag and coldReplenishFlag ("0": goods of
     * that stock type may be added to today's accepted order), normalReplenishSheet and
     * coldReplenishSheet (that order's number).
     */
    protected var replenishment = JSONObject()

    abstract fun showLoading()
    abstract fun hideLoading()
    abstract fun showGoods()
    abstract fun showEmpty()

    /** Sends the changed lines and shows the cart the server returns; refresh shows the loading dialog. */
    fun loadCart(refresh: Boolean) {
        if (refresh) showLoading()
        val map = ApiUrls.getCommonParams()
        val changed = LitePal.findAll(UpdataGoods::class.java)
        if (changed.isNotEmpty()) {
            val items = JSONArray()
            for (goods in changed) {
                items.put(JSONObject().apply {
                    put("itemNo", goods.itemNo)
                    put("realQty", goods.realQty)
                    put("sourceNo", goods.sourceNo)
                    put("origPrice", goods.origPrice)
                    put("validPrice", goods.validPrice)
                    put("sourceType", goods.sourceType)
                    put("createDate", goods.createDate)
                    put("currentPromotionNo", goods.currentPromotionNo)
                    put("specType", goods.specType)
                    put("branchNo", AppState.admin.branchNo)
                    put("parentItemNo", goods.parentItemNo)
                })
            }
            map["items"] = items.toString()
        }
        NetManager.request(fragment, ApiUrls.shoppingCartInfoUrl, map, object : BaseObserver() {
            override fun onSuccess(json: BaseBean) {
                GoodsUtil.loadGoods(json.data)
                loadReplenishment()
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                hideLoading()
                showGoods()
                ToastUtil.showError(errorMessage)
            }

            override fun onServerError(json: BaseBean) {
                hideLoading()
                showGoods()
                ToastUtil.showMessage(json.msg)
            }
        })
    }

    /** Whether today's accepted normal and cold orders may take more goods; the cart shows after it. */
    private fun loadReplenishment() {
        NetManager.request(fragment, ApiUrls.couldReplenishmentUrl, ApiUrls.getCommonParams(), object : BaseObserver() {
            override fun onSuccess(json: BaseBean) {
                replenishment = JSONObject(NetManager.getGson().toJson(json.data))
                hideLoading()
                showGoods()
            }

            override fun onFailure(errorCode: Int, errorMessage: String) = onServerError(BaseBean())

            override fun onServerError(json: BaseBean) {
                replenishment = JSONObject()
                hideLoading()
                showGoods()
            }
        })
    }

    /** Sends the lines changed elsewhere (MainAct's "refresh_cart"); with skipIfEmpty only when there are some. */
    fun uploadUpdatedGoods(skipIfEmpty: Boolean) {
        if (skipIfEmpty && LitePal.findAll(UpdataGoods::class.java).isEmpty()) return
        loadCart(false)
    }

    /** Empties the whole cart on the server and here. */
    fun clearCart() {
        showLoading()
        NetManager.request(fragment, ApiUrls.emptyShoppingCartUrl, ApiUrls.getCommonParams(), object : BaseObserver() {
            override fun onSuccess(json: BaseBean) {
                AppState.goodsGroups.clear()
                AppState.cartGoods.clear()
                LitePal.deleteAll(UpdataGoods::class.java)
                LitePal.deleteAll(CartSelect::class.java)
                hideLoading()
                showEmpty()
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                hideLoading()
                ToastUtil.showError(errorMessage)
            }

            override fun onServerError(json: BaseBean) {
                hideLoading()
                ToastUtil.showMessage(json.msg)
            }
        })
    }

    /** Takes a line whose count was set to 0 out of the cart; its change is sent with the next load. */
    fun deleteGoods(goods: Goods) {
        AppState.goodsGroups[goods.sourceNo]?.removeAll { it.itemNo == goods.itemNo }
        LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goods.itemNo, goods.sourceNo, goods.sourceType)
    }
}
