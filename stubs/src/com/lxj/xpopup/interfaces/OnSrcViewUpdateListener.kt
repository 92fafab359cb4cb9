package com.lxj.xpopup.interfaces

import com.lxj.xpopup.core.ImageViewerPopupView

/** Stand-in for XPopup's OnSrcViewUpdateListener: told when the image viewer pages to another picture. */
fun interface OnSrcViewUpdateListener {
    fun onSrcViewUpdate(popupView: ImageViewerPopupView, position: Int)
}
