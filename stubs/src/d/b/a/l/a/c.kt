package d.b.a.l.a

import androidx.viewpager.widget.ViewPager
import com.angcyo.tablayout.DslTabLayout
import com.angcyo.tablayout.delegate.ViewPager1Delegate

/** DslTabLayout's ViewPager1Delegate under its obfuscated name: a(viewPager, tabLayout) = install. */
object c {
    @JvmStatic
    fun a(viewPager: ViewPager, tabLayout: DslTabLayout?) = ViewPager1Delegate.install(viewPager, tabLayout)
}
