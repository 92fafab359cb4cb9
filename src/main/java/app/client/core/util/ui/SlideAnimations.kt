package app.client.core.util.ui

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

object SlideAnimations {
    /** The view slides in from its left, out of sight, to its place. */
    fun moveToRightVisible(): Animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
    ).apply { duration = 300 }
}
