package app.mvp.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BasePresenterFragment<V, T: BasePresenter<V>> : BaseFragment() {

    /** The request code of the scans the fragments start. */
    protected val requestCode = 100
    lateinit var presenter: T
    val mPresenter get() = presenter


    abstract fun createPresenter(): T

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        presenter = createPresenter()
        // The cast is unchecked because of erasure. If the subclass does not implement V, the
        // failure surfaces later, where the presenter uses the view.
        presenter.attachView(this as V)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the presenter's view is null and it holds no reference to this fragment.
        presenter.detachView()
    }
}
