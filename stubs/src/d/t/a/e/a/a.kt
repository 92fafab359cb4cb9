package d.t.a.e.a

import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.trello.rxlifecycle2.components.support.RxFragment

/**
 * RxLifecycle's RxFragment under its obfuscated name, with the Fragment members the app calls or
 * overrides by their obfuscated names: R0 onResume, E0 onHiddenChanged, b0 getView, w getActivity,
 * L getLayoutInflater.
 */
abstract class a : RxFragment() {
    override fun onResume() {
        super.onResume()
        R0()
    }

    open fun R0() {}

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        E0(hidden)
    }

    open fun E0(hidden: Boolean) {}

    fun b0(): View? = view

    fun w(): FragmentActivity? = activity

    fun L(): LayoutInflater = layoutInflater
}
