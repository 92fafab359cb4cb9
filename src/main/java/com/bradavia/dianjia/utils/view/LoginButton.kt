/*
 * A button that plays a login progress animation. mBtnAinim disables it, clears the text and, over
 * 400 ms, shrinks its rounded theme-colored background to a centered square with sides equal to
 * the height; startSpinner then spins a 160° white arc inside that square. endAnim stops the
 * spinner, grows the background from zero back to full width over 500 ms, then restores the text
 * and re-enables the button. progressLeft and progressRight, written by the shrink animation,
 * bound the arc in onDraw.
 */
package com.bradavia.dianjia.utils.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import android.widget.Button
import androidx.core.content.ContextCompat
import com.bradavia.dianjia.R

open class LoginButton constructor(
    context: Context?,
    attrs: AttributeSet?
) : Button(context, attrs) {
    private var paint: Paint = Paint()
    /**
     * The same drawable is set as the background, and the animators change its bounds directly to
     * resize what is drawn.
     */
    private var background: GradientDrawable? = null
    private var progressLeft = 0F
    private var progressRight = 0F
    private var arcAngle = 0F
    private var spinning = false
    private var valueAnimator: ValueAnimator? = null

    init {
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#ffffff")
        paint.strokeWidth = 7F
        paint.style = Paint.Style.STROKE
        background = GradientDrawable()
        //设置背景主题色
        val theme = TypedValue()
        // Resolves the baseTheme attribute to a color resource. The !! throws if context is null.
        context!!.theme.resolveAttribute(R.attr.baseTheme, theme, true)
        background?.setColor(ContextCompat.getColor(context, theme.resourceId))
        background?.cornerRadius = 130F
        setBackground(background)
    }

    /**
     * 初始化loadding动画
     */
    fun startSpinner() {
        spinning = true
        // Each call builds a new animator that sweeps 0 to 360 every 500 ms, forever. The value
        // becomes the arc's start angle.
        valueAnimator = ValueAnimator.ofFloat(0F, 360F)
        valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                arcAngle = animation.getAnimatedValue() as Float
                invalidate()
            }
        })
        valueAnimator?.interpolator = LinearInterpolator()
        valueAnimator?.repeatCount = ValueAnimator.INFINITE
        valueAnimator?.duration = 500
        valueAnimator?.start()
    }

    /**
     * 结束动画
     */
    open fun endAnim(btnText: String = "登  录") {
        // Grows the background from the centre outward. Example: with width 600, i = 300 gives
        // Rect(150, 0, 450, height).
        val animator = ValueAnimator.ofInt(0, width)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val i = animation.getAnimatedValue() as Int
                background?.bounds =
                    Rect((width - i) / 2, 0, width - (width - i) / 2, height)
            }
        })
        animator.duration = 500
        animator.start()
        // The end listener restores the text only after the 500 ms widening finishes.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                text = btnText
                isEnabled = true
            }
        })

        // startSpinner runs at the end of mBtnAinim; until then valueAnimator is null and there
        // is no spinner to end.
        valueAnimator?.end()
        // With spinning false, onDraw skips the arc, and invalidate redraws the button without it.
        spinning = false
        invalidate()
    }

    /**
     * 开始动画
     */
    open fun mBtnAinim() {
        isEnabled = false
        text = ""
        // Example: width 600, height 120. As i runs from 600 down to 120, the bounds shrink,
        // ending at progressLeft 240 and progressRight 360, a 120 px square.
        val animator = ValueAnimator.ofInt(width, height)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val i = animation.getAnimatedValue() as Int
                progressLeft = (width - i) / 2F
                progressRight = width - (width - i) / 2F
                background?.bounds =
                    Rect(
                        progressLeft.toInt(),
                        0,
                        progressRight.toInt(),
                        height
                    )
            }
        })
        animator.duration = 400
        animator.start()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                startSpinner()
            }
        })
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The arc box is inset 20 px from the square. With the numbers above it is RectF(260, 20,
        // 340, 100).
        if (spinning) {
            canvas.drawArc(
                RectF(
                    progressLeft + 20,
                    20F,
                    progressRight - 20,
                    height - 20F
                ),
                arcAngle,
                160f,
                false,
                paint
            )
        }
    }


}
