package app.coupon.callback

import com.bradavia.dianjia.bean.Coupon

/**
 * 优惠券加载回调
 */
interface CouponCallback {
    /**
     * 优惠券加载完成
     * @param coupons 优惠券列表
     */
    fun onCouponsLoaded(coupons: MutableList<Coupon>)
}
