package d.r.a.b.d.d

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/** SmartRefreshLayout's OnRefreshListener under its obfuscated name and member name (e = onRefresh). */
fun interface g_2 : OnRefreshListener {
    fun e(refreshLayout: RefreshLayout)

    override fun onRefresh(refreshLayout: RefreshLayout) = e(refreshLayout)
}
