package com.donkingliang.groupedadapter.layoutmanger

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Stand-in for GroupedRecyclerViewAdapter's GroupedGridLayoutManager: a grid where the grouped
 * adapter's children take one cell each and its headers and footers a whole row.
 */
class GroupedGridLayoutManager(context: Context, spanCount: Int, adapter: d.h.a.c.a) :
    GridLayoutManager(context, spanCount) {
    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (adapter.isChild(position)) 1 else spanCount
        }
    }
}
