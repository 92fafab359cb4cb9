package app.mvp.base

abstract class BasePresenter<T> {

    /**
     * Null until attachView and again after detachView; check before use.
     */
    private var view: T?= null

    fun attachView(view: T) {
      this.view = view
    }

    fun detachView() {
        this.view = null
    }

    fun getView(): T? {
        return view
    }
}
