/*
 * Receives the recharge packages, possibly empty, after every load attempt.
 */
package com.app.core.mvp.mine.recharge

import com.bradavia.dianjia.bean.Recharge

interface RechargeView {
    fun showRechargeList(rechargeList: MutableList<Recharge>)
}
