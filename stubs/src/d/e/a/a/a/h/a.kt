package d.e.a.a.a.h

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseItemProvider

/** BaseRecyclerViewAdapterHelper's BaseNodeProvider under its obfuscated name: a provider of tree rows. */
abstract class a : BaseItemProvider<BaseNode>() {
    /** getAdapter */
    fun t(): d.e.a.a.a.a? = c() as? d.e.a.a.a.a
}
