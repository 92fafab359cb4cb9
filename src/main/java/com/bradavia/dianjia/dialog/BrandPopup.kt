/*
 * Shows a grid of brands that toggle on click and hands back the brandNo values of the checked
 * ones as one comma-joined string. Selection state lives on the Brand objects themselves through
 * isChecked. Adapter clicks, reset and confirm therefore all read and write the caller's list, and
 * the choices stay on that list after the popup is gone. The G override builds the adapter first,
 * because reset needs it, and then wires reset and confirm.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Brand

import app.ViewIds
import app.widget.RecyclerViewHelper
import d.e.a.a.a.b

@SuppressLint("ViewConstructor")
class BrandPopup(context: Context, var brandList:List<Brand>, var iCheckBrand: BrandSelectListener) : AttachPopupView(context) {

    /**
     * A scratch buffer that is cleared before every rebuild; it holds the joined numbers only
     * between the confirm loop and the listener call.
     */
    val brandNos = StringBuffer()

    override fun getImplLayoutId(): Int = R.layout.popup_brand_screen

    override fun G() {
        super.G()
        val rvBrand:RecyclerView = findViewById(ViewIds.rcv_brand)
        val adapter = setupRecyclerView(rvBrand)

        val tvReset:TextView = findViewById(ViewIds.tv_reset)
        tvReset.setOnClickListener {
            brandList.forEach {
                it.isChecked = false
            }
            // Reset clears the flags on the shared list and the buffer, then calls adapter.j();
            // the listener is not told.
            brandNos.setLength(0)
            adapter.j()
        }

        val tvSure:TextView = findViewById(ViewIds.tv_sure)
        tvSure.setOnClickListener{
            // The buffer is emptied first, so pressing confirm twice does not repeat numbers.
            brandNos.setLength(0)
            brandList.forEach {
                if (it.isChecked){
                    brandNos.append(it.brandNo + ",")
                }
            }
            // The trailing comma is dropped: with 12 and 34 checked the buffer holds "12,34," and
            // the listener gets "12,34". With none checked, the listener gets an empty string.
            iCheckBrand.onBrandsSelected(if(brandNos.isEmpty()) "" else  brandNos.substring(0,brandNos.length-1))
            u()
        }
    }

    override fun H() {
        super.H()
    }

    override fun J() {
        super.J()
    }

    interface BrandSelectListener {
        fun onBrandsSelected(brandNos:String)
    }

    /**
     * Resolves three theme attributes once and passes them to the adapter, which uses their
     * resourceId values as color resources. themeText colors checked text, baseTheme serves as the
     * checked background and the unchecked text, and tv colors the unchecked background. The grid
     * has 3 columns, with 10 passed for each side of the item decoration. The adapter is returned
     * so that reset can reach it.
     */
    fun setupRecyclerView(rcv_brand: RecyclerView): b<Brand, BaseViewHolder> {
        val themeText = TypedValue()
        context.theme.resolveAttribute(R.attr.themeText, themeText, true)

        val baseTheme = TypedValue()
        context.theme.resolveAttribute(R.attr.baseTheme, baseTheme, true)

        val tvTheme = TypedValue()
        context.theme.resolveAttribute(R.attr.tv, tvTheme, true)

        RecyclerViewHelper.setGridBase(context,rcv_brand,3)
        RecyclerViewHelper.setItemDecoration(rcv_brand,10,10,10,10)

        val cartGoodsAdapter = BrandAdapter(this,themeText,baseTheme,tvTheme,R.layout.item_goods_brand,brandList)
        rcv_brand.adapter = cartGoodsAdapter
        return cartGoodsAdapter
    }
    class BrandAdapter(popup: BrandPopup, private val themeText: TypedValue, private val baseTheme: TypedValue,
                       private val tvTheme: TypedValue, layoutId:Int, data:List<Brand>)
        : b<Brand, BaseViewHolder>(layoutId, data) {
        /**
         * Colors come from the item's isChecked on every bind, so a reused row shows the current
         * Brand state. Each bind sets a new listener tied to this item and holder, replacing the
         * one the row had before.
         */
        override fun K(holder: BaseViewHolder, item: Brand) {
            holder.setText(R.id.tv_brand, item.brandName)
            if (item.isChecked){
                holder.setTextColor(R.id.tv_brand, ContextCompat.getColor(R(), themeText.resourceId))
                holder.setBackgroundColor(R.id.tv_brand, ContextCompat.getColor(R(), baseTheme.resourceId))
            }else{
                holder.setTextColor(R.id.tv_brand, ContextCompat.getColor(R(), baseTheme.resourceId))
                holder.setBackgroundColor(R.id.tv_brand, ContextCompat.getColor(R(), tvTheme.resourceId))
            }
            val llItem:LinearLayout = holder.getView(R.id.ll_item)
            llItem.setOnClickListener(BrandItemClickListener(item,holder))
        }

        /**
         * A click flips the Brand's flag and repaints only this holder's text with the same color
         * pairs as K, so the two pieces of code must change together.
         */
        inner class BrandItemClickListener(private var brand: Brand, private var holder:BaseViewHolder): View.OnClickListener{
            override fun onClick(v: View?) {
                brand.isChecked = !brand.isChecked
                if (brand.isChecked){
                    holder.setTextColor(R.id.tv_brand, ContextCompat.getColor(R(), themeText.resourceId))
                    holder.setBackgroundColor(R.id.tv_brand, ContextCompat.getColor(R(), baseTheme.resourceId))
                }else{
                    holder.setTextColor(R.id.tv_brand, ContextCompat.getColor(R(), baseTheme.resourceId))
                    holder.setBackgroundColor(R.id.tv_brand, ContextCompat.getColor(R(), tvTheme.resourceId))
                }
            }
        }
    }
}
