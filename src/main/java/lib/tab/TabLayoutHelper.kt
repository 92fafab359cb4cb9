package lib.tab

import androidx.viewpager.widget.ViewPager
import com.angcyo.tablayout.DslTabLayout

object TabLayoutHelper {
    /** Tab taps switch the pages and page swipes move the tab selection. */
    fun bind(viewPager: ViewPager, tabLayout: DslTabLayout) = d.b.a.l.a.c.a(viewPager, tabLayout)
}
