/*
 * Lets the presenter hand over loaded scanned goods and report a finished upload.
 */
package app.scanorder.presenter

import app.mvp.base.BaseView
import com.bradavia.dianjia.bean.ScanGoods

interface ScanOrderView : BaseView {
    fun showScanGoods(scanGoods: MutableList<ScanGoods>)

    fun showUploadSuccess()
}
