package c.n.a

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** androidx FragmentPagerAdapter under its obfuscated names: v = getItem, e = getCount, g = getPageTitle. */
abstract class j_2(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
    abstract fun v(position: Int): Fragment

    abstract fun e(): Int

    open fun g(position: Int): CharSequence? = null

    override fun getItem(position: Int) = v(position)

    override fun getCount() = e()

    override fun getPageTitle(position: Int) = g(position)
}
