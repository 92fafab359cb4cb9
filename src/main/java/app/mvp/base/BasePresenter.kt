/*
 * Holds a nullable view that attachView sets and detachView clears.
 */
package app.mvp.base

abstract class BasePresenter<T> {

    var view: T?= null
        private set

    fun attachView(view: T) {
      this.view = view
    }

    fun detachView() {
        this.view = null
    }

    @JvmName("currentView")
    fun getView(): T? {
        return view
    }
}
