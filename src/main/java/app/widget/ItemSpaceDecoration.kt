/*
 * Gives every RecyclerView item the same fixed padding on all four sides, so two neighbouring
 * items are separated by space_bottom plus space_top.
 */
package app.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemSpaceDecoration(var space_top : Int, var space_bottom : Int, var space_left : Int, var space_right : Int) : RecyclerView.ItemDecoration(){


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        outRect.top = space_top
        outRect.bottom = space_bottom
        outRect.left = space_left
        outRect.right = space_right

    }
}
