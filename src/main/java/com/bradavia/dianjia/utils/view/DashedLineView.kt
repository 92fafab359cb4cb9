/*
 * Draws a single gray dashed vertical line along the view's left edge, from y 0 to y 480 px,
 * whatever the view's height.
 */
package com.bradavia.dianjia.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.bradavia.dianjia.R

class DashedLineView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //画笔
        val paint = Paint()
        paint.style = Paint.Style.STROKE        // 设置非填充
        paint.color = ContextCompat.getColor(context, R.color.gray_6)     // 设置画笔颜色
        //虚线
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(0f, 480f)
        //虚线画笔
        val effect: PathEffect = DashPathEffect(floatArrayOf(3f, 3f, 3f, 3f), 1f)
        paint.pathEffect = effect
        canvas.drawPath(path, paint)
    }

}
