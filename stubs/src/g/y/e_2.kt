package g.y

import jxl.format.Colour

/** jxl's Colour constants under obfuscated names: l title text, k title fill, o header fill. */
object e_2 {
    @JvmField
    val l: Colour = Colour.BLACK

    @JvmField
    val k: Colour = Colour.GREY_25_PERCENT

    @JvmField
    val o: Colour = Colour.LIGHT_TURQUOISE
}
