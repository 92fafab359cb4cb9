package g.y

import jxl.format.BorderLineStyle

/** jxl's BorderLineStyle constants under obfuscated names: e = THIN. */
object c_2 {
    @JvmField
    val e: BorderLineStyle = BorderLineStyle.THIN
}
