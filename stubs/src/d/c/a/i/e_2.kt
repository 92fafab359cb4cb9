package d.c.a.i

import android.view.View
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Date

/** Android-PickerView's OnTimeSelectListener under its obfuscated name and member name (a = onTimeSelect). */
fun interface e_2 : OnTimeSelectListener {
    fun a(date: Date, v: View?)

    override fun onTimeSelect(date: Date?, v: View?) = a(date!!, v)
}
