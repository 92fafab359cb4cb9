/*
 * Display contract for seckill entries and their goods, plus a way to hide the loading state.
 */
package app.seckill

import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.Seckill

interface SeckillView {
    fun showSeckills(seckills: List<Seckill>)
    fun hideLoading()
    fun showGoods(goods: List<Goods>)
}
