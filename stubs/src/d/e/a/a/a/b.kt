package d.e.a.a.a

/** Obfuscated name of BaseRecyclerViewAdapterHelper's BaseQuickAdapter. */
typealias b<T, VH> = com.chad.library.adapter.base.BaseQuickAdapter<T, VH>
