package app.scanorder.callback

import com.bradavia.dianjia.bean.Goods

/**
 * 商品选择回调接口
 */
interface GoodsSelectedCallback {
    /**
     * 商品选择完成回调
     * @param selectedGoods 选中的商品列表
     */
    fun onGoodsSelected(selectedGoods: MutableList<Goods>)
}
