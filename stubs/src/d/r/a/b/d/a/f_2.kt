package d.r.a.b.d.a

/** Obfuscated name of SmartRefreshLayout's RefreshLayout. */
typealias f_2 = com.scwang.smart.refresh.layout.api.RefreshLayout
