/*
 * Subclasses supply each row's type through I0; the other members forward to BaseNodeAdapter.
 */
package d.e.a.a.a

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseItemProvider

/** BaseRecyclerViewAdapterHelper's BaseNodeAdapter under its obfuscated name and member names. */
abstract class a : BaseNodeAdapter() {
    /** getItemType */
    protected abstract fun I0(data: List<BaseNode>, position: Int): Int

    override fun getItemType(data: List<BaseNode>, position: Int) = I0(data, position)

    /** addNodeProvider */
    fun L0(provider: BaseItemProvider<BaseNode>) = addNodeProvider(provider)

    /** collapse */
    fun O0(position: Int) = collapse(position)

    /** expandAndCollapseOther */
    fun R0(position: Int) = expandAndCollapseOther(position)
}
