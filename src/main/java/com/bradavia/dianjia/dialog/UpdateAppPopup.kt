/*
 * Shows a centered app-update prompt with a message, an update button and a cancel button. show3
 * builds the popup with both builder flags false. When autoUpdate is true, the cancel button is
 * hidden, which leaves a long press on the title as the only in-popup path to u(). The update
 * button logs an analytics event and reports index 1 to the IndexCallback without calling u().
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.TextView
import app.ViewIds
import app.popup.IndexCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R

class UpdateAppPopup(private val activity: RxAppCompatActivity, private val callback: IndexCallback) {
    fun show3(content: String, autoUpdate:Boolean): BasePopupView {
        val dialog = XPopup.Builder(activity)
            .m(false)
            .l(false)
            .asCustom(MyCenterPopupView(content,autoUpdate))
        dialog.show()
        return dialog
    }

    inner class MyCenterPopupView(var content: String,var autoUpdate:Boolean) : CenterPopupView(activity) {
        override fun G() {
            findViewById<TextView>(ViewIds.tv_content).text = content
            //自动更新 无取消按钮
            if (autoUpdate){
                findViewById<TextView>(ViewIds.tv_cancel).visibility=View.GONE
            }
            // Returning true consumes the long press, so it does not also fire a normal click on
            // the title.
            findViewById<TextView>(ViewIds.tv_title).setOnLongClickListener {
                u()
                return@setOnLongClickListener true
            }
            findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener {
                u()
            }
            findViewById<TextView>(ViewIds.tv_update).setOnClickListener {
               // The analytics event is sent before the callback runs.
               MobclickAgent.onEvent(activity, "update")

                // The popup stays on screen after this callback. The caller can act on it through
                // the BasePopupView that show3 returns.
                callback.onIndexChosen(1)
            }
        }

        /**
         * Max height is 60% of XPopupUtils.q and width is 80% of XPopupUtils.s; for example, 1080
         * gives 864.
         */
        override fun getMaxHeight(): Int {
            return (XPopupUtils.q(context) * 0.6F).toInt()
        }

        override fun getPopupWidth(): Int {
            return (XPopupUtils.s(context) * 0.8F).toInt()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_update_app
        }
    }
}
