/*
 * Shows a two-button dialog built through e_2.a and reports which callback fired to an optional
 * IndexCallback. Each show method writes its texts and index into instance fields and then calls
 * showDialog. The fields persist between calls on the same instance, so a later showSimple keeps
 * an earlier textLeft, title and index.
 */
package app.popup

import android.content.Context
import app.util.StringUtil
import d.n.b.e_2
import d.n.b.h.a
import d.n.b.h.c_2

class ConfirmDialog(private val context: Context){

    private var listener: IndexCallback? = null
    private var title="提示"
    private var textDown:String=""
    private var textLeft=""
    private var textRight=""
    /**
     * Reported by the first callback. It defaults to 1 and only showIndexed and showWithLeft
     * change it.
     */
    private var index:Int=1
    /**
     * Reported by the second callback and never reassigned here, so it is always 0.
     */
    private var cancelIndex:Int = 0

    constructor(context: Context, idissmiss: IndexCallback) : this(context) {
        this.listener = idissmiss
    }

    fun showDialog(cancelable: Boolean) {
        val builder = e_2.a(context)
        builder.m(cancelable)
        builder.l(cancelable)
        // The last argument is true when textLeft is blank, for example after showSimple on a
        // fresh instance. Without a listener, both callbacks do nothing.
        builder.c(title, textDown, textLeft, textRight, object : c_2 {
            override fun a() {
                listener?.onIndexChosen(index)
            }
        }, object : a {
            override fun a() {
                listener?.onIndexChosen(cancelIndex)
            }
        }, StringUtil.isBlank(textLeft)).L()
    }

    fun showIndexed(textDown:String, textRight:String, index: Int, cancelable: Boolean = false) {
        this.textDown = textDown
        this.textRight = textRight
        this.index = index
        this.showDialog(cancelable)
    }

    fun showWithLeft(textDown:String, textLeft: String, textRight:String, index: Int, cancelable: Boolean = false) {
        this.textDown = textDown
        this.textLeft = textLeft
        this.textRight = textRight
        this.index = index
        this.showDialog(cancelable)
    }

    fun showWithTitle(textUp:String, textDown:String, textRight:String, cancelable: Boolean = false) {
        this.title = textUp
        this.textDown = textDown
        this.textRight = textRight
        this.showDialog(cancelable)
    }

    fun showSimple(textDown:String, textRight:String, cancelable: Boolean = false) {
        this.textDown = textDown
        this.textRight = textRight
        this.showDialog(cancelable)
    }

}
