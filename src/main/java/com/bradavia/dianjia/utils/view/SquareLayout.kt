/*
 * A RelativeLayout that is always measured as a square whose side is the width it is given.
 */
package com.bradavia.dianjia.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class SquareLayout : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass only finds the width. That width is then used as an EXACTLY spec for both
        // dimensions. Example: a parent offering 300 px wide gives 300x300 for the layout and its
        // children.
        super.setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec)
        )
        val mWidth = measuredWidth
        val mHeight = measuredHeight

        // 以宽度作为宽高，保持正方形
        val mNewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY)
        super.onMeasure(mNewWidthMeasureSpec, mNewWidthMeasureSpec)
    }
}
