/*
 * Callbacks the goods-return presenter uses to render search results and returnable children.
 */
package app.goods.returns

import com.bradavia.dianjia.bean.Goods

import app.mvp.base.BaseView

interface GoodsReturnView : BaseView {
    fun showGoods(keyword:String,goods:MutableList<Goods>)
    fun showReturnGoods()
}
