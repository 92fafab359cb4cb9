/*
 * Orders points flow entries by operDate in ascending order, earliest first, using compareValues.
 */
package app.points.flow

import com.bradavia.dianjia.bean.IntergralFlow

class FlowOperDateComparator : Comparator<IntergralFlow> {
    override fun compare(o1: IntergralFlow, o2: IntergralFlow): Int {
        return compareValues(o1.operDate, o2.operDate)
    }
}
