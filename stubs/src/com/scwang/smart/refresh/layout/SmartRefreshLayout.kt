/*
 * Only pull-to-refresh is imitated here: there is no footer or load-more and no settable header,
 * only this fixed text line, unlike SmartRefreshLayout.
 */
package com.scwang.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * Stand-in for SmartRefreshLayout: wraps one content view; pulling it down while it is scrolled
 * to its top shows a header, and a release past the header's height starts a refresh (the header
 * stays and the listener is called) until finishRefresh() (or a(), its obfuscated name).
 * E(listener) is setOnRefreshListener under its obfuscated name.
 */
open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), RefreshLayout {

    private val header = TextView(context).apply {
        gravity = Gravity.CENTER
        text = PULL
    }
    private val threshold = (60 * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var listener: OnRefreshListener? = null
    private var refreshing = false
    private var offset = 0
    private var downY = 0f
    private var dragging = false

    init {
        addView(header)
    }

    private fun content(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== header }

    fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout {
        this.listener = listener
        return this
    }

    fun E(listener: OnRefreshListener): RefreshLayout = setOnRefreshListener(listener)

    /**
     * The header jumps straight back with no "finished" text and no animation, whereas
     * SmartRefreshLayout shows that refreshing has finished and animates the header away.
     */
    override fun finishRefresh(): RefreshLayout {
        refreshing = false
        moveTo(0)
        return this
    }

    private fun moveTo(y: Int) {
        offset = y
        header.text = when {
            refreshing -> REFRESHING
            y >= threshold -> RELEASE
            else -> PULL
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(threshold, MeasureSpec.EXACTLY))
        content()?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        header.layout(0, offset - threshold, r - l, offset)
        content()?.layout(0, offset, r - l, offset + b - t)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!refreshing && ev.y - downY > touchSlop && content()?.canScrollVertically(-1) != true) {
                dragging = true
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> if (!refreshing) moveTo(((ev.y - downY) / 2).toInt().coerceIn(0, threshold * 2))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (!refreshing && offset >= threshold) {
                    refreshing = true
                    moveTo(threshold)
                    listener?.onRefresh(this)
                } else if (!refreshing) {
                    moveTo(0)
                }
            }
        }
        return true
    }

    private companion object {
        const val PULL = "下拉可以刷新"
        const val RELEASE = "释放立即刷新"
        const val REFRESHING = "正在刷新..."
    }
}
