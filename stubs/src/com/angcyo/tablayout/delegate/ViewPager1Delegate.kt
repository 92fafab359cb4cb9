package com.angcyo.tablayout.delegate

import androidx.viewpager.widget.ViewPager
import com.angcyo.tablayout.DslTabLayout

/** Stand-in for DslTabLayout's ViewPager1Delegate: the pager's page follows the tab taps, and the tabs follow the swipes. */
class ViewPager1Delegate private constructor(private val viewPager: ViewPager, private val tabLayout: DslTabLayout) {

    init {
        tabLayout.viewPagerDelegate = this
        // Only page selections are heard here; the library also follows scroll offsets, sliding
        // its indicator.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (tabLayout.currentItemIndex != position) tabLayout.setCurrentItem(position, notify = true, fromUser = false)
            }
        })
        tabLayout.setCurrentItem(viewPager.currentItem, notify = false)
    }

    internal fun onSelect(index: Int) {
        if (viewPager.currentItem != index) viewPager.currentItem = index
    }

    companion object {
        fun install(viewPager: ViewPager, tabLayout: DslTabLayout?) {
            if (tabLayout != null) ViewPager1Delegate(viewPager, tabLayout)
        }
    }
}
