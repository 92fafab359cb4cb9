/*
 * Binds one gift per row, writing giftName, giftListQty and giftUnitNo into three text views;
 * setGiftAdapter in PromotionDetailPopup supplies rows already split into one gift each.
 */
package com.bradavia.dianjia.dialog

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.PromotionGoods
import d.e.a.a.a.b

/**
 * 显示活动的适配器：赠品
 */
class PromotionGiftAdapter(list: List<PromotionGoods>, layoutResId: Int, data: List<PromotionGoods>?)
    : b<PromotionGoods, BaseViewHolder>(layoutResId, data) {
    override fun K(holder: BaseViewHolder, item: PromotionGoods) {
        holder.setText(R.id.tv_giftName,item.giftName)
        holder.setText(R.id.tv_giftQty,item.giftListQty)
        holder.setText(R.id.tv_giftUnit,item.giftUnitNo)
    }
}
