package app.mvp.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import d.n.b.e_2
import d.t.a.e.a.a

abstract class BaseFragment : a() {

    private lateinit var activity: RxAppCompatActivity
    protected lateinit var v: View
    private var popup: BasePopupView? = null

    abstract fun initViewId(): Int

    abstract fun initViews(savedInstanceState: Bundle?, rootView: View)

    abstract fun releaseData()


    protected fun requireRxActivity(): RxAppCompatActivity = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // getActivity()!! throws if the fragment is not attached. The cast throws unless the host
        // is an RxAppCompatActivity.
        activity = getActivity()!! as RxAppCompatActivity
        // With a null parent, the container does not supply layout params for the layout's root.
        v = inflater.inflate(initViewId(), null)
        e_2.a(activity)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // v is the view inflated in onCreateView, the same one passed in as view.
        initViews(savedInstanceState, v)
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden on every stop. If the window has no decor view yet, nothing is
        // hidden.
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        popup?.run {
            if (F()) {
                u()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs on every view teardown, so it can run more than once per fragment instance.
        releaseData()
    }

    protected fun hideKeyboard() {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val peekDecorView = activity.getWindow().peekDecorView()
        if (null != peekDecorView) {
            inputMethodManager.hideSoftInputFromWindow(peekDecorView.windowToken, 0)
        }
    }

    protected fun bHideLoading(delay: Long = 500) {
        popup?.run {
            if (F()) {
                r(delay)
            }
        }
    }
}
