/*
 * Screen callbacks AreaPresenter drives: a loading indicator and the area list.
 */
package app.login.area

import com.bradavia.dianjia.mvp.about_login.select_area.Node

interface SelectAreaView {

    fun showLoading(message: String)

    fun hideLoading()

    fun showAreas(areas: MutableList<Node<*>>)
}
