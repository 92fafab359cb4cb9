/*
 * Shows a centered popup with a hint, one text field and cancel/confirm buttons. Callers pick the
 * hint, the starting text, the line count and an input mode, where 1 means integers and 2 means
 * decimals. Confirm passes the trimmed text and the outer inputType to InputCallback.
 */
package com.bradavia.dianjia.dialog

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.bradavia.dianjia.R
import d.n.b.j.e_2
import app.util.StringUtil

/**
 *
 * 文本输入框
 * inputType 1表示整数 2表示小数
 */
class InputPopup(val context: Context, val iInput: InputCallback) {
    /**
     * The callback reports this value, not the inputType passed to show(), which only sets the
     * keyboard.
     */
    var inputType = 1

    /**
     * Same as showWithLines with lines fixed at 1.
     */
    fun show(hint: String, inputType: Int, content: String = "") {
        val builder = d.n.b.e_2.a(context)
        val basePopupView = MyCenterPopupView(hint, inputType, content, 1)
        builder.e(basePopupView)
        basePopupView.L()
    }

    fun showWithLines(hint: String, inputType: Int, content: String, lines: Int) {
        val builder = d.n.b.e_2.a(context)
        val basePopupView = MyCenterPopupView(hint, inputType, content, lines)
        builder.e(basePopupView)
        basePopupView.L()
    }

    inner class MyCenterPopupView(var hint: String, var inputType: Int, var content: String, var lines: Int) :
        CenterPopupView(context) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_input
        }

        override fun getPopupWidth(): Int {
            // Uses a.l when it is nonzero; otherwise 80% of e_2.s(context), so 1000 gives 800.
            return if (a.l == 0) (e_2.s(context) * 0.8f).toInt() else a.l
        }

        override fun G() {
            val tv_hint = findViewById<TextView>(R.id.tv_hint)
            val et_text = findViewById<EditText>(R.id.et_text)
            val tv_cancel = findViewById<TextView>(R.id.tv_cancel)
            val tv_sure = findViewById<TextView>(R.id.tv_sure)

            tv_hint.text = hint
            // Blank content leaves the field empty; otherwise the cursor is placed after the
            // prefilled text.
            if (StringUtil.instance.isBlank(content))
                et_text.setText("")
            else {
                et_text.setText(content)
                et_text.setSelection(content.length)
            }
            // Setting min and max lines to the same value fixes the field's height at that many
            // lines.
            et_text.maxLines = lines
            et_text.minLines = lines
            // Any value other than 1 or 2 keeps the input type set in the layout.
            if (inputType == 1)
                et_text.inputType = InputType.TYPE_CLASS_NUMBER
            else if (inputType == 2)
                et_text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            tv_cancel.setOnClickListener { u() }
            tv_sure.setOnClickListener {
                // The trim removes leading and trailing characters at or below a space, control
                // characters included; u() then runs after the callback.
                iInput.onInput(et_text.text.toString().trim { it <= ' ' }, this@InputPopup.inputType)
                u()
            }
        }
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface InputCallback {
        fun onInput(str: String, inputType: Int)
    }
}
