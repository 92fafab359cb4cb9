/*
 * Sets up a RecyclerView with a vertical, horizontal or grid layout manager plus the default item
 * animator, and adds spacing decorations. The linear setups return their manager so callers can
 * adjust it further, while the grid setup returns nothing.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewHelper {


    /**
     * 垂直的RecyclerView 基本配置
     */
    @SuppressLint("WrongConstant")
    fun setBaseVertical(mContext: Context, recyclerView: RecyclerView):LinearLayoutManager{
        val manager = LinearLayoutManager(mContext)
        manager.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.setLayoutManager(manager)
        return manager
    }

    /**
     * spnCount is the number of columns in the vertical grid; GridLayoutManager rejects a value
     * below 1.
     */
    fun setGridBase(mContext: Context, recyclerView: RecyclerView, spnCount : Int){
        val manager = GridLayoutManager(mContext, spnCount)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.setLayoutManager(manager)
    }

    /**
     * 水平的RecyclerView  基本配置
     */
    @SuppressLint("WrongConstant")
    fun setHorizontalBase(mContext: Context, recyclerView: RecyclerView):LinearLayoutManager{
        val manager = LinearLayoutManager(mContext)
        manager.setOrientation(LinearLayoutManager.HORIZONTAL)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.setLayoutManager(manager)

        return manager
    }


    /**
     * Each call adds another ItemSpaceDecoration, and RecyclerView sums the offsets from all
     * decorations, so calling this twice doubles the spacing.
     */
    fun setItemDecoration(recyclerView: RecyclerView,top : Int, bottom : Int, left : Int, right : Int){
        recyclerView.addItemDecoration(ItemSpaceDecoration(top,bottom,left,right))
    }
}
