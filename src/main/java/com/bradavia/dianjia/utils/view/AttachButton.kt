/*
 * A view the user can drag around inside its parent, which can bounce to the parent's left or
 * right edge when released. ACTION_DOWN caches the parent's measured size and window top.
 * ACTION_MOVE uses these to ignore fingers outside the parent and to clamp the view's x and y.
 * ACTION_UP uses the cached width to pick an edge. Once a drag starts, every event is consumed,
 * and super only sees touches that moved less than 2 px, so taps still click.
 */
package com.bradavia.dianjia.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator

class AttachButton : View {
    /**
     * Raw screen position of the finger. Before a drag it stays at the DOWN point, because MOVE
     * returns early. During a drag it is updated on every MOVE, so offsets become per-event
     * deltas.
     */
    private var lastTouchX = 0F
    private var lastTouchY = 0F
    /**
     * Set when the 2 px threshold is crossed and cleared only on the next DOWN, so it stays true
     * through UP.
     */
    private var isDragging = false
    //父控件宽高
    private var parentWidth = 0
    private var parentHeight = 0

    /**
     * Window y of the parent's top, used to shift the raw Y bounds check to parentTop..parentTop +
     * parentHeight.
     */
    private var parentTop = 0

    /**
     * 拖动后手指松开时，View 是否自动靠拢父控件左右边缘
     */
    var snapToEdge = true

    /**
     * 是否需要处理Touch事件，默认 true
     */
    var touchEnabled = true

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // 可点击
        isClickable = true
    }

    /**
     * Always returns true so this view keeps receiving MOVE and UP after DOWN, even when
     * onTouchEvent returns false.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null || !touchEnabled) {
            return if (isDragging) {
                true
            } else {
                super.onTouchEvent(event)
            }
        }
        val rawX = event.rawX
        val rawY = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                lastTouchX = rawX
                lastTouchY = rawY
                // Only a ViewGroup parent refreshes the cached sizes; otherwise values from an
                // earlier DOWN, or 0, remain.
                var parentView = parent
                if (parentView is ViewGroup) {
                    val locations = IntArray(2)
                    parentView.getLocationInWindow(locations)
                    parentHeight = parentView.measuredHeight
                    parentWidth = parentView.measuredWidth
                    parentTop = locations[1]
                }
            }
            MotionEvent.ACTION_UP -> {
                if (snapToEdge && isDragging) {
                    // The edge is chosen by the finger's raw X, not the view's position. Example:
                    // parentWidth 1080 gives a halfway point of 540. Releasing at rawX 500
                    // animates to x 0; releasing at 600 animates to 1080 - width.
                    if (lastTouchX <= parentWidth / 2) {
                        animate().setInterpolator(BounceInterpolator()).setDuration(500)
                            .x(0f)
                            .start()
                    } else {
                        animate().setInterpolator(BounceInterpolator()).setDuration(500)
                            .x(parentWidth - width.toFloat()).start()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 手指移出父控件范围时不移动
                if (rawX < 0 || rawX > parentWidth || rawY < parentTop || rawY > parentHeight + parentTop) {
                    return if (isDragging) {
                        true
                    } else {
                        super.onTouchEvent(event)
                    }
                }
                val offsetX = rawX - lastTouchX
                val offsetY = rawY - lastTouchY
                if (!isDragging) {
                    // A move of at least 2 px from the DOWN point starts a drag. Offset (1,1)
                    // gives 1.41 and is not a drag; (2,0) gives 2 and is.
                    isDragging = Math.sqrt((offsetX * offsetX + offsetY * offsetY).toDouble()) >= 2
                    if (!isDragging) {
                        return super.onTouchEvent(event)
                    }
                    // When the drag starts, a CANCEL copy goes to super so the pressed state and
                    // any pending click or long press are dropped. The copy is recycled right
                    // after.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                // 移动后的位置
                var x = x + offsetX
                val y = y + offsetY
                // Positions are parent-relative. Example: parentWidth 1080 and width 200 give maxX
                // 880, so x 900 becomes 880 and x -5 becomes 0. Y is clamped the same way to
                // 0..parentHeight - height.
                val maxX = parentWidth - width.toFloat()
                val maxY = parentHeight - height.toFloat()
                x =
                    if (x < 0) 0F
                    else if (x > maxX) {
                        maxX
                    } else x
                val tY = if (y < 0) 0f
                else if (y > maxY) {
                    maxY
                } else y
                setX(x)
                setY(tY)
                lastTouchX = rawX
                lastTouchY = rawY
            }
        }
        // A started drag keeps consuming events here, including UP, so super never turns it into a
        // click.
        return if (isDragging) {
            true
        } else {
            super.onTouchEvent(event)
        }
    }
}
