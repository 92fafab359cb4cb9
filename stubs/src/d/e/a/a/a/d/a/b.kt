package d.e.a.a.a.d.a

/** Obfuscated name of BaseRecyclerViewAdapterHelper's BaseNode. */
typealias b = com.chad.library.adapter.base.entity.node.BaseNode
