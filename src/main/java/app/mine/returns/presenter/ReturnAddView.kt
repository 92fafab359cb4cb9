/*
 * Callbacks through which the presenter delivers goods and confirms submission.
 */
package app.mine.returns.presenter

import app.mvp.base.BaseView
import com.bradavia.dianjia.bean.Goods

/**
 * 申请退货视图契约
 */
interface ReturnAddView : BaseView {

    fun showGoods(goods: List<Goods>)

    fun onSubmitted()
}
