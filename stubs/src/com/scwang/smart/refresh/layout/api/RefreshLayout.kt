package com.scwang.smart.refresh.layout.api

/** Stand-in for SmartRefreshLayout's RefreshLayout: the handle a refresh listener closes (a = finishRefresh). */
interface RefreshLayout {
    fun finishRefresh(): RefreshLayout

    fun a(): RefreshLayout = finishRefresh()
}
