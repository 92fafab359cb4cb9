/*
 * Declares callbacks an observer gets when goods groups are loaded, changed or cleared.
 */
package app.cart.search

import com.bradavia.dianjia.bean.GoodsGroup

interface GroupListener {
    fun onGroupsLoaded(groups: List<GoodsGroup>)
    fun onDataChanged()
    fun onDataCleared()
}
