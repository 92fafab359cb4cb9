package g.y

import jxl.format.Border

/** jxl's Border constants under obfuscated names: b = ALL. */
object b {
    @JvmField
    val b: Border = Border.ALL
}
