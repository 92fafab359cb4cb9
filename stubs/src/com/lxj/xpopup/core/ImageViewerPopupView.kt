/*
 * On first show, builds a ViewPager over urls that loads each page through loader, plus a save
 * button when enabled. Paging updates position and notifies srcViewUpdateListener, and show
 * repaints the backdrop black.
 */
package com.lxj.xpopup.core

import android.content.Context
import android.graphics.Color
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.interfaces.XPopupImageLoader
import java.io.File

/**
 * Stand-in for XPopup's ImageViewerPopupView: the pictures full-window on black, one page each;
 * a tap closes it, the save button copies the shown picture into the app's Pictures folder.
 */
class ImageViewerPopupView(context: Context) : BasePopupView(context) {
    internal var urls: List<Any> = emptyList()
    internal var position = 0
    internal var loader: XPopupImageLoader? = null
    internal var srcViewUpdateListener: OnSrcViewUpdateListener? = null
    private var srcView: ImageView? = null
    private var showSave = true

    fun isShowSaveButton(show: Boolean): ImageViewerPopupView {
        showSave = show
        return this
    }

    fun W(show: Boolean): ImageViewerPopupView = isShowSaveButton(show)

    /** The list view the shown picture came from (XPopup animates from it; here it is only kept). */
    fun updateSrcView(view: ImageView) {
        srcView = view
    }

    override fun boxParams() = FrameLayout.LayoutParams(-1, -1)

    override fun createContent(parent: ViewGroup): View {
        val frame = FrameLayout(context)
        val pager = ViewPager(context)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = urls.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, index: Int): Any {
                val image = ImageView(container.context)
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                image.setOnClickListener { dismiss() }
                container.addView(image, -1, -1)
                loader?.loadImage(index, urls[index], image)
                return image
            }
            override fun destroyItem(container: ViewGroup, index: Int, obj: Any) = container.removeView(obj as View)
        }
        pager.currentItem = position
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(index: Int) {
                position = index
                srcViewUpdateListener?.onSrcViewUpdate(this@ImageViewerPopupView, index)
            }
        })
        frame.addView(pager, -1, -1)
        if (showSave) {
            val pad = (12 * resources.displayMetrics.density).toInt()
            frame.addView(TextView(context).apply {
                text = "保存"
                setTextColor(Color.WHITE)
                setPadding(pad, pad, pad, pad)
                setOnClickListener { save() }
            }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
        }
        return frame
    }

    override fun show(): BasePopupView {
        val shown = super.show()
        setBackgroundColor(Color.BLACK)
        return shown
    }

    /**
     * Unlike XPopup, which saves to the system gallery, this copies the loader's file on a worker
     * thread into app-specific Pictures storage, or internal files when that storage is absent.
     */
    private fun save() {
        val uri = urls.getOrNull(position) ?: return
        val main = Handler(Looper.getMainLooper())
        Thread {
            val saved = try {
                val file = loader?.getImageFile(context, uri)
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
                file?.copyTo(File(dir, "${System.currentTimeMillis()}_${file.name}"), true) != null
            } catch (e: Exception) {
                false
            }
            main.post { Toast.makeText(context, if (saved) "已保存" else "保存失败", Toast.LENGTH_SHORT).show() }
        }.start()
    }
}
