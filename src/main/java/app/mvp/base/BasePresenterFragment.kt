package app.mvp.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import d.n.b.e_2
import d.t.a.e.a.a

abstract class BasePresenterFragment<V, T: BasePresenter<V>> : a() {

    private lateinit var activity: RxAppCompatActivity
    protected lateinit var v: View
    private lateinit var xpopupBuilder: e_2.a
    private var loadingPopup: BasePopupView? = null
    /**
     * Fixed at 100 and exposed through getRequestCode.
     */
    private val requestCode = 100
    private lateinit var presenter: T


    abstract fun createPresenter(): T

    abstract fun initViewId(): Int

    abstract fun initViews(savedInstanceState: Bundle?, rootView: View)

    abstract fun releaseData()


    protected fun getRxActivity(): RxAppCompatActivity = activity

    protected fun getPresenter(): T = presenter

    protected fun getRequestCode(): Int = requestCode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment is detached or the host is not an RxAppCompatActivity.
        activity = getActivity()!! as RxAppCompatActivity
        v = inflater.inflate(initViewId(), null)

        xpopupBuilder = e_2.a(activity)

        presenter = createPresenter()
        // The cast is unchecked because of erasure. If the subclass does not implement V, the
        // failure surfaces later, where the presenter uses the view.
        presenter.attachView(this as V)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(savedInstanceState, v)
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the presenter's getView() returns null and it holds no reference to this
        // fragment.
        presenter.detachView()
        loadingPopup?.run {
            if (F()) {
                u()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseData()
    }

    protected fun hideKeyboard() {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val peekDecorView = activity.getWindow().peekDecorView()
        if (null != peekDecorView) {
            inputMethodManager.hideSoftInputFromWindow(peekDecorView.windowToken, 0)
        }
    }

    protected fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(activity, cls)
        if (bundle != null) {
            // The receiving activity must read the extras under the same "bundle" key.
            intent.putExtra("bundle", bundle)
        }
        startActivity(intent)
    }

    protected fun bHideLoading(delay: Long = 500) {
        loadingPopup?.run {
            if (F()) {
                r(delay)
            }
        }
    }

    protected fun bShowLoading(message: String = "", cancelable: Boolean = false) {
        loadingPopup?.run {
            // When the existing popup passes F(), no second popup is created and the method
            // returns.
            if (F()){
                xpopupBuilder.m(cancelable).l(cancelable).o(false).i(message)
                return
            }
        }
        // Otherwise a new popup is built from the shared builder and kept in loadingPopup, then
        // L() is called on it.
        loadingPopup = xpopupBuilder.m(cancelable).l(cancelable).o(false).i(message).also { it.L() }
    }
}
