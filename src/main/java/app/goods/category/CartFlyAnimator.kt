/*
 * Animates a copy of a product image along a curved path into a target view, shrinking it as it
 * moves. flyToCart adds the copy to the given RelativeLayout and builds the path in that layout's
 * coordinates. A one-second linear ValueAnimator then runs from 0 to the path length.
 * FlyUpdateListener places and scales the copy on each frame through the shared posTanBuffer, and
 * FlyEndListener removes the copy when the animation ends.
 */
package app.goods.category

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

object CartFlyAnimator {
    /**
     * Holds the x,y point that PathMeasure.getPosTan writes; this one array is reused by every
     * update of every flight and is read right after it is filled.
     */
    val posTanBuffer = FloatArray(2) //缓冲区指的是一段存储区域，用来在数据从一个地方向另一个地方传送期间将数据暂时存放在里面。
    fun flyToCart(activity: Activity, iv: ImageView, rl_layout: RelativeLayout, targetView: View) {

        val view = ImageView(activity)
        view.setImageDrawable(iv.drawable)
        val rl = RelativeLayout.LayoutParams(iv.width, iv.height)
        rl_layout.addView(view, rl)

        val rlLocation = IntArray(2)
        rl_layout.getLocationInWindow(rlLocation)

        val ivLocation = IntArray(2)
        iv.getLocationInWindow(ivLocation)
        // Subtracting the layout's own window origin turns window coordinates into positions
        // relative to rl_layout, which is the frame the copy's translation is measured in.
        val startPoint_X = (ivLocation[0] - rlLocation[0]).toFloat()
        val startPoint_Y = (ivLocation[1] - rlLocation[1]).toFloat()

        val cartLocation = IntArray(2)
        targetView.getLocationInWindow(cartLocation)
        // The quarter-size offset aims the copy inside the target: with a 100 px wide image, the
        // end x lands 25 px right of the target's left edge.
        val targetPoint_X = (cartLocation[0] - rlLocation[0] + iv.width/4).toFloat()
        val targetPoint_Y = (cartLocation[1] - rlLocation[1] + iv.height/4).toFloat()

        // 二次贝塞尔曲线，控制点取起点与终点的水平中点、起点的高度
        val path = Path()
        val endX = targetPoint_X
        val endY = targetPoint_Y
        val controlPointX = (startPoint_X + endX) / 2
        val controlPointY = startPoint_Y

        path.moveTo(startPoint_X, startPoint_Y)
        path.quadTo(controlPointX, controlPointY, endX, endY)

        val measure = PathMeasure(path, false)
        val valueAnimator = ValueAnimator.ofFloat(0f, measure.length)

        valueAnimator.duration = 1000
        valueAnimator.interpolator = LinearInterpolator()

        valueAnimator.addUpdateListener(FlyUpdateListener(measure,view))
        valueAnimator.start()
        valueAnimator.addListener(FlyEndListener(rl_layout,view))
    }
}
