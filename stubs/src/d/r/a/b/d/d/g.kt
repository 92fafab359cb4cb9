package d.r.a.b.d.d

/** A second obfuscated name of SmartRefreshLayout's OnRefreshListener. */
typealias g = g_2
