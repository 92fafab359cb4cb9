/*
 * Display callbacks PointsFlowPresenter uses for the flow list and the total.
 */
package app.points.flow

import com.bradavia.dianjia.bean.IntergralFlow

interface PointsFlowView {
    fun showFlows(flows : List<IntergralFlow>)
    fun showTotalAmount(amount : Int)
}
