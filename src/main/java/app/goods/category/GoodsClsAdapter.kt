/*
 * Drives a two-level goods category list in which first-level classes carry an isExpanded flag and
 * own their second-level classes. Choosing a class tells the GoodsFragment which class to load
 * goods for. The list data lives in the fragment's presenter.firstClsList. The current choice is
 * kept both as entities (selectedFirst/selectedSecond) and as indices
 * (firstPosition/secondPosition), and selectFirst, selectByClsNo and both providers' click
 * handlers read and update them. Each row's style is derived from these fields when it is bound,
 * so they must be set before rows are redrawn.
 */
package app.goods.category

import android.view.View

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.GoodsClsFirst
import com.bradavia.dianjia.bean.GoodsClsSecond
import com.bradavia.dianjia.mvp.main.goods.GoodsFragment

import d.e.a.a.a.d.a.b
import d.f.a.a.c.s

import app.config.AppState

/**
 * Description : 商品分类适配器
 */
class GoodsClsAdapter(val goodsFragment: GoodsFragment) : d.e.a.a.a.a() {
    /**
     * Passes one provider for each row kind to L0; their g() values, 1 and 2, match what I0
     * returns for GoodsClsFirst and GoodsClsSecond.
     */
    init {
        L0(FirstClsProvider())
        L0(SecondClsProvider())
    }

    /**
     * 当前选中的一级分类
     */
    var selectedFirst: GoodsClsFirst? = null

    /**
     * 当前选中的二级分类
     */
    var selectedSecond: GoodsClsSecond? = null


    /**
     * 该位置下的一级分类下标
     */
    var firstPosition: Int = 0

    /**
     * 该位置下的二级分类下标
     */
    var secondPosition: Int = 0

    /**
     * 根据一级分类位置选择下标，方法用在层级指定商品.
     *
     * @param position 一级分类的下标位置.
     */
    fun selectFirst(position: Int) {
        // An index at or past the end of firstClsList is refused with a message through s.c, and
        // the selection is left unchanged.
        if (position >= goodsFragment.presenter.firstClsList.size) {
            s.c("未找到类别")
            return
        }
        // Picking the index that is already selected does nothing, so no goods reload happens.
        if (firstPosition == position) {
            return
        }
        // 记录新的位置
        firstPosition = position
        // A new first-level class always starts at its first second-level class, index 0.
        secondPosition = 0
        // 展开分类
        goodsFragment.presenter.firstClsList.indices.forEach {
            goodsFragment.presenter.firstClsList[it].isExpanded = false
        }
        goodsFragment.presenter.firstClsList[position].isExpanded = true
        val first = goodsFragment.presenter.firstClsList[position]
        // 一开始选中第一个二级分类
        val second = first.goodsClsSecondList.firstOrNull() as GoodsClsSecond?
        selectedFirst = first
        selectedSecond = second
        // With no second-level classes there is nothing to load, so the fragment gets an empty
        // goods list and selectedSecond stays null.
        if (second != null) {
            goodsFragment.selectClass(first, selectedSecond)
        } else {
            goodsFragment.showGoods(ArrayList())
        }
        // 清空列表
        S().clear()
        v0(goodsFragment.presenter.firstClsList)
    }

    /**
     * 根据分类编号选择下标
     *
     * @param clsNo 分类编号
     */
    fun selectByClsNo(clsNo: String, sourceNo: String) {
        // Both supplierNo and clsNo must match, so equal clsNo values under different suppliers
        // stay distinct; the first match wins, e.g. rows (A,"01") and (B,"01") with sourceNo B
        // give index 1.
        val index = goodsFragment.presenter.firstClsList.indices.firstOrNull {
            goodsFragment.presenter.firstClsList[it].supplierNo == sourceNo && goodsFragment.presenter.firstClsList[it].clsNo == clsNo
        } ?: -1
        if (index == -1) {
            s.c("未找到类别")
            return
        }
        selectFirst(index)
    }


    /**
     * Returns 1 for first-level entities, 2 for second-level ones and -1 for anything else; these
     * numbers pair each entry with the provider whose g() returns the same value.
     */
    override fun I0(data: List<b>, position: Int) = when (data[position]) {
        is GoodsClsFirst -> 1
        is GoodsClsSecond -> 2
        else -> -1
    }


    /**
     * 一级分类
     */
    inner class FirstClsProvider : d.e.a.a.a.h.a() {
        override fun g() = 1

        override fun h() = R.layout.item_goods_cls

        override fun a(helper: BaseViewHolder, data: b) {
            val entity = data as GoodsClsFirst
            helper.setText(R.id.tv_clsName, entity.clsName)
            // Rows that are neither expanded nor the selected entity get a gray background with
            // white text, and the expanded or selected row is drawn inverted, white with gray
            // text.
            if (!entity.isExpanded && entity != selectedFirst) {
                helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.gray_3))
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.white))
            } else {
                helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.white))
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.gray_3))
            }
        }

        override fun l(
            helper: BaseViewHolder,
            view: View,
            data: b,
            position: Int
        ) {
            val entity = data as GoodsClsFirst
            // The clicked entity becomes selectedFirst before either branch runs, so later redraws
            // style it as selected even when its row is only collapsing.
            selectedFirst = entity
            if (entity.isExpanded) {
                t()!!.O0(position)
            } else {
                // This receives the previous firstPosition, because it is overwritten just below;
                // swapping the steps would pass the clicked position instead.
                t()!!.k(firstPosition)
                // Goods reload only when a different first-level row is clicked; the selection
                // then resets to that row's first second-level class, or to an empty goods list
                // when it has none.
                if (firstPosition!= position) {
                    firstPosition = position
                    secondPosition = 0
                    val second = entity.goodsClsSecondList.firstOrNull()
                    if (selectedFirst != null && second != null) {
                        selectedSecond=second as GoodsClsSecond
                        goodsFragment.selectClass(selectedFirst!!, selectedSecond)
                    } else {
                        goodsFragment.showGoods(ArrayList())
                    }
                }
                t()!!.R0(position)
            }

        }
    }

    /**
     * 二级分类
     */
    inner class SecondClsProvider : d.e.a.a.a.h.a() {
        override fun g() = 2

        override fun h() = R.layout.item_goods_cls

        override fun a(helper: BaseViewHolder, data: b) {
            val entity = data as GoodsClsSecond
            helper.setText(R.id.tv_clsName, entity.clsName)
            helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.gray_ee))
            // The selection is compared by clsNo rather than by identity, and AppState.pageIndex
            // is used as the color resource for the matching row's text.
            if (selectedSecond?.clsNo== entity.clsNo) {
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, AppState.pageIndex))
            } else {
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.rxActivity, R.color.gray_3))
            }
        }

        override fun l(
            helper: BaseViewHolder,
            view: View,
            data: b,
            position: Int
        ) {
            val entity = data as GoodsClsSecond
            // Clicking the already chosen second-level row does nothing; otherwise j() runs before
            // selectClass, and selectedFirst must already be set or the !! throws.
            if (secondPosition != position) {
                secondPosition = position
                selectedSecond = entity
                this@GoodsClsAdapter.j()
                goodsFragment.selectClass(selectedFirst!!, selectedSecond)
            }
        }
    }

}
