/*
 * Base for fragments: onCreateView inflates getLayoutId() and records the host activity, then
 * onViewCreated hands the inflated root to initViews. hostActivity is usable only after
 * onCreateView has run, and hideKeyboard, openActivity and rxActivity depend on that. bShowLoading
 * builds the single popup lazily from the builder made in onCreateView. releaseData is called from
 * onDestroyView so subclasses can drop view state.
 */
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
import com.trello.rxlifecycle2.components.support.RxFragment
import d.n.b.e_2

abstract class BaseFragment : RxFragment() {

    private lateinit var hostActivity: RxAppCompatActivity
    protected lateinit var v: View
    private lateinit var xpopupBuilder: e_2.a
    private var popup: BasePopupView? = null

    abstract fun getLayoutId(): Int

    abstract fun initViews(savedInstanceState: Bundle?, rootView: View)

    open fun releaseData() {}

    val rxActivity: RxAppCompatActivity get() = hostActivity

    protected fun requireRxActivity(): RxAppCompatActivity = hostActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment is detached or the host is not an RxAppCompatActivity.
        hostActivity = getActivity()!! as RxAppCompatActivity
        // Inflated with no parent, so the root's layout params from XML are not applied.
        v = inflater.inflate(getLayoutId(), null)
        xpopupBuilder = e_2.a(hostActivity)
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
        popup?.run {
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
        val inputMethodManager = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val peekDecorView = hostActivity.getWindow().peekDecorView()
        // peekDecorView is null before the window's decor exists, and then there is nothing to
        // hide.
        if (null != peekDecorView) {
            inputMethodManager.hideSoftInputFromWindow(peekDecorView.windowToken, 0)
        }
    }

    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(hostActivity, cls)
        if (bundle != null) {
            // Receivers read these extras with getBundleExtra("bundle").
            intent.putExtra("bundle", bundle)
        }
        startActivity(intent)
    }

    protected fun bHideLoading(delay: Long = 500) {
        popup?.run {
            if (F()) {
                r(delay)
            }
        }
    }

    protected fun bShowLoading(message: String = "", cancelable: Boolean = false) {
        popup?.run {
            // With an existing popup for which F() is true, only the shared builder is updated and
            // popup is kept.
            if (F()){
                xpopupBuilder.m(cancelable).l(cancelable).o(false).i(message)
                return
            }
        }
        // Otherwise a new popup is built from the shared builder and kept in popup, then L() is
        // called on it.
        popup = xpopupBuilder.m(cancelable).l(cancelable).o(false).i(message).also { it.L() }
    }

    // The loading dialog under the names the screens call it by
    open fun showLoading(message: String) = bShowLoading(message)
    /**
     * Uses bHideLoading's default delay of 500.
     */
    open fun hideLoading() = bHideLoading()
    fun hideLoading(delay: Long) = bHideLoading(delay)
    /**
     * Empty message, not cancelable.
     */
    fun showLoadingDialog() = bShowLoading()
}
