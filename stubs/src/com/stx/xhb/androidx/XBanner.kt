package com.stx.xhb.androidx

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Stand-in for XBanner: a swipeable row of pictures, one ImageView a page, each filled by the
 * adapter (loadImage / setmAdapter) from its model of setData; a tap reports the page.
 */
open class XBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun interface XBannerAdapter {
        fun loadBanner(banner: XBanner, model: Any, view: View, position: Int)
    }

    fun interface OnItemClickListener {
        fun onItemClick(banner: XBanner, model: Any, view: View, position: Int)
    }

    private val pager = ViewPager(context)
    private var models: List<*> = emptyList<Any>()
    private var adapter: XBannerAdapter? = null
    private var clickListener: OnItemClickListener? = null

    init {
        addView(pager, LayoutParams(-1, -1))
    }

    /**
     * tips is ignored, so no tip text is drawn, and the pages neither auto-play nor loop, all of
     * which XBanner can do.
     */
    fun setData(models: List<*>, tips: List<String>?) {
        this.models = models
        refresh()
    }

    fun loadImage(adapter: XBannerAdapter) {
        this.adapter = adapter
        refresh()
    }

    fun setmAdapter(adapter: XBannerAdapter) = loadImage(adapter)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    private fun refresh() {
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = models.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                val model = models[position] ?: ""
                image.setOnClickListener { clickListener?.onItemClick(this@XBanner, model, it, position) }
                container.addView(image, -1, -1)
                adapter?.loadBanner(this@XBanner, model, image, position)
                return image
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
    }
}
