package com.lxj.xpopup.interfaces

import android.content.Context
import android.widget.ImageView
import java.io.File

/** Stand-in for XPopup's XPopupImageLoader: loads the pictures of ImageViewerPopupView. */
interface XPopupImageLoader {
    fun loadImage(index: Int, uri: Any, imageView: ImageView)

    fun getImageFile(context: Context, uri: Any): File?
}
