/*
 * Removes the flying image copy from its RelativeLayout once the animation ends; the other
 * callbacks do nothing.
 */
package app.goods.category

import android.animation.Animator
import android.widget.ImageView
import android.widget.RelativeLayout

class FlyEndListener(private val rl: RelativeLayout, private val view: ImageView) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        rl.removeView(view)
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
