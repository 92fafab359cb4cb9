package app.exhibit

import com.bradavia.dianjia.bean.Exhibit

/**
 * onExhibitsLoaded fires once per loadPendingExhibits chain, whether requests succeed or fail.
 */
interface ExhibitView {
    /**
     * 加载完成回调
     * @param exhibits 陈列列表
     */
    fun onExhibitsLoaded(exhibits: List<Exhibit>)
}
