package com.scwang.smart.refresh.layout.listener

import com.scwang.smart.refresh.layout.api.RefreshLayout

/** Stand-in for SmartRefreshLayout's OnRefreshListener: the list was pulled down to refresh. */
fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
