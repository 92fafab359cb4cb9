/*
 * An empty presenter, created for HomeFragment through createPresenter.
 */
package app.home.fragment

import app.mvp.base.BasePresenter
import app.mvp.base.BaseFragment

class HomePresenter(fragment: BaseFragment) : BasePresenter<Any>() {

}
