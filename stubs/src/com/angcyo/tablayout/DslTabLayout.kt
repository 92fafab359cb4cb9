package com.angcyo.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.angcyo.tablayout.delegate.ViewPager1Delegate

/**
 * Stand-in for DslTabLayout: its child views are the tabs, side by side (a tab without padding gets some); a tap selects one
 * (isSelected, an underline) and reports it to onSelectIndexChange, and moves a linked ViewPager.
 * g is configTabLayoutConfig under its obfuscated name.
 */
open class DslTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val tabLayoutConfig = DslTabLayoutConfig()
    var currentItemIndex = -1
        private set
    internal var viewPagerDelegate: ViewPager1Delegate? = null
    /**
     * This stub reads none of DslTabLayout's own XML attributes: the underline is always this
     * fixed colour and 3dp high. The library's indicator colour, style and size can be set through
     * those attributes.
     */
    private val indicator = Paint().apply { color = 0xFFFF5722.toInt() }

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun configTabLayoutConfig(config: DslTabLayoutConfig.() -> Unit) = tabLayoutConfig.config()

    fun g(config: DslTabLayoutConfig.() -> Unit) = configTabLayoutConfig(config)

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        val gap = (16 * resources.displayMetrics.density).toInt()
        if (child.paddingLeft == 0 && child.paddingRight == 0) child.setPadding(gap, child.paddingTop, gap, child.paddingBottom)
        child.setOnClickListener { setCurrentItem(indexOfChild(it), notify = true, fromUser = true) }
        if (currentItemIndex < 0) setCurrentItem(0, notify = false, fromUser = false)
        else child.isSelected = indexOfChild(child) == currentItemIndex
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (childCount == 0) currentItemIndex = -1
    }

    fun setCurrentItem(index: Int, notify: Boolean = true, fromUser: Boolean = false) {
        if (index !in 0 until childCount) return
        val from = currentItemIndex
        currentItemIndex = index
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        invalidate()
        if (notify) tabLayoutConfig.onSelectIndexChange(from, listOf(index), from == index, fromUser)
        if (fromUser) viewPagerDelegate?.onSelect(index)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = getChildAt(currentItemIndex) ?: return
        val h = 3 * resources.displayMetrics.density
        canvas.drawRect(tab.left.toFloat(), height - h, tab.right.toFloat(), height.toFloat(), indicator)
    }
}
