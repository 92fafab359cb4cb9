/*
 * Moves the image copy to the point at the current distance along the path and shrinks it
 * linearly, from full size at the start to zero at the end; halfway along a 400 px path, for
 * example, the scale is 0.5.
 */
package app.goods.category

import android.animation.ValueAnimator
import android.graphics.PathMeasure
import android.widget.ImageView

class FlyUpdateListener constructor(val measure: PathMeasure, val view:ImageView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        measure.getPosTan(value, CartFlyAnimator.posTanBuffer, null)
        view.translationX = CartFlyAnimator.posTanBuffer[0]
        view.translationY = CartFlyAnimator.posTanBuffer[1].toFloat()
        view.scaleX = 1f - value / measure.length
        view.scaleY = 1f - value / measure.length
    }
}
