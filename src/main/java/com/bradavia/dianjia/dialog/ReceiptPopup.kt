/*
 * Shows a centered form to add or edit an invoice's taxpayer name and tax number, and reports the
 * result through ReceiptCallback. showReceiptPopup fills the two fields from its arguments, which
 * default to empty. A type of 0 titles the form as new; any other value titles it as an edit. On
 * save, the trimmed inputs and the unchanged type go to submit, and u() is called only after that.
 */
package com.bradavia.dianjia.dialog

import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import d.n.b.e_2

// 新增/修改发票
class ReceiptPopup (val activity: RxAppCompatActivity,val iPopupReceipt: ReceiptCallback){

    fun showReceiptPopup(type: Int, taxpayer: String = "", taxNumber: String = "") {
        val popupView = MyCenterPopupView(type,taxpayer,taxNumber)

        e_2.a(activity).e(popupView).L()
    }

    inner class MyCenterPopupView(var type: Int, var taxpayer: String, var taxNumber: String) : CenterPopupView(activity){
        override fun getPopupWidth(): Int {
            // When a_4.l is 0, the width falls back to 85% of s(context), so 1080 gives 918;
            // otherwise a_4.l is used as it is.
            return if(a_4.l == 0) (d.n.b.j.e_2.s(context) * 0.85f).toInt() else a_4.l
        }

        override fun getImplLayoutId(): Int  = R.layout.popup_receipt

        override fun G() {
            val tvTitle = findViewById<TextView>(R.id.tv_title)
            val tvSave = findViewById<TextView>(R.id.tv_save)
            val etTaxpayer = findViewById<EditText>(R.id.et_taxpayer)
            val etTaxNumber = findViewById<EditText>(R.id.et_taxNumber)

            tvTitle.text = if(type == 0) "新增发票" else "修改发票"
            etTaxpayer.setText(taxpayer)
            etTaxNumber.setText(taxNumber)
            tvSave.setOnClickListener {
                // Trimming turns "  ABC " into "ABC". Empty fields are passed on as empty strings
                // with no check.
                iPopupReceipt.submit(type,etTaxpayer.text.toString().trim(),etTaxNumber.text.toString().trim())
                u()
            }
        }

    }

    interface ReceiptCallback {
        fun submit(type: Int,taxpayer: String,taxNumber: String)
    }
}
