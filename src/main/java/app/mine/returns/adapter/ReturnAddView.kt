/*
 * Callback that the return-entry presenter fires once a return order is accepted.
 */
package app.mine.returns.adapter

import app.mvp.base.BaseView

/**
 * 退货录入视图契约
 */
interface ReturnAddView : BaseView {

    fun onSubmitSuccess()
}
