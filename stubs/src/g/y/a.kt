package g.y

import jxl.format.Alignment

/** jxl's Alignment constants under obfuscated names: d = CENTRE. */
object a {
    @JvmField
    val d: Alignment = Alignment.CENTRE
}
