package com.lxj.xpopup

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.core.PopupInfo
import com.lxj.xpopup.impl.AttachListPopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.interfaces.XPopupImageLoader

/**
 * Stand-in for XPopup's entry class. Its Builder collects options, then hands them to the popup
 * it makes or is given (asX methods); show() puts the popup over the activity. The one-letter
 * members are the obfuscated names the app calls them by (also through d.n.b.e_2.a).
 */
class XPopup {
    open class Builder(private val context: Context) {
        private val info = PopupInfo()

        /** dismissOnBackPressed */
        fun m(enable: Boolean): Builder = apply { info.isDismissOnBackPressed = enable }

        /** dismissOnTouchOutside */
        fun l(enable: Boolean): Builder = apply { info.isDismissOnTouchOutside = enable }

        /** enableDrag */
        fun n(enable: Boolean): Builder = apply { info.enableDrag = enable }

        /** atView: the anchor of an attach popup */
        fun k(view: View): Builder = apply { info.atView = view }

        /** hasShadowBg */
        fun o(enable: Boolean): Builder = apply { info.hasShadowBg = enable }

        fun asCustom(popupView: BasePopupView): BasePopupView {
            popupView.a = info.copy()
            popupView.a_4 = popupView.a
            return popupView
        }

        fun e(popupView: BasePopupView): BasePopupView = asCustom(popupView)

        /** asLoading */
        fun i(title: String?): BasePopupView = asCustom(LoadingPopupView(context, title))

        /** asConfirm */
        fun c(
            title: CharSequence?, content: CharSequence?, cancelText: CharSequence?, confirmText: CharSequence?,
            confirm: d.n.b.h.c_2?, cancel: d.n.b.h.a?, hideCancel: Boolean
        ): BasePopupView = asCustom(ConfirmPopupView(context, title, content, cancelText, confirmText,
            confirm?.let { { it.a() } }, cancel?.let { { it.a() } }, hideCancel))

        /** asAttachList */
        fun a(items: Array<String>, iconIds: IntArray?, listener: d.n.b.h.f_2): BasePopupView =
            asCustom(AttachListPopupView(context, items, iconIds) { i, text -> listener.a(i, text) })

        fun asImageViewer(srcView: ImageView, url: Any, loader: XPopupImageLoader): ImageViewerPopupView =
            asImageViewer(srcView, 0, listOf(url), null, loader)

        fun asImageViewer(
            srcView: ImageView, position: Int, urls: List<Any>,
            listener: OnSrcViewUpdateListener?, loader: XPopupImageLoader
        ): ImageViewerPopupView {
            val popup = ImageViewerPopupView(context)
            popup.urls = urls
            popup.position = position
            popup.loader = loader
            popup.srcViewUpdateListener = listener
            popup.updateSrcView(srcView)
            asCustom(popup)
            return popup
        }
    }
}
