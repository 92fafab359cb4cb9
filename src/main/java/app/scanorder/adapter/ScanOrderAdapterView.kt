/*
 * Declares the callbacks a screen implements to show or hide progress, refresh its list, add one
 * scanned goods record, and display goods groups alongside a string passed as toString.
 */
package app.scanorder.adapter

import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.ScanGoods

interface ScanOrderAdapterView {
    
    /**
     * 显示进度对话框
     * @param message 进度消息
     */
    fun showProgress(message: String)
    
    /**
     * 隐藏进度对话框
     */
    fun hideProgress()

    fun refreshList()

    fun addScanGoods(goods: ScanGoods)
    fun showGroups(toString: String, groups: List<GoodsGroup>)

}
